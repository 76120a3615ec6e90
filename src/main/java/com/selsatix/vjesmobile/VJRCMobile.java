/*
 * Runs one shared instance that owns the camera preview and a live push of camera video and
 * microphone audio to an RTMP address. Callers get the instance and call Init, which registers it
 * as the SurfaceHolder callback; the camera is then opened directly or when the surface is
 * created, and startPlugFlow builds the queues, encoder and worker threads. Preview frames are
 * copied into a shared EncoderData; the collection thread and encoder thread share a bounded video
 * queue, and RTMPSendPacket and PlugflowThread share the two RTMP queues and the first-packet
 * holders. Worker threads report through a Handler that maps their codes onto status and
 * rtmpconnection, and getStatus reads and resets status.
 */
package com.selsatix.vjesmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selsatix.vjesmobile.encoder.MyVideoEncoder;
import com.selsatix.vjesmobile.entity.EncoderData;
import com.selsatix.vjesmobile.entity.RTMPPacketData;
import com.selsatix.vjesmobile.entity.RTMPStatus;
import com.selsatix.vjesmobile.entity.StartTime;
import com.selsatix.vjesmobile.entity.VJEncoderResolution;
import com.selsatix.vjesmobile.entity.VJEncoderStatus;
import com.selsatix.vjesmobile.entity.VideoData;
import com.selsatix.vjesmobile.thread.AudioCollectionEncoderThread;
import com.selsatix.vjesmobile.thread.PlugflowThread;
import com.selsatix.vjesmobile.thread.VideoDataCollection;
import com.selsatix.vjesmobile.thread.VideoEncoderThread;
import com.selsatix.vjesmobile.utils.ConnectionNetwork;
import com.selsatix.vjesmobile.utils.RTMPSendPacket;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 直播推流
 * 包含推流，相机的操作等
 *
 */
