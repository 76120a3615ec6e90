/*
 * Background reader that drains packets from the native RTMP connection, decodes each as an invoke
 * packet and turns group messages and _result replies into handler messages. It polls
 * LibChatNative.readPacket until flag is cleared, sleeping 500 ms only when nothing is ready. One
 * RTMPReadPacketResult is reused for every packet.
 */
package com.selsatix.vjesmobile.thread;

import android.os.Handler;
import android.os.Message;

import com.example.vjrcmobile.jni.LibChatNative;
import com.selsatix.vjesmobile.entity.KeyAndValue;
import com.selsatix.vjesmobile.entity.RTMPStatus;
import com.selsatix.vjesmobile.utils.RTMPReadPacketResult;

/**
 * Polls the native reader. Group messages go to the handler as READ_MESSAGE, and some _result
 * codes become error messages.
 */
public class ReadPacketThread extends Thread{

	private final String TAG = "ReadPacketThread";
	
	private Handler handler;
	
	/**
	 * Cleared by the owner to stop; run sets it to true on entry, so clearing it before start has
	 * no effect.
	 */
	public volatile boolean flag = true;
	
	/**
	 * Running byte total of every non-null packet read, updated only by this thread.
	 */
	public long sendDataLength = 0;
	
	
	
	public ReadPacketThread(Handler handler){
		this.handler = handler;
	}
	
	
	@Override
	public void run() {
		super.run();
		flag = true;
		RTMPReadPacketResult resolvePacket = new RTMPReadPacketResult();
		while(flag){
			byte[] bytes = LibChatNative.readPacket();
			if(bytes != null){
				sendDataLength = sendDataLength + bytes.length;
				resolvePacket.decodeInvokePacket(bytes);
				
				if(resolvePacket.command != null && (resolvePacket.command.equals("NetStreamGroupSendMessage") || resolvePacket.command.equals("NetStreamGroupBroadcastMessage"))){
					if(resolvePacket.arrayList.size() > 0){
						// Each Message entry posts its own READ_MESSAGE, so a packet with two such
						// entries posts two messages in order.
						for(KeyAndValue k : resolvePacket.arrayList){
							String key = k.getKey();
							if(key != null && key.equals("Message")){
								String value = k.getValue();
								if(value != null){
									Message msg = handler.obtainMessage();
									msg.what = RTMPStatus.READ_MESSAGE;
									msg.obj = value;
									handler.sendMessage(msg);
								}
							}
						}
					}
				}else if(resolvePacket.command != null && resolvePacket.command.equals("_result")){
					if(resolvePacket.result != null){
						// result must be a Double here or the cast throws and ends the thread;
						// intValue truncates, so 3.0 gives code 3.
						int joinresult = ((Double) resolvePacket.result).intValue();
						// Codes 0, 3 and 4 post REQUESTSUCCESS, REQUESTERROR_NOTGROUP and
						// REQUESTERROR_NOTPEER. Every other code is ignored.
						switch(joinresult){
						case 0:
							sendErrorMessage(RTMPStatus.REQUESTSUCCESS);
							break;
						case 1:
							break;
						case 2:
							break;
						case 3:
							sendErrorMessage(RTMPStatus.REQUESTERROR_NOTGROUP);
							break;
						case 4:
							sendErrorMessage(RTMPStatus.REQUESTERROR_NOTPEER);
							break;
						case 5:
							break;
						}
					}
				}
			}else{
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private void sendErrorMessage(int value){
		// Posts nothing when handler is null.
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.what = value;
			handler.sendMessage(msg);
		}
	}
}
