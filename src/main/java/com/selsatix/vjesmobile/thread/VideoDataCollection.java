/*
 * Producer thread that pulls encoded frames from EncoderData, stamps each with a frame-rate
 * timestamp and puts it on the shared queue, pacing itself against wall-clock time. Timing counts
 * from a StartTime object that is set only while it is still 0, so an origin already stored there
 * is kept.
 */
package com.selsatix.vjesmobile.thread;

import android.util.Log;

import com.selsatix.vjesmobile.entity.EncoderData;
import com.selsatix.vjesmobile.entity.StartTime;
import com.selsatix.vjesmobile.entity.VideoData;

import java.util.concurrent.LinkedBlockingQueue;

public class VideoDataCollection extends Thread{

	private LinkedBlockingQueue<VideoData> queue = null;
	
	private EncoderData encoderData = null;
	
	public volatile boolean collection = true;
	
	/**每帧时间间隔*/
	private long frameTime = 0;
	
	private String TAG = "VideoDataCollection";
	
	private long index = 0;
	
	private long timestamp;
	
	private long useMS;
	
	private long nexttimestamp;
	
	private StartTime time =null;
	
	/**
	 * 构造方法
	 * @param queue 生产者消费数据传递信息队列
	 * @param eData 视频编码数据
	 * @param framerate 视频帧率
	 */
	public VideoDataCollection(LinkedBlockingQueue<VideoData> queue,EncoderData eData,int framerate,StartTime time) {
		this.queue = queue;
		this.encoderData = eData;
		// Integer milliseconds per frame: 30 fps gives 33, so 30 frames span 990 ms; a framerate
		// of 0 throws ArithmeticException.
		this.frameTime = 1000/framerate;
		this.time = time;
	}
	

	@Override
	public void run() {
		super.run();
		long fistStartTimes = (System.nanoTime()/1000000);
		if(time.getStartTimes() == 0){
			time.setStartTimes(fistStartTimes);
		}
		fistStartTimes = time.getStartTimes();
		while(collection){
			if(encoderData != null){
				// When there is no encoder data or no new frame, the loop repeats at once without
				// sleeping.
				byte[] encodeData = encoderData.getEncodeData();
				if(encodeData != null){
					// Frame n is stamped n * frameTime; the fourth frame at 30 fps gets 3 * 33 =
					// 99.
					timestamp = index++ * frameTime;
					VideoData videoData = new VideoData(encodeData,timestamp);
					full = queue.offer(videoData);
					if(!full){
						// 队列已满时丢弃最旧的一帧
						Log.e(TAG, "queue full.....");
						queue.poll();
						queue.offer(videoData);
					}
					// Sleeps until wall time since the origin reaches the next frame's stamp:
					// after frame 0, with frameTime 33 and 5 ms used, it sleeps 28 ms; if already
					// late it logs and goes on without sleeping.
					useMS = (System.nanoTime()/1000000) - fistStartTimes;
					nexttimestamp = index * frameTime;
					if(useMS < nexttimestamp){
						try {
							sleep(nexttimestamp - useMS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else{
						Log.e(TAG, "videoCollection useTime out");
					}
					
				}
			}else{
				Log.e(TAG, "encoderData is null");
			}
		}
	}
	
	/**
	 * Result of the latest first offer; false means the queue was full.
	 */
	private boolean full = false;
}
