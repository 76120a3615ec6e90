/*
 * Integer status codes for camera, encoder, network and server-connection states. The values run
 * from 1 to 16, then jump to 20 and 21.
 */
package com.selsatix.vjesmobile.entity;

public class VJEncoderStatus {

	public static final int CAMERAISOPEN = 1;     // 打开相机状态
	public static final int OPENCAMERAEXCEPTION = 2; // 立即打开相机异常状态
	public static final int SETSURFACEVIEWERROR = 3; //设置surfaceview的holder异常
	public static final int ONLYONECAMERA = 4;  //单像头
	public static final int CAMERAISNULL = 5;  //相机权限被拒绝
	public static final int RTMPCONNECTEDERROR = 6; //连接服务器错误
	/**
	 * This value is 7, while RTMPStatus.RESOLUTIONCHANGE is 24, so a code must be read against the
	 * class that produced it.
	 */
	public static final int RESOLUTIONCHANGE = 7; //分辨率改变
	public static final int VIDEOENCODERERROR = 8; //视频编码编码无法启动
	public static final int AUDIOENCODERERROR = 9; //音频编码编码无法启动
	public static final int NETWORKERROR = 10; //网络未连接
	public static final int UNSUPPORT_VIDEOENCODER = 11;//不支持视频编码
	public static final int VIDEOENCODER_INITERROR = 12;//视频编码器初始化异常
	public static final int UNSUPPORT_RESOLUTINO = 13;//不支持当前分辨率
	public static final int RTMP_UNCONNECTED = 14; // 未连接服务器
	public static final int RTMP_CONNECTED = 15; // 连接服务器成功
	public static final int RTMP_CONNECTING = 16; // 正在连
	/**
	 * This is 20, while RTMPStatus.NOTAUTHORIZE is 15, so the two sets of codes are not
	 * interchangeable.
	 */
	public static final int NOTAUTHORIZE = 20; // 无权连接
	public static final int RTMP_NEEDAUTH = 21;// 需要授权
	
}
