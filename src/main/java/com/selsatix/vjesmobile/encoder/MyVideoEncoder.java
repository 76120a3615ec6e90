package com.selsatix.vjesmobile.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;

import com.selsatix.vjesmobile.entity.RTMPStatus;
import com.selsatix.vjesmobile.utils.RTMPSendPacket;

import java.nio.ByteBuffer;

/**
 * 视频编码: H.264 (video/avc) on MediaCodec. Each camera frame (NV21) goes in through
 * startEncodec, and every output buffer, the codec config first, goes to RTMPSendPacket.WriteVideo.
 */
public class MyVideoEncoder {

	private static final String MIME = "video/avc";

	/** The device has no H.264 encoder. */
	public boolean unsupport = false;
	/** The encoder could not be set up. */
	public boolean initError = false;

	private MediaCodec mediaCodec;
	private RTMPSendPacket rtmpSendPacket;
	private Handler handler;
	private boolean semiPlanar = true;
	private byte[] yuv;
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

	public MyVideoEncoder(int width, int height, int frameinterval, int framerate, int bitrate,
			RTMPSendPacket rtmpSendPacket, Handler handler) {
		this.rtmpSendPacket = rtmpSendPacket;
		this.handler = handler;
		MediaCodecInfo codecInfo = null;
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (!info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(MIME)) {
					codecInfo = info;
				}
			}
			if (codecInfo != null) {
				break;
			}
		}
		if (codecInfo == null) {
			unsupport = true;
			return;
		}
		try {
			// NV21 becomes NV12 for a semi-planar encoder, or I420 for a planar one.
			int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
			boolean semi = false;
			for (int format : codecInfo.getCapabilitiesForType(MIME).colorFormats) {
				semi |= format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
			}
			if (!semi) {
				semiPlanar = false;
				colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
			}
			MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
			// The key-frame interval is given in frames; MediaFormat takes seconds.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(1, frameinterval / Math.max(1, framerate)));
			mediaCodec = MediaCodec.createEncoderByType(MIME);
			mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mediaCodec.start();
		} catch (Exception e) {
			e.printStackTrace();
			initError = true;
		}
	}

	/**
	 * Encodes one NV21 frame taken at timestamp ms and hands on what the encoder gives out.
	 */
	public synchronized void startEncodec(byte[] nv21, long timestamp) {
		if (mediaCodec == null) {
			return;
		}
		try {
			int inIndex = mediaCodec.dequeueInputBuffer(10000);
			if (inIndex >= 0) {
				byte[] input = toEncoderFormat(nv21);
				ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inIndex);
				inputBuffer.clear();
				inputBuffer.put(input);
				mediaCodec.queueInputBuffer(inIndex, 0, input.length, timestamp * 1000, 0);
			}
			int outIndex;
			while ((outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (outIndex < 0) {
					continue;
				}
				ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outIndex);
				byte[] out = new byte[bufferInfo.size];
				outputBuffer.position(bufferInfo.offset);
				outputBuffer.get(out);
				mediaCodec.releaseOutputBuffer(outIndex, false);
				if (out.length > 4) {
					rtmpSendPacket.WriteVideo(out, bufferInfo.presentationTimeUs / 1000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage();
			msg.what = RTMPStatus.VIDEOENCODERFAIL;
			handler.sendMessage(msg);
		}
	}

	private byte[] toEncoderFormat(byte[] nv21) {
		if (yuv == null || yuv.length != nv21.length) {
			yuv = new byte[nv21.length];
		}
		int ysize = nv21.length * 2 / 3;
		System.arraycopy(nv21, 0, yuv, 0, ysize);
		int quarter = ysize / 4;
		// NV21 holds V then U for each pixel pair.
		for (int i = 0; i < quarter; i++) {
			byte v = nv21[ysize + 2 * i];
			byte u = nv21[ysize + 2 * i + 1];
			if (semiPlanar) {
				yuv[ysize + 2 * i] = u;
				yuv[ysize + 2 * i + 1] = v;
			} else {
				yuv[ysize + i] = u;
				yuv[ysize + quarter + i] = v;
			}
		}
		return yuv;
	}

	/**
	 * Releases the codec; later calls do nothing.
	 */
	public synchronized void stopMediaCodec() {
		if (mediaCodec != null) {
			try {
				mediaCodec.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaCodec.release();
			mediaCodec = null;
		}
	}

}
