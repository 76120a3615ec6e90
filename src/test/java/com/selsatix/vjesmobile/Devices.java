package com.selsatix.vjesmobile;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The phone's devices under Robolectric: cameras, and encoders that stand in for the hardware
 * H.264 and AAC codecs.
 */
public class Devices {

	private static final byte[] SPS_PPS = { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, (byte) 0x95, (byte) 0xa8, 0x28,
			0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };

	public static void cameras(int count) {
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < count; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	/** An H.264 encoder: SPS and PPS first, then a key frame every 10 frames, as Annex-B NAL units. */
	public static void videoEncoder() {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setIsEncoder(true)
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar })
						.build())
				.build());
		final int[] frames = { 0 };
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 1024,
				(in, out) -> {
					in.position(in.limit());
					int n = frames[0]++;
					if (n == 0) {
						out.put(SPS_PPS);
					} else {
						out.put(new byte[] { 0, 0, 0, 1, (byte) (n % 10 == 1 ? 0x65 : 0x41), (byte) 0x88, (byte) n });
					}
				}));
	}

	/** An AAC encoder: a few bytes for each buffer of samples. */
	public static void audioEncoder() {
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 64, (in, out) -> {
			in.position(in.limit());
			out.put(new byte[] { 0x21, 0x10, 0x04 });
		}));
	}
}
