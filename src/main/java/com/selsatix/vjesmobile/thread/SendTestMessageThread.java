/*
 * Keeps an RTMP session alive with a heartbeat and, when a heartbeat fails twice in a row,
 * rebuilds the connection and rejoins the group through LibChatNative. run sends the same prebuilt
 * NetStreamTestConnect packet every 5 s. Two failed sends lead to reconnectAndJoinGroup, which
 * connects, checks the connect reply, sends NetStreamGroupJoin and reads its _result. Each outcome
 * goes to the handler through sendErrorMessage, which may also close the native connection.
 */
package com.selsatix.vjesmobile.thread;

import android.os.Handler;
import android.os.Message;

import com.example.vjrcmobile.jni.LibChatNative;
import com.selsatix.vjesmobile.entity.KeyAndValue;
import com.selsatix.vjesmobile.entity.LoginInfo;
import com.selsatix.vjesmobile.entity.RTMPPacketData;
import com.selsatix.vjesmobile.entity.RTMPStatus;
import com.selsatix.vjesmobile.utils.BuildRTMPBody;
import com.selsatix.vjesmobile.utils.RTMPReadPacketResult;
import com.selsatix.vjesmobile.utils.SendPacketMessage;

import java.util.ArrayList;

/**
 * 心跳包发送线程
 */
public class SendTestMessageThread extends Thread{

	/**
	 * 发送信息接口
	 */
	private SendPacketMessage sendPacketMessage;
	
	/**
	 * 信息处理器
	 */
	private Handler handler;
	
	/**
	 * 发送心跳信息标志
	 */
	public volatile boolean flag = true;
	
	/**
	 * 断线重连时是否申请连接标志
	 */
	public boolean requestConnect = false;
	
	/**
	 * Heartbeat sender. Every 5 s it sends a test packet and retries once. After two failures it
	 * posts RECONNECTING, closes the native connection and reconnects.
	 */
	private LoginInfo info;
	
	/**
	 * 构造方法
	 * @param handler 信息处理器
	 * @param sendpacketMessage 信息方法对象
	 */
	public SendTestMessageThread(Handler handler,SendPacketMessage sendpacketMessage,LoginInfo info){
		// Null arguments leave the matching field null: without a handler run never reconnects,
		// and without a sender no heartbeat is sent.
		if(handler != null){
			this.handler = handler;
		}
		if(sendpacketMessage != null){
			sendPacketMessage = sendpacketMessage;
		}
		if(info != null){
			this.info = info;
		}
	}
	
