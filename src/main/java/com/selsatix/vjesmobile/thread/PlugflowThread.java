package com.selsatix.vjesmobile.thread;

import android.os.Handler;
import android.os.Message;

import com.selsatix.vjesmobile.entity.RTMPPacketData;
import com.selsatix.vjesmobile.entity.RTMPStatus;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RTMP与流媒体服务器交互线程: connects to rtmpurl, publishes the stream it names and sends the
 * sequence headers, then the packets of both queues, while isplug is true. It posts RTMPCONNECTING
 * while connecting, RTMPCONNECTION once publishing, RTMPCONNECTFAIL when it can't connect or a send
 * fails, NEEDAUTH when the server asks for authorization and RTMPTHREADEND when it ends.
 */
public class PlugflowThread extends Thread{

	static
	{
		System.loadLibrary("rtmp");
	}

	static
	{
		System.loadLibrary("jnichat");
	}

	/** The connection's handle, 0 when it fails, -1 when the server asks for a login. */
	private static native long openPublish(String url);

	private static native int sendPublishPacket(long link, byte[] data, int size, int type, int time);

	private static native void closePublish(long link);

	private long link;

	private LinkedBlockingQueue<RTMPPacketData> videoQueue;
	private LinkedBlockingQueue<RTMPPacketData> audioQueue;
	private String rtmpurl;
	private Handler handler;
	private String user;
	private String password;
	private RTMPPacketData fistVideo;
	private RTMPPacketData fistAudio;

	public volatile boolean isplug = true;

	public PlugflowThread(LinkedBlockingQueue<RTMPPacketData> videoQueue, LinkedBlockingQueue<RTMPPacketData> audioQueue,
			String rtmpurl, Handler handler, String user, String password, RTMPPacketData fistVideo, RTMPPacketData fistAudio){
		this.videoQueue = videoQueue;
		this.audioQueue = audioQueue;
		this.rtmpurl = rtmpurl;
		this.handler = handler;
		this.user = user;
		this.password = password;
		this.fistVideo = fistVideo;
		this.fistAudio = fistAudio;
	}

	@Override
	public void run() {
		super.run();
		sendMessage(RTMPStatus.RTMPCONNECTING);
		String url = rtmpurl;
		// librtmp takes the publisher's login as options after the address.
		if(user != null && password != null){
			url = url + " pubUser=" + user + " pubPasswd=" + password;
		}
		link = openPublish(url);
		if(link == -1){
			sendMessage(RTMPStatus.NEEDAUTH);
		}else if(link == 0){
			sendMessage(RTMPStatus.RTMPCONNECTFAIL);
		}else{
			sendMessage(RTMPStatus.RTMPCONNECTION);
			boolean sentVideoHeader = false;
			boolean sentAudioHeader = false;
			boolean ok = true;
			while(isplug && ok){
				// The sequence headers go out before the first packet of their kind.
				if(!sentVideoHeader && fistVideo.getData() != null){
					sentVideoHeader = true;
					ok = send(fistVideo);
				}
				if(!sentAudioHeader && fistAudio.getData() != null){
					sentAudioHeader = true;
					ok = ok && send(fistAudio);
				}
				// The headers were sent above, so their queued copies are left out.
				RTMPPacketData audio = sentAudioHeader ? audioQueue.poll() : null;
				if(audio != null && audio.getData() != fistAudio.getData()){
					ok = ok && send(audio);
				}
				RTMPPacketData video = null;
				try {
					if(sentVideoHeader){
						video = videoQueue.poll(10, TimeUnit.MILLISECONDS);
					}else{
						sleep(10);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(video != null && video.getData() != fistVideo.getData()){
					ok = ok && send(video);
				}
			}
			closePublish(link);
			if(!ok){
				sendMessage(RTMPStatus.RTMPCONNECTFAIL);
			}
		}
		sendMessage(RTMPStatus.RTMPTHREADEND);
	}

	private boolean send(RTMPPacketData packet){
		return sendPublishPacket(link, packet.getData(), packet.getSize(), packet.getType(), packet.getTimestamp()) == 0;
	}

	private void sendMessage(int what){
		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);
	}
}
