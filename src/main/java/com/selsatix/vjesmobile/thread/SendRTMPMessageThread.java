/*
 * One-shot thread that builds a message packet from a command and its parameters, sends it once
 * through the given SendPacketMessage and reports the outcome to the handler. The outcome is
 * SENDPACKETSUCCESS, SENDPACKETERROR or VALUEISNULL. run does its work once and ends, so each send
 * needs a new instance.
 */
package com.selsatix.vjesmobile.thread;

import android.os.Handler;
import android.os.Message;

import com.selsatix.vjesmobile.entity.RTMPPacketData;
import com.selsatix.vjesmobile.entity.RTMPStatus;
import com.selsatix.vjesmobile.utils.BuildRTMPBody;
import com.selsatix.vjesmobile.utils.SendPacketMessage;

/**
 * 发送rtmp信息线程
 */
public class SendRTMPMessageThread extends Thread{

	private SendPacketMessage sendPacketMessage;
	private String commands;
	private Object params;
	private Handler handler;
	
	/**
	 * 构造方法 发送指定Command的rtmp信息
	 * @param handler 信息处理器
	 * @param commands rtmp的Command
	 * @param params rtmp包含的消息参数
	 * @param sendpacketMessage 信息方法对象
	 */
	public SendRTMPMessageThread(Handler handler,String commands,Object params,SendPacketMessage sendpacketMessage){
		// Null arguments leave their fields null, and run then reports VALUEISNULL.
		if(handler != null){
			this.handler = handler;
		}
		if(commands != null){
			this.commands = commands;
		}
		if(params != null){
			this.params = params;
		}
		if(sendpacketMessage != null){
			sendPacketMessage = sendpacketMessage;
		}
	}
	
	@Override
		public void run() {
			super.run();
			// The handler is not required here: with a null handler the packet is still sent but
			// no result is posted.
			if(commands != null && params != null && sendPacketMessage != null){
				BuildRTMPBody buildBodyPacket = new BuildRTMPBody();
				RTMPPacketData pack = buildBodyPacket.buildBodyDataForMessagePacketwithCommand(commands, params);
				int sendresult = sendPacketMessage.sendpacketMessage(pack);
				// Only 0 counts as success; any other return value posts SENDPACKETERROR.
				if(sendresult == 0){
					handlerSendMessage(RTMPStatus.SENDPACKETSUCCESS);
				}else{
					handlerSendMessage(RTMPStatus.SENDPACKETERROR);
				}
			}else{
				handlerSendMessage(RTMPStatus.VALUEISNULL);
			}
					
		}
	
	
	private void handlerSendMessage(int command){
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.what = command;
			handler.sendMessage(msg);
		}
	}
}