public class VJRCMobile implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private final String TAG = "VJRCMobile";
	/**
	 * Single shared instance; getInstance creates it once and Release clears it, so the next
	 * getInstance builds a fresh object with default fields.
	 */
	private static VJRCMobile vjRCMobile;
	private Camera camera;
	// 状态：0,初始状态；1,摄像头正在使用；2,打开摄像头失败；3，SurfaceHolder加载失败，
	// 4，没有多余的摄像头可用 5，没有打开摄像头 6~9、21，推流过程中回报的错误 10，无网络状态 11，手机编解码器根本就不支持
	// 12，手机编解码器初始化出错 13,不支持的分辨率或推流地址为空
	private int status = 0;
	//===============状态========================
    //===============构造函数参数========================

	public boolean isminsurfaceView = false;
	/**
	 * Requested width; setCameraPreview replaces width and height with the widest supported size
	 * when the pair is not an exact supported size, so after opening they hold what the camera
	 * really uses.
	 */
	private int width = 1280;  // 视频的宽
	private int height = 720; // 视频的高
	/**
	 * Kept in bits per second; Init and ChangeInfo take Kbps and multiply by 1000, so 2000 gives
	 * this default of 2000000.
	 */
	private int bitrate = 2000000; // 比特率
	/**
	 * Passed unchanged to MyVideoEncoder; a zero argument to Init or ChangeInfo keeps the current
	 * value.
	 */
	private int frameinterval = 25;
	private int framerate = 25; // 帧率
	private int sampleRateInHz = 44100; //音频赫兹	
	private int mSurfaceViewWidth = 0; //Surface View宽度
	private int mSurfaceViewHeight = 0; //Surface View高度
	private SurfaceView surfaceView;  //用于摄像头数据加载
	public SurfaceHolder surfaceHolder; 
	private Context context;

	private String rtmpurl; //rtmp推流服务地址
	private Handler camerahandler;
    //===============accessory info end======================
    

    //===============rtmp video audio===================
    private RTMPPacketData fistVideo;
    /**
     * Like fistVideo, created fresh on each start and given to both RTMPSendPacket and
     * PlugflowThread, so both work on the same objects.
     */
    private RTMPPacketData fistAudio;
    /**
     * Created with room for 40 packets in startPlugFlow, while the audio queue has no bound;
     * stopPlugFlow clears both.
     */
    private LinkedBlockingQueue<RTMPPacketData> rtmpVideoQueue; //rtmp推流后端处理视频数据存放链表
    private LinkedBlockingQueue<RTMPPacketData> rtmpAudioQueue; //rtmp推流后端处理音频数据存放链表
    /**
     * Created with room for 20 entries; shared by the collection thread and the encoder thread.
     */
    private LinkedBlockingQueue<VideoData> videoQueue;  //视频编码前端处理视频数据存放链表
    private VideoDataCollection videoCollectionThread; //视频数据收集线程
    private AudioCollectionEncoderThread audioCollectionEncoderThread; //音频数据收集并编码线程
    private VideoEncoderThread videoEncoderThread; //视频编码线程
    private PlugflowThread plugflowThread;  //RTMP与流媒体服务器交互线程
    private MyVideoEncoder videoEncoder; //视频编码
    private Handler handler;
    private RTMPSendPacket rtmpsendPacket; //RTMP编码类
    //===============rtmp video audio end=================
    
    //===============camera parameters===================
    private byte[] buf; //相机预览回调缓冲区

    
    private SharedPreferences msp; //对存储分辨率的文件进行操作

    /**
     * Camera id the next SwitchingCamera opens; openCamera sets it to the other of ids 0 and 1 and
     * leaves it unchanged for any other id.
     */
    private int newCamera = 0; //切换时要打开的摄像头
    /**
     * setCameraPreview reopens this id when the camera rejects its parameters.
     */
    private int oldCamera = 0; //当前打开的摄像头
    /**
     * Preview size saved by every stopCamera call, even with no camera open, so SwitchingCamera
     * can compare it with the size the new camera ends up with.
     */
    private int oldwidth = 0; //中途换分辨率使用
    private int oldheight;
    /**
     * Set by SwitchingCamera when the new camera's size differs; makes the handler treat
     * RESOLUTIONCHANGE as a reason to stop the whole push.
     */
    private boolean restartvideoencoderThread = false;  //中途换分辨率使用
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF; //闪光模式
    /**
     * True only when the last setCameraPreview found the requested width and height exactly among
     * the preview sizes.
     */
    private boolean setResolution = false; //是否设置分辨率

    /**
     * Cleared after a parameter rejection and not set back to true anywhere in this class, so
     * later opens skip the FPS range.
     */
    private boolean supportFPS = true; //是否支持fps
    /**
     * Recomputed on each setCameraPreview: true when torch is among the supported flash modes.
     */
    private boolean supportFlashLight = false; //是否支持手电筒模式
    //===============camera parameters end=================

    
    //===============local parameters====================
    private boolean rtmpsend = false; //是否启动推流
    /**
     * Receives the latest copied preview frame; null until the first startPlugFlow, so frames
     * arriving before then are dropped.
     */
    private EncoderData encoderData = null;
    /**
     * Changed only by handler messages; starts as RTMP_UNCONNECTED.
     */
    private int rtmpconnection = VJEncoderStatus.RTMP_UNCONNECTED; //rtmp链接状态
    private boolean ismute = false; //是否静音
    /**
     * One StartTime per start, shared by the video collection thread and the audio thread.
     */
    private StartTime fisttime; //获取开始时间    
    //===============local parameters end===================
	
	private VJRCMobile() {}

	/**
	 * 获得实例对象
	 * @param context 上下文
     * @param surfaceView 绘图区域
	 */
	public static VJRCMobile getInstance(Context context, SurfaceView surfaceView){
		if(vjRCMobile == null){
			vjRCMobile = new VJRCMobile();
		}
		
		// Later calls reuse the instance but replace context and surfaceView, so Init reads the
		// holder of the surface passed last.
		vjRCMobile.context = context;
		vjRCMobile.surfaceView = surfaceView;
		return vjRCMobile;
	}


    /**
     * 初始化参数
     *
     * @param width
     * @param height
     * @param bitrate           比特率(Kbps)
     * @param frameinterval
     * @param framerate         帧率
     * @param sampleRateInHz    音频采样率
     * @param rtmpurl           推流地址
     * @param mSurfaceViewWidth SurfaceView宽度
     * @param mSurfaceViewHeight SurfaceView高度
     * @param camerahandler     接收摄像头消息的Handler
     */
    public void Init(int width, int height, int bitrate, int frameinterval, int framerate, int sampleRateInHz,
                     String rtmpurl, int mSurfaceViewWidth, int mSurfaceViewHeight,
                     Handler camerahandler) {
        // Each zero argument keeps the current value; for example Init(0, 0, 1500, ...) keeps
        // 1280x720 and sets bitrate to 1500000 bps. A null rtmpurl keeps the stored address.
        if (width != 0) {
            this.width = width;
        }
        if (height != 0) {
            this.height = height;
        }
        if (bitrate != 0) {
            this.bitrate = bitrate * 1000; //Kbps转换为bps
        }
        if (frameinterval != 0) {
            this.frameinterval = frameinterval;
        }
        if (framerate != 0) {
            this.framerate = framerate;
        }
        if (sampleRateInHz != 0) {
            this.sampleRateInHz = sampleRateInHz;
        }
        if (rtmpurl != null) {
            this.rtmpurl = rtmpurl;
        }
        if (mSurfaceViewWidth != 0) {
            this.mSurfaceViewWidth = mSurfaceViewWidth;
        }
        if (mSurfaceViewHeight != 0) {
            this.mSurfaceViewHeight = mSurfaceViewHeight;
        }
        // Stored as given; surfaceCreated sends a message through it, so it must be non-null
        // before the surface is created.
        this.camerahandler = camerahandler;
        // Needs surfaceView from getInstance; registering the callback is what lets surfaceCreated
        // open the camera and surfaceDestroyed close it.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    /**
     * 打开摄像头 返回-1或1,1：表示成功，-1：表示失败
     **/
    @SuppressWarnings("deprecation")
    public int openCamera(int id) {
        // Recorded before any check, so the reopen in setCameraPreview uses this id.
        oldCamera = id;
        // Without a holder (Init not called yet, or the surface destroyed) no camera is opened.
        if (surfaceHolder == null) {
            return -1;
        }
        // A camera that is already open is not reopened; CAMERAISOPEN reports it.
        if (camera != null) {
            status = VJEncoderStatus.CAMERAISOPEN;
            return -1;
        }

        try {
            camera = Camera.open(id);
        } catch (Exception e) {
            // 打开摄像头失败
            status = VJEncoderStatus.OPENCAMERAEXCEPTION;
            if (camera != null) {
                camera.release();
                camera = null;
            }
            return -1;
        }
        if (camera != null) {
            // 记录切换摄像头，记录给新的摄像头
            if (id == 0) {
                newCamera = 1;
            } else if (id == 1) {
                newCamera = 0;
            }
            try {
                // The preview is bound to the holder before parameters are set; a failure releases
                // the camera and reports SETSURFACEVIEWERROR.
                camera.setPreviewDisplay(surfaceHolder);
            } catch (Exception e) {
                e.printStackTrace();
                status = VJEncoderStatus.SETSURFACEVIEWERROR;
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                return -1;
            }

            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            // Preferences are opened once and kept in msp.
            if (msp == null) {
                msp = context.getSharedPreferences("PREVIEWSIZES", Context.MODE_PRIVATE);
            }
            // SDWIDTH_KEY doubles as the marker that the size probe has run; while it reads 0 both
            // passes below run and their results are written. On a device with no 320-wide preview
            // size it is never stored, so the probe repeats on every open.
            int savedSdWidth = msp.getInt("SDWIDTH_KEY", 0);
            int SDWIDTH = 0;
            int SDHEIGHT = 0;
            int HDWIDTH = 0;
            int HDHEIGHT = 0;
            int SUPERHDWIDTH = 0;
            int SUPERHDHEIGHT = 0;
            int PWIDTH = 0;
            int PHEIGHT = 0;
            // The first pass fills a slot only for the exact pairs 320x240, 640x480, 1280x720 and
            // 1920x1080.
            for (Camera.Size s : previewSizes) {
                int mw = s.width;
                int mh = s.height;
                if (savedSdWidth == 0) {// 未读取过
                    if (mw == 320 && mh == 240) {
                        SDWIDTH = mw;
                        SDHEIGHT = mh;
                    } else if (mw == 640 && mh == 480) {
                        HDWIDTH = mw;
                        HDHEIGHT = mh;
                    } else if (mw == 1280 && mh == 720) {
                        SUPERHDWIDTH = mw;
                        SUPERHDHEIGHT = mh;
                    } else if (mw == 1920 && mh == 1080) {
                        PWIDTH = mw;
                        PHEIGHT = mh;
                    }
                }
            }
            // 没有完全匹配的，按宽度取第一个
            for (Camera.Size s : previewSizes) {
                // The second pass fills only the slots still empty, taking the first size with the
                // matching width whatever its height; for example a list with 640x360 but no
                // 640x480 stores 640x360 in the 640 slot.
                int mw = s.width;
                int mh = s.height;
                if (savedSdWidth == 0) {// 未读取过
                    if (mw == 320 && SDWIDTH == 0) {
                        SDWIDTH = mw;
                        SDHEIGHT = mh;
                    } else if (mw == 640 && HDWIDTH == 0) {
                        HDWIDTH = mw;
                        HDHEIGHT = mh;
                    } else if (mw == 1280 && SUPERHDWIDTH == 0) {
                        SUPERHDWIDTH = mw;
                        SUPERHDHEIGHT = mh;
                    } else if (mw == 1920 && PWIDTH == 0) {
                        PWIDTH = mw;
                        PHEIGHT = mh;
                    }
                }
            }
            // Only slots that found a size are written; commit writes synchronously.
            if (savedSdWidth == 0) {// 没有读取过，则读取并写入
                SharedPreferences.Editor mEditor = msp.edit();
                if (SDWIDTH != 0 && SDHEIGHT != 0) {
                    mEditor.putInt("SDWIDTH_KEY", SDWIDTH);
                    mEditor.putInt("SDHEIGHT_KEY", SDHEIGHT);
                }
                if (HDWIDTH != 0 && HDHEIGHT != 0) {
                    mEditor.putInt("HDWIDTH_KEY", HDWIDTH);
                    mEditor.putInt("HDHEIGHT_KEY", HDHEIGHT);
                }
                if (SUPERHDWIDTH != 0 && SUPERHDHEIGHT != 0) {
                    mEditor.putInt("SUPERHDWIDTH_KEY", SUPERHDWIDTH);
                    mEditor.putInt("SUPERHDHEIGHT_KEY", SUPERHDHEIGHT);
                }
                if (PWIDTH != 0 && PHEIGHT != 0) {
                    mEditor.putInt("PWIDTH_KEY", PWIDTH);
                    mEditor.putInt("PHEIGHT_KEY", PHEIGHT);
                }
                mEditor.commit();
            }
            // The probed sizes do not steer the chosen preview size; setCameraPreview chooses from
            // the width and height fields.
            setCameraPreview(parameters);
        } else {
            status = VJEncoderStatus.OPENCAMERAEXCEPTION;
            return -1;
        }
		return 1;
    }

    @SuppressWarnings("deprecation")
    private void setCameraPreview(Camera.Parameters parameters) {
        // Flash support is worked out again for each opened camera.
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        supportFlashLight = false;
        if (supportedFlashModes != null && supportedFlashModes.size() > 0) {
            // 有光，有闪光模式
            for (String m : supportedFlashModes) {
                if (m.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    supportFlashLight = true;
                    break;
                }
            }
            // The remembered flashMode is applied only if this camera lists it, so a torch request
            // is skipped on a camera without torch but kept for the next open.
            for (String m : supportedFlashModes) {
                if (m.equals(flashMode)) {
                    parameters.setFlashMode(flashMode);
                    break;
                }
            }
        }

        // Auto white balance is set when offered; otherwise the camera's own setting stays.
        List<String> whiteBalance = parameters.getSupportedWhiteBalance();
        if (whiteBalance != null && whiteBalance.size() > 0) {
            for (String m : whiteBalance) {
                if (m.equals(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                    parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                    break;
                }
            }
        }

        // Focus preference order is continuous-picture, then continuous-video, then auto, else the
        // first listed mode, so with a non-empty list some mode is always chosen.
        List<String> focusMode = parameters.getSupportedFocusModes();
        if (focusMode != null && focusMode.size() > 0) {
            String tempmode = null;
            for (String m : focusMode) {
                if (m.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    tempmode = m;
                    break;
                }
            }
            if (tempmode == null) {
                for (String m : focusMode) {
                    if (m.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        tempmode = m;
                        break;
                    }
                }
                if (tempmode == null) {
                    for (String m : focusMode) {
                        if (m.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            tempmode = m;
                            break;
                        }
                    }
                    if (tempmode == null) {
                        tempmode = focusMode.get(0);
                    }
                }
            }
            if (tempmode != null) {
                parameters.setFocusMode(tempmode);
            }
        }

        // Scene mode follows the same fallback: steady-photo, then sports, then auto, then the
        // first listed mode.
        List<String> sceneModes = parameters.getSupportedSceneModes();
        if (sceneModes != null && sceneModes.size() > 0) {
            String tempmode = null;
            for (String m : sceneModes) {
                if (m.equals(Camera.Parameters.SCENE_MODE_STEADYPHOTO)) {
                    tempmode = m;
                    break;
                }
            }
            if (tempmode == null) {
                for (String m : sceneModes) {
                    if (m.equals(Camera.Parameters.SCENE_MODE_SPORTS)) {
                        tempmode = m;
                        break;
                    }
                }
                if (tempmode == null) {
                    for (String m : sceneModes) {
                        if (m.equals(Camera.Parameters.SCENE_MODE_AUTO)) {
                            tempmode = m;
                            break;
                        }
                    }
                    if (tempmode == null) {
                        tempmode = sceneModes.get(0);
                    }
                }
            }
            if (tempmode != null) {
                parameters.setSceneMode(tempmode);
            }
        }

        // The frame buffer below is sized for NV21, 12 bits per pixel.
        parameters.setPreviewFormat(ImageFormat.NV21);

        // The loop tracks the widest size seen, keeping the first of equal widths, and stops as
        // soon as an exact match for width and height is found, since maxSize is then not used.
        List<Camera.Size> PreviewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size maxSize = PreviewSizes.get(0);
        setResolution = false;
        for (Camera.Size s : PreviewSizes) {
            if (maxSize.width < s.width) {
                maxSize = s;
            }
            if (width != 0 && height != 0) {
                // 找到和预设大小一模一样的
                if (s.width == width && height == s.height) {
                    setResolution = true;
                    break;
                }
            }
        }
        if (setResolution) {
            // 预设了分辨率
        } else {
            // With no exact match the requested size is replaced; for example a request for
            // 1000x600 on a camera whose widest size is 1920x1080 leaves width 1920 and height
            // 1080, which the encoder later uses.
            width = maxSize.width;
            height = maxSize.height;
        }
        parameters.setPreviewSize(width, height);
        if (supportFPS) {
            // mfps becomes the largest number in any range, minimum or maximum; for example ranges
            // {15000,15000} and {7000,30000} give 30000, and the preview is pinned to
            // 30000..30000.
            List<int[]> FPSRanges = parameters.getSupportedPreviewFpsRange();
            if (FPSRanges != null) {
                int mfps = 0;
                for (int[] fps : FPSRanges) {
                    for (int i = 0; i < fps.length; i++) {
                        if (fps[i] > mfps) {
                            mfps = fps[i];
                        }
                    }
                }
                if (mfps != 0) {
                    parameters.setPreviewFpsRange(mfps, mfps);
                }
            }
        }
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            // If the camera rejects the parameters, retry once with the same camera without
            // forcing an FPS range; supportFPS stays false for later opens too. A camera that
            // rejects them again is left closed.
            boolean retry = supportFPS;
            supportFPS = false;
            stopCamera();
            if (retry) {
                openCamera(oldCamera);
            }
            return;
        }
        camera.setPreviewCallback(this);
        // One buffer for a whole NV21 frame, width*height*3/2; 1280x720 gives 1382400 bytes.
        // onPreviewFrame hands it back to the camera after each frame.
        buf = new byte[width * height * 3 / 2];
        camera.addCallbackBuffer(buf);
        camera.setPreviewCallbackWithBuffer(this);
        // The preview starts only when the camera accepted the parameters.
        camera.startPreview();
    }

    /**
     * 切换摄像头
     *
     * @return
     */
    public boolean SwitchingCamera() {
        // Needs an open camera and more than one camera on the device; on a false return, status
        // holds CAMERAISNULL or ONLYONECAMERA.
        if (camera != null) {
            if (Camera.getNumberOfCameras() > 1) {
                // Frame forwarding pauses during the swap; stopCamera saves the current size into
                // oldwidth and oldheight before openCamera can change width and height.
                rtmpsend = false;
                stopCamera();
                // The result of openCamera is not consulted here; true means the switch was
                // attempted.
                openCamera(newCamera); // 进行翻转
                // A different preview size means the running encoder no longer matches; it is told
                // to stop, and the restart flag makes the handler turn its stop message into
                // RESOLUTIONCHANGE.
                if (videoEncoderThread != null && (oldwidth != width || oldheight != height)) {
                    // 换的分辨率
                    restartvideoencoderThread = true;
                    videoEncoderThread.isencoder=false;
                } else if (videoEncoderThread != null) {
                    // Same size: the running encoder keeps going and forwarding resumes. With no
                    // encoder thread, rtmpsend stays false.
                    rtmpsend = true;
                }
            } else {
                status = VJEncoderStatus.ONLYONECAMERA;
                return false;
            }
        } else {
            // 没有打开摄像头
            status = VJEncoderStatus.CAMERAISNULL;
            return false;
        }
        return true;
    }

    /**
     * 关闭摄像头
     */
    @SuppressWarnings("deprecation")
    public void stopCamera() {
        // The size is saved whether or not a camera is open.
        oldwidth = width;
        oldheight = height;
        if (camera != null) {
            // The frame callback is removed before stopping, so no frame reaches onPreviewFrame
            // during release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
	
	
    /**
     * 开启关闭闪光模式
     *
     * @param flag true：开启闪光模式   false：关闭闪光模式
     */
    @SuppressWarnings("deprecation")
    public void openFlashMode(boolean flag) {
        // The mode is remembered, so setCameraPreview applies it again on the next open or preview
        // restart.
        if (flag) {
            flashMode = Camera.Parameters.FLASH_MODE_TORCH;
        } else {
            flashMode = Camera.Parameters.FLASH_MODE_OFF;
        }
        if (camera != null) {
            // With a camera open the mode is set directly, without the support check that
            // setCameraPreview makes.
            Camera.Parameters mParameters = camera.getParameters();
            mParameters.setFlashMode(flashMode);
            camera.setParameters(mParameters);
        }
    }
	
	
    /**
     * 判断是否支持闪光模式
     *
     * @return true：支持   false：不支持
     */
    public boolean getSupportFlashLight() {
		// Reflects the camera opened most recently; false before any open.
		return supportFlashLight;
	}
	
	
	
    /**
     * 快速启动推流
     *
     * @return
     */
    public int startPlugFlow() {
        // Set first, so frames are copied as soon as encoderData exists.
        rtmpsend = true;
        // With no camera open, camera 0 is tried before giving up with CAMERAISNULL.
        if (camera == null) {
            // 没有摄像头，默认启动后置
            openCamera(0);
        }
		if (camera == null) {
			// 还是没有启动摄像头
			stopPlugFlow();
			// 提示没有打开摄像头
			status = VJEncoderStatus.CAMERAISNULL;
			return -1;
		}
            // When the live preview size differs from the stored width and height, the preview is
            // stopped and set up again, so the encoder below is built for the size the camera
            // delivers; setCameraPreview may itself replace width and height.
            Camera.Parameters parameters = camera.getParameters();
		Camera.Size nowsize = parameters.getPreviewSize();
		if ((nowsize.width != width || nowsize.height != height)
				&& width != 0 && height != 0) {
			camera.stopPreview();
			setCameraPreview(parameters);
		}
		// 检查网络状态
		ConnectionNetwork network = new ConnectionNetwork(context);
		// A missing network stops the start with NETWORKERROR before any thread is created.
		if (!network.isConnect()) {
			status = VJEncoderStatus.NETWORKERROR;
			stopPlugFlow();
			return -1;
		}
		
            // Handler() with no Looper argument binds to the calling thread's Looper, so
            // startPlugFlow needs a thread that has one, and every message below is handled on
            // that thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Message codes from the worker threads map to status or rtmpconnection
                        // values; RTMPTHREADEND puts rtmpconnection back to its initial
                        // RTMP_UNCONNECTED.
                        case RTMPStatus.RTMPCONNECTFAIL:
                            status = VJEncoderStatus.RTMPCONNECTEDERROR;
                            stopPlugFlow();
                            break;
                        case RTMPStatus.RTMPTHREADEND:
                            stopPlugFlow();
                            rtmpconnection = VJEncoderStatus.RTMP_UNCONNECTED;
                            break;
                        case RTMPStatus.RESOLUTIONCHANGE:
                            // Without the restart flag the message only drops the reference to the
                            // finished encoder thread.
                            if (restartvideoencoderThread) {
                                status = VJEncoderStatus.RESOLUTIONCHANGE;
                                stopPlugFlow();
                            } else {
									videoEncoderThread = null;
                            }
                            break;
                        case RTMPStatus.VIDEOENCODERFAIL:
                            status = VJEncoderStatus.VIDEOENCODERERROR;
                            stopPlugFlow();
                            break;
                        case RTMPStatus.AUDIOENCODERFAIL:
                            status = VJEncoderStatus.AUDIOENCODERERROR;
                            stopPlugFlow();
                            break;
						case RTMPStatus.RTMPCONNECTION:
							rtmpconnection = VJEncoderStatus.RTMP_CONNECTED;
							break;
						case RTMPStatus.NEEDAUTH:
							// Only the status is recorded; the push keeps running.
							status = VJEncoderStatus.RTMP_NEEDAUTH;
							break;
						case RTMPStatus.RTMPCONNECTING:
							rtmpconnection = VJEncoderStatus.RTMP_CONNECTING;
                            break;
                    }
                }
            };
				// 初始化线程并启动
				rtmpVideoQueue = new LinkedBlockingQueue<RTMPPacketData>(40);
				rtmpAudioQueue = new LinkedBlockingQueue<RTMPPacketData>();
				// New first-packet holders for each start, shared by RTMPSendPacket, which gets
				// them along with both queues, and by PlugflowThread.
				fistVideo = new RTMPPacketData();
				fistAudio = new RTMPPacketData();
				rtmpsendPacket = new RTMPSendPacket(rtmpVideoQueue,
						rtmpAudioQueue, fistVideo, fistAudio);

                // 视频编码器
                videoEncoder = new MyVideoEncoder(width, height, frameinterval, framerate, bitrate, rtmpsendPacket, handler);
                // Encoder problems are caught before any thread starts; when unsupport is set it
                // decides the reported status, whether or not initError is also set.
                if (videoEncoder.initError || videoEncoder.unsupport) {
                    // 编码器出错
                    videoEncoder.stopMediaCodec();
                    if (videoEncoder.unsupport) {
                        // 手机不支持
                        status = VJEncoderStatus.UNSUPPORT_VIDEOENCODER;
                    } else {
                        // 初始化出错
                        status = VJEncoderStatus.VIDEOENCODER_INITERROR;
                    }
                    return -1;
                }
                boolean issupport = false;
                // Operator precedence groups this as (1280x720) or (640x480).
                if (width == 1280 && height == 720 || width == 640 && height == 480) {
                    issupport = true;
                }
                // GT-I9500只支持1280x720和640x480
                if (Build.MODEL.equalsIgnoreCase("GT-I9500") && !issupport) {
                    videoEncoder.stopMediaCodec();
                    status = VJEncoderStatus.UNSUPPORT_RESOLUTINO;
                    return -1;
                }
                // encoderData is created at the chosen size; from here on onPreviewFrame has
                // somewhere to put frames.
                encoderData = new EncoderData(width, height);
                fisttime = new StartTime();
                videoQueue = new LinkedBlockingQueue<VideoData>(20);
                // The threads start in this order: collection, audio, encoder; all three are
                // running before the address is checked.
                videoCollectionThread = new VideoDataCollection(videoQueue,
                        encoderData, framerate, fisttime);
			videoCollectionThread.start();
                audioCollectionEncoderThread = new AudioCollectionEncoderThread(
                        handler, rtmpsendPacket, fisttime, sampleRateInHz);
                // A mute set before the start carries over into the new audio thread.
                if (ismute) {
                    // 如果静音了就不录音了
                    audioCollectionEncoderThread.setAudioMute(ismute);
                }
                audioCollectionEncoderThread.start();
                videoEncoderThread = new VideoEncoderThread(videoQueue,videoEncoder,
                        handler);
                videoEncoderThread.start();
                // A missing address stops the threads just started and reports
                // UNSUPPORT_RESOLUTINO, the same code as the GT-I9500 size check.
                if (rtmpurl == null) {
                    stopPlugFlow();
                    videoEncoder.stopMediaCodec();
                    status = VJEncoderStatus.UNSUPPORT_RESOLUTINO;
                    return -1;
                }
                // The two null arguments are passed as they stand; the thread also gets both RTMP
                // queues, the address, the handler and the first-packet holders.
                plugflowThread = new PlugflowThread(rtmpVideoQueue,
						rtmpAudioQueue, rtmpurl, handler, null,null, fistVideo,
						fistAudio);
                plugflowThread.start();
			return 1;
		
	}

	
    /**
     * 设置静音
     *
     * @param value true：静音  false
     */
    public void setMute(boolean value) {
        // Stored so a later startPlugFlow applies it; a running audio thread is updated at once.
        ismute = value;
        if (audioCollectionEncoderThread != null) {
            audioCollectionEncoderThread.setAudioMute(value);
        }
    }
	
	
    /**
     * 停止推流
     */
    public void stopPlugFlow() {
            // Stopping only clears each thread's loop flag; threads are not joined and their
            // references stay set. Every reference is null-checked, so a call before any start
            // only resets rtmpsend.
            if (plugflowThread != null) {
            plugflowThread.isplug = false;
            }
            if (videoEncoderThread != null) {
			videoEncoderThread.isencoder = false;
            }
            if (videoCollectionThread != null) {
			videoCollectionThread.collection = false;
            }
            if (audioCollectionEncoderThread != null) {
			audioCollectionEncoderThread.isRecord = false;
            }
		// Forwarding stops but the camera and preview stay open; clearing the queues drops any
		// packets not yet sent.
		rtmpsend = false;
		if (videoQueue != null) {
			videoQueue.clear();
		}
		if (rtmpAudioQueue != null) {
			rtmpAudioQueue.clear();
		}
		if (rtmpVideoQueue != null) {
			rtmpVideoQueue.clear();
        }
    }
	
	
    /**
     * 修改推流的参数：width,height,bitrate,frameinterval,framerate,sampleRateInHz, rtmpurl
     */
    public void ChangeInfo(int width, int height, int bitrate,
                           int frameinterval, int framerate, int sampleRateInHz,
                           String rtmpurl) {
        // Worked out before the fields are overwritten: true only when both new values are
        // non-zero and the pair differs, for example 1280x720 to 640x480.
        boolean changewidthheight = false;
        if (width != 0 && height != 0) {
            if (this.width != width || this.height != height) {
                changewidthheight = true;
            }
        }
        // Zero or null arguments keep current values as in Init; a lone non-zero width still
        // updates width but does not restart the preview.
        if (width != 0) {
            this.width = width;
        }
        if (height != 0) {
            this.height = height;
        }
        if (bitrate != 0) {
            this.bitrate = bitrate * 1000;
        }
        if (frameinterval != 0) {
            this.frameinterval = frameinterval;
        }
        if (framerate != 0) {
            this.framerate = framerate;
        }
        if (sampleRateInHz != 0) {
            this.sampleRateInHz = sampleRateInHz;
        }
        if (rtmpurl != null) {
            this.rtmpurl = rtmpurl;
        }

        // 确实换了分辨率
        if (camera != null && changewidthheight) {
            // 修改了宽或高 重启预览器
            Camera.Parameters parameters = camera.getParameters();
            // The preview restarts with the new request, and setCameraPreview may fall back to the
            // widest size. Running encoder threads are left as they are; with no camera open, the
            // new size is used at the next open.
            camera.stopPreview();
            setCameraPreview(parameters);
        }
    }


	/**
	 * 获取当前状态
	 * @return
	 */
    public int getStatus() {
        // Read and clear: the status is returned once and reset to 0, so a second call with no new
        // error returns 0.
        int ret = status;
        status = 0; //回到初始化状态
        return ret;
    }

	 /**
	  * 监听摄像头数据
	  */
    @SuppressWarnings("deprecation")
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are copied only while forwarding is on; the copy is needed because buf goes back
        // to the camera below and the next frame overwrites it.
        if (rtmpsend) {
            byte[] yuv = new byte[data.length];
            System.arraycopy(data, 0, yuv, 0, data.length);
            if (encoderData != null) {
                encoderData.setEncodeData(yuv);
            }
        }
        // With buffered callbacks the camera fills only buffers added to it, so buf is returned
        // after every frame.
        camera.addCallbackBuffer(buf);
    }

	/**
	 * SurfaceHolder回调
	 */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // After the surface is recreated camera 0 is opened, so a switch to another camera is not
        // restored.
        surfaceHolder = holder;
        // 推流启动后，申请的surface销毁了，需要重新申请画布，预览时重新打开摄像头
        if (camera == null) {
            openCamera(0);
        }
        // The what=1 message is sent on every creation, whether or not the open succeeded.
        Message msg = camerahandler.obtainMessage();
        msg.what = 1;
        camerahandler.sendMessage(msg);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Only the holder is refreshed; size changes of the view leave the camera as it is.
        surfaceHolder = holder;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Closing the camera and clearing the holder makes openCamera refuse until the surface is
        // created again.
        stopCamera();
        surfaceHolder = null;
    }

	/**
	 * 获取连接网络状态
	 * @return
	 */
	public int getRtmpConnection() {
		// One of RTMP_UNCONNECTED, RTMP_CONNECTING or RTMP_CONNECTED, as the handler last set it.
		return rtmpconnection;
	}

	/**
	 * 获取分辨率
	 * @return width, height
	 */
    public VJEncoderResolution getResolution() {
        // Reports the size in use after any fallback in setCameraPreview, which need not be the
        // size requested.
        return new VJEncoderResolution(width, height);
	}
	
    /**
     * 返回摄像头是否开启
     *
     * @return true：开启      false
     */
	public boolean CameraIsOpen(){
		return camera != null;
	}

    /**
     * 释放资源
     */
    public void Release() {
        // Stops the push, closes the camera, unregisters from the holder and clears the shared
        // instance, so getInstance builds a new one with default settings.
        stopPlugFlow();
        stopCamera();
        surfaceView.getHolder().removeCallback(this);
        vjRCMobile = null;
    }

}