	@Override
	public void run() {
		super.run();
		flag = true;
		BuildRTMPBody buildBodyPacket = new BuildRTMPBody();
		// Built once, and the same packet object is resent in every round.
		RTMPPacketData pack = buildBodyPacket.buildBodyDataForMessagePacketwithCommand("NetStreamTestConnect", "test");
		while(flag){
			try {
				// Sleeping first puts the first heartbeat 5 s after start; flag is rechecked after
				// the sleep, so a stop during the sleep sends nothing.
				sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(flag && sendPacketMessage != null){
				int sendresult = sendPacketMessage.sendpacketMessage(pack);
				if(sendresult != 0){
					// Example: the first send returns nonzero and the retry does too, so
					// RECONNECTING is posted, the native connection is closed and a reconnect runs
					// on this same thread; the next heartbeat comes 5 s after that.
					int sendresult2 = sendPacketMessage.sendpacketMessage(pack);
					if(sendresult2 != 0){
						if(handler != null){
							sendErrorMessage(RTMPStatus.RECONNECTING,true);
							reconnectAndJoinGroup();
						}
					}
				}
			}
		}
	}
	
	/**
	 * 重新连接服务器并申请加入相应讨论组
	 */
	private void reconnectAndJoinGroup(){
		// Needs an address and a peer id. Without them it posts RECONNECTERROR and leaves the
		// connection open.
		if(info != null && info.getAddress() != null && info.getPeer_id() != null){
			String url = "rtmp://"+info.getAddress()+"/group";
			String peerid = info.getActivityID()+"_"+info.getMyID();
			ArrayList<KeyAndValue> connlist = new ArrayList<KeyAndValue>();
			connlist.add(new KeyAndValue("Peer_id",peerid));
			BuildRTMPBody buildBody = new BuildRTMPBody();
			RTMPPacketData conn = buildBody.buildBodyDataForConnectPacketWithURL(url, null, connlist);
			int con = LibChatNative.connectRtmp(url, conn.getData(),conn.getSize());
			boolean connectsuccess = false;
			// -1 is the only return value treated as a failed connect.
			if(con != -1){
				// Reads exactly two packets and succeeds if either decodes to the
				// NetConnection.Connect.Success result; a null read still uses up one of the two.
				for(int i=0;i<2;i++){
					byte[] connresult = LibChatNative.readPacket();
					//处理连接成功接受的packet信息
					if (connresult != null){
						RTMPReadPacketResult readresult = new RTMPReadPacketResult();
						readresult.decodeInvokePacket(connresult);
						if(readresult.result != null && readresult.result.equals("NetConnection.Connect.Success")){
							connectsuccess = true;
						}
					}
				}
				if(connectsuccess){
					if(info.getActivityID() != null){
						ArrayList<KeyAndValue> list = new ArrayList<KeyAndValue>();
						list.add(new KeyAndValue("Group_name",info.getActivityID()));
						// Joins with the activity id as the group name and an empty password.
						list.add(new KeyAndValue("Password",""));
						RTMPPacketData pack = buildBody.buildBodyDataForMessagePacketwithCommand("NetStreamGroupJoin", list);
						// Sent straight through LibChatNative rather than sendPacketMessage; only
						// a return of 0 goes on to read the reply.
						int sen = LibChatNative.rtmpsendPacket(pack.getData(),pack.getSize(),pack.getType(),pack.getTimestamp());
						if(sen == 0){
							// Exactly one packet is read as the join reply; anything but a _result
							// carrying a result value posts RECONNECTERROR and closes.
							byte[] result = LibChatNative.readPacket();
							if(result != null){
								RTMPReadPacketResult readresult = new RTMPReadPacketResult();
								readresult.decodeInvokePacket(result);
								String command = null;
								if(readresult.command != null){
									command = readresult.command;
								}
								if(command != null && command.equals("_result")){
									if(readresult.result != null){
										int joinresult = ((Double) readresult.result).intValue();
										switch(joinresult){
										// Code 0 posts RECONNECTSUCCESS and keeps the connection
										// open. When requestConnect is set, it also sends the operator
										// the CRLF-separated lines "RequestConnect", operator id and
										// own id. That send's result is ignored.
										case 0:
											sendErrorMessage(RTMPStatus.RECONNECTSUCCESS,false);
											if(requestConnect && info != null && info.getPeer_id() != null && info.getMyID() != null && info.getOperatorID() != null){
												ArrayList<KeyAndValue> requestlist = new ArrayList<KeyAndValue>();
												// With activity A1, operator 9 and own id 7, the
												// target is A1_9 and the message is RequestConnect,
												// 9 and 7 joined by CRLF.
												String remotePeerId = info.getActivityID()+"_"+info.getOperatorID();
												requestlist.add(new KeyAndValue("remotePeerId",remotePeerId));
												String message = "RequestConnect\r\n"+info.getOperatorID()+"\r\n"+info.getMyID();
												requestlist.add(new KeyAndValue("Message",message));
												RTMPPacketData requestpack = buildBody.buildBodyDataForMessagePacketwithCommand("NetStreamGroupSendMessage", requestlist);
												LibChatNative.rtmpsendPacket(requestpack.getData(),requestpack.getSize(),requestpack.getType(),requestpack.getTimestamp());
											}
											break;
										// Codes 1 and 3, and every failure branch, post RECONNECTERROR and
										// close the connection.
										case 1:
											sendErrorMessage(RTMPStatus.RECONNECTERROR,true);
											break;
										// Codes 2, 4 and 5, and any code not listed, post nothing
										// and leave the connection open.
										case 2:
											break;
										case 3:
											sendErrorMessage(RTMPStatus.RECONNECTERROR,true);
											break;
										case 4:
											break;
										case 5:
											break;
										}
									}else{
										sendErrorMessage(RTMPStatus.RECONNECTERROR,true);
									}
								}else{
									sendErrorMessage(RTMPStatus.RECONNECTERROR,true);
								}
							}else{
								sendErrorMessage(RTMPStatus.RECONNECTERROR,true);
							}
						}else{
							sendErrorMessage(RTMPStatus.RECONNECTERROR,true);
						}
					}else{
						sendErrorMessage(RTMPStatus.RECONNECTERROR,true);
					}
				}else{
					sendErrorMessage(RTMPStatus.RECONNECTERROR,true);
				}
			}else{
				sendErrorMessage(RTMPStatus.RECONNECTERROR,true);
			}
		}else{
			sendErrorMessage(RTMPStatus.RECONNECTERROR,false);
		}
	}
	
	
	/**
	 * 处理各种消息
	 * @param command 消息指令
	 */
	private void sendErrorMessage(int command,boolean closeconn){
		// With a null handler nothing is posted and nothing is closed; otherwise the message is
		// sent before the connection is closed.
		if(handler != null){
			Message msg = new Message();
			msg.what = command;
			handler.sendMessage(msg);
			if(closeconn){
				LibChatNative.close();
			}
		}
	}
}
