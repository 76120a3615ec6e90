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

import java.util.ArrayList;

/**
 * Connects to the course's group app and joins the group named by the activity id, then posts
 * the outcome as an RTMPStatus: REQUESTSUCCESS when joined, REQUESTERROR_GROUPISEXIST,
 * REQUESTERROR_NOTGROUP or REQUESTERROR_NULL for the server's errors, CONNECTERROR when the
 * connection fails, VALUEISNULL when the LoginInfo lacks what it needs and SENDPACKETERROR when the
 * join can't be sent. The connection stays open for the main screen.
 */
public class GroupJoinThread extends Thread{

	private LoginInfo info;
	private Handler handler;

	public GroupJoinThread(LoginInfo info, Handler handler){
		this.info = info;
		this.handler = handler;
	}

	@Override
	public void run() {
		super.run();
		sendMessage(joinGroup());
	}

	private int joinGroup(){
		if(info == null || info.getAddress() == null || info.getPeer_id() == null || info.getActivityID() == null){
			return RTMPStatus.VALUEISNULL;
		}
		String url = "rtmp://"+info.getAddress()+"/group";
		ArrayList<KeyAndValue> connlist = new ArrayList<KeyAndValue>();
		connlist.add(new KeyAndValue("Peer_id",info.getPeer_id()));
		BuildRTMPBody buildBody = new BuildRTMPBody();
		RTMPPacketData conn = buildBody.buildBodyDataForConnectPacketWithURL(url, null, connlist);
		if(LibChatNative.connectRtmp(url, conn.getData(), conn.getSize()) == -1){
			return RTMPStatus.CONNECTERROR;
		}
		RTMPReadPacketResult readresult = new RTMPReadPacketResult();
		boolean connectsuccess = false;
		for(int i=0;i<2 && !connectsuccess;i++){
			readresult.Clear();
			readresult.decodeInvokePacket(LibChatNative.readPacket());
			connectsuccess = "NetConnection.Connect.Success".equals(readresult.result);
		}
		if(!connectsuccess){
			LibChatNative.close();
			return RTMPStatus.CONNECTERROR;
		}
		ArrayList<KeyAndValue> list = new ArrayList<KeyAndValue>();
		list.add(new KeyAndValue("Group_name",info.getActivityID()));
		list.add(new KeyAndValue("Password",""));
		RTMPPacketData pack = buildBody.buildBodyDataForMessagePacketwithCommand("NetStreamGroupJoin", list);
		if(LibChatNative.rtmpsendPacket(pack.getData(),pack.getSize(),pack.getType(),pack.getTimestamp()) != 0){
			LibChatNative.close();
			return RTMPStatus.SENDPACKETERROR;
		}
		readresult.Clear();
		readresult.decodeInvokePacket(LibChatNative.readPacket());
		int status = RTMPStatus.REQUESTERROR_NULL;
		if("_result".equals(readresult.command) && readresult.result instanceof Double){
			// The server answers with the error's place after REQUESTSUCCESS.
			int joinresult = ((Double) readresult.result).intValue();
			if(joinresult == 0 || joinresult == 1 || joinresult == 3){
				status = RTMPStatus.REQUESTSUCCESS + joinresult;
			}
		}
		if(status != RTMPStatus.REQUESTSUCCESS){
			LibChatNative.close();
		}
		return status;
	}

	private void sendMessage(int what){
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.what = what;
			handler.sendMessage(msg);
		}
	}
}
