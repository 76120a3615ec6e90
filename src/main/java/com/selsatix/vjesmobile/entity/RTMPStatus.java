package com.selsatix.vjesmobile.entity;

/**
 * Status codes for the peer and RTMP connection, numbered 1 to 35 with no gaps. Each code is
 * compared as a plain int, so every value must stay unique.
 */
public class RTMPStatus {
	//----------RTMPMESSAGESTATUS：
	public static final int VALUEISNULL = 1;     //初始化服务器返回的peer_id为空
	public static final int CONNECTERROR = 2;    //peer连接服务器失败
	public static final int CONNECTSUCCESS = 3;  //peer连接服务器成功
	public static final int CONNECTSTREAMERROR = 4;    //推流失败
	public static final int CONNECTSTREAMSUCCESS = 5;  //推流成功
	public static final int SENDPACKETERROR = 6;       //发送数据包失败
	public static final int SENDPACKETSUCCESS = 7;     //发送数据包成功
	public static final int REQUESTSUCCESS = 8;        //soucket请求，请求单子发送
	public static final int REQUESTERROR_GROUPISEXIST = 9;    //soucket 请求组ID重复
	public static final int REQUESTERROR_PEERISEXIST = 10;    //soucket 请求peerID重复
	public static final int REQUESTERROR_NOTGROUP = 11;        //soucket  请求组不存在
	public static final int REQUESTERROR_NOTPEER = 12;       //soucket  请求peer不存在
	public static final int REQUESTERROR_NULL = 13;  //soucket  请求信息不合法或null
	public static final int READ_MESSAGE = 14;  //read messages
	public static final int NOTAUTHORIZE = 15; //not authorize
	public static final int QUITLOGIN = 16; //quit peer quit_end_remove
	public static final int KICKOUT = 17; //kick out
	public static final int ENDSESSION = 18; //end bgp session
	public static final int RECONNECTERROR = 19; //reconnect error
	public static final int RECONNECTSUCCESS = 20; //reconnect success
	public static final int RECONNECTING = 21; //the peer is reconnecting.
	public static final int RTMPCONNECTFAIL = 22;       // rtmp connected failed
	public static final int RTMPTHREADEND = 23;   /// rtmp thread is end
	/**
	 * VJEncoderStatus also has a RESOLUTIONCHANGE, but there its value is 7, not 24. Do not mix
	 * the two constants.
	 */
	public static final int RESOLUTIONCHANGE = 24;
	public static final int VIDEOENCODERFAIL = 25;  //encoder data error
	public static final int AUDIOENCODERFAIL = 26;  //encoder data error
	public static final int RTMPCONNECTION = 27;  //the peer did not connected to server
	public static final int NEEDAUTH = 28;//need authorization
	public static final int REFRESH= 29;   //刷新频道在线列表
	public static final int AUTHORIZE= 30;   //频道需要授权，验证用户名密码
	public static final int PASSNULL= 31;   //密码为空
	public static final int NAMEERROE= 32;   //用户名错误
    public static final int PASSERROR= 33;   //密码错误
    public static final int DESCRIPTIONERROR= 34;   //无权访问
    /**
     * This is the highest code. A new status should take the next free number, which is 36.
     */
    public static final int RTMPCONNECTING= 35;


	
}
