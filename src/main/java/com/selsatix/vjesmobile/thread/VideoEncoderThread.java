/*
 * Drains the shared VideoData queue in 40 ms polls while isencoder is set, passing each frame's
 * data and timestamp to MyVideoEncoder.startEncodec. Once the flag is cleared it stops the codec
 * and notifies the handler, in that order.
 */
package com.selsatix.vjesmobile.thread;

import android.os.Handler;
import android.os.Message;

import com.selsatix.vjesmobile.encoder.MyVideoEncoder;
import com.selsatix.vjesmobile.entity.RTMPStatus;
import com.selsatix.vjesmobile.entity.VideoData;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Takes frames from the queue and feeds the encoder. On exit it stops the codec and posts
 * RESOLUTIONCHANGE.
 */
public class VideoEncoderThread extends Thread{

	private LinkedBlockingQueue<VideoData> queue = null;
	
	private MyVideoEncoder videoEncoder = null;
	
	/**
	 * Cleared by the owner to stop; the loop sees it within one 40 ms poll plus any encode already
	 * running.
	 */
	public volatile boolean isencoder = true;
	
	private Handler mhandler = null;
	
	public VideoEncoderThread(LinkedBlockingQueue<VideoData> queue,MyVideoEncoder myvideoEncoder,Handler handler){
		this.queue = queue;
		this.videoEncoder = myvideoEncoder;
		this.mhandler = handler;
	}
	
	@Override
	public void run() {
		super.run();
		VideoData videoData = null;
		while(isencoder){
			
			videoData = null;
			try {
				// A timed poll rather than take, so the flag is rechecked even when no frames
				// arrive; an interrupt leaves videoData null and the loop goes on.
				videoData = queue.poll(40, TimeUnit.MILLISECONDS);	
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			
			if(videoData != null){
				videoEncoder.startEncodec(videoData.getData(), videoData.getPresentationTimeUs());
			}
		}
		// Runs once, after the loop ends; mhandler must be non-null here, or obtainMessage throws.
		videoEncoder.stopMediaCodec();
		Message message = mhandler.obtainMessage();
		message.what = RTMPStatus.RESOLUTIONCHANGE;
		mhandler.sendMessage(message);
	}
}
