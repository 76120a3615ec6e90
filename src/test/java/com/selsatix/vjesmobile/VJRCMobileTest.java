/*
 * Drives VJRCMobile under Robolectric, pushing live streams to the local course server and
 * checking the FLV files it writes. setUp prepares devices through Devices and gets an instance
 * for a fresh SurfaceView, and tearDown releases that instance. Each test adds a video encoder
 * where it pushes and then calls init, which passes the stream address to Init and fires the
 * surface's created callbacks by hand. Private fields of VJRCMobile are read by reflection to
 * reach its camera and worker threads, and tags parses what the server wrote.
 */
package com.selsatix.vjesmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selsatix.vjesmobile.entity.VJEncoderStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VJRCMobileTest {

	private Context context;
	private SurfaceView surfaceView;
	private VJRCMobile vjrcMobile;
	/**
	 * The what of each message Init's handler receives on the main looper, in order of arrival.
	 */
	private final List<Integer> cameraMessages = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Devices.cameras(2);
		Devices.audioEncoder();
		surfaceView = new SurfaceView(context);
		vjrcMobile = VJRCMobile.getInstance(context, surfaceView);
	}

	@After
	public void tearDown() {
		vjrcMobile.Release();
	}

	private void init(String stream) throws Exception {
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				cameraMessages.add(msg.what);
			}
		};
		// A null stream passes a null address to Init, which
		// startWithoutAnAddressStopsWhatItStarted depends on.
		vjrcMobile.Init(1280, 720, 2000, 25, 25, 44100,
				stream == null ? null : "rtmp://localhost:" + TestSupport.server().rtmpPort() + "/live/" + stream, 0, 0, handler);
		SurfaceHolder holder = surfaceView.getHolder();
		// The fake holder only records callbacks and doesn't call them, so each one gets
		// surfaceCreated here; idle then runs what they posted to the main looper.
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Camera camera() {
		// Reads the private field by its name, so renaming camera or the thread fields in
		// VJRCMobile breaks these helpers only at run time.
		return ReflectionHelpers.getField(vjrcMobile, "camera");
	}

	private Thread thread(String name) {
		return ReflectionHelpers.getField(vjrcMobile, name);
	}

	private List<Thread> threads(String... names) {
		List<Thread> threads = new ArrayList<Thread>();
		for (String name : names) {
			threads.add(thread(name));
		}
		return threads;
	}

	/** Each FLV tag's type, first two body bytes and timestamp. */
	private static List<int[]> tags(String stream) throws Exception {
		List<int[]> tags = new ArrayList<int[]>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(TestSupport.streams.resolve(stream + ".flv").toFile()))) {
			// Skips the 9-byte FLV header and the 4-byte zero previous-tag size that the server
			// writes first.
			in.skipBytes(13);
			while (in.available() > 0) {
				int type = in.readUnsignedByte();
				// The data size is 24-bit big-endian: bytes 01 23 45 read as 0x0123 << 8 | 0x45 =
				// 0x012345.
				int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
				// Three low bytes, then an extended byte holding bits 24 to 31: bytes 00 10 00
				// then 01 give 0x1000 | 0x01000000 = 16781312.
				int ts = (in.readUnsignedShort() << 8) | in.readUnsignedByte() | (in.readUnsignedByte() << 24);
				// Skips the 3-byte stream id.
				in.skipBytes(3);
				byte[] body = new byte[size];
				in.readFully(body);
				// Skips the 4-byte size of the previous tag.
				in.skipBytes(4);
				tags.add(new int[] { type, body[0] & 0xff, body[1] & 0xff, ts });
			}
		}
		return tags;
	}

	/**
	 * Matches only on the two body bytes, whatever the tag type.
	 */
	private static int count(List<int[]> tags, int first, int second) {
		int n = 0;
		for (int[] tag : tags) {
			if (tag[1] == first && tag[2] == second) n++;
		}
		return n;
	}

	@Test
	public void livePushReachesTheServerAndEnds() throws Exception {
		Devices.videoEncoder();
		init("push1");
		assertTrue(vjrcMobile.CameraIsOpen());
		assertEquals(Integer.valueOf(1), cameraMessages.get(0));
		// One blank frame of 1280 × 720 × 3 / 2 = 1382400 bytes, the size of a 4:2:0 frame at that
		// resolution, goes through the preview callback before the push starts.
		shadowOf(camera()).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);

		assertEquals(1, vjrcMobile.startPlugFlow());
		TestSupport.waitFor(() -> vjrcMobile.getRtmpConnection() == VJEncoderStatus.RTMP_CONNECTED);
		// Lets about a second and a half of frames reach the server.
		Thread.sleep(1500);
		// The thread objects are read before stopping, so the threads that actually ran are the
		// ones waited on, whatever stopPlugFlow does to the fields.
		List<Thread> threads = threads("videoCollectionThread", "audioCollectionEncoderThread", "videoEncoderThread", "plugflowThread");
		vjrcMobile.stopPlugFlow();
		for (Thread thread : threads) {
			TestSupport.waitFor(() -> !thread.isAlive());
		}
		// The server records the stream only after it has closed the FLV file, so waiting here
		// ensures the file is complete before it is read.
		TestSupport.waitFor(() -> TestSupport.server.endedStreams.contains("push1"));

		List<int[]> tags = tags("push1");
		// By FLV's codes, the file needs exactly one AVC sequence header (17 00), key and inter
		// frames (17 01, 27 01), one AAC config (af 00) and raw AAC frames (af 01).
		assertEquals(1, count(tags, 0x17, 0x00));
		assertTrue(count(tags, 0x17, 0x01) > 0);
		assertTrue(count(tags, 0x27, 0x01) > 0);
		assertEquals(1, count(tags, 0xaf, 0x00));
		assertTrue(count(tags, 0xaf, 0x01) > 0);
		// Video timestamps may repeat but never go back, and the last one must be past zero.
		int lastVideo = -1;
		for (int[] tag : tags) {
			if (tag[0] == 9) {
				assertTrue(tag[3] >= lastVideo);
				lastVideo = tag[3];
			}
		}
		assertTrue(lastVideo > 0);
		assertEquals(VJEncoderStatus.RTMP_UNCONNECTED, vjrcMobile.getRtmpConnection());
	}

	@Test
	public void muteStopsTheAudioFramesUntilUnmuted() throws Exception {
		Devices.videoEncoder();
		init("mute1");
		vjrcMobile.startPlugFlow();
		TestSupport.waitFor(() -> vjrcMobile.getRtmpConnection() == VJEncoderStatus.RTMP_CONNECTED);
		Thread.sleep(500);
		vjrcMobile.setMute(true);
		Thread.sleep(1500);
		vjrcMobile.setMute(false);
		Thread.sleep(1000);
		vjrcMobile.stopPlugFlow();
		TestSupport.waitFor(() -> TestSupport.server.endedStreams.contains("mute1"));

		int last = -1;
		int gap = 0;
		int afterGap = 0;
		for (int[] tag : tags("mute1")) {
			if (tag[1] == 0xaf && tag[2] == 0x01) {
				// Finds the longest gap between consecutive raw AAC frames and counts the frames
				// from the one that ends it: frames at 0, 23, 1523 and 1546 give gap 1500 and
				// afterGap 2.
				if (last >= 0 && tag[3] - last > gap) {
					gap = tag[3] - last;
					afterGap = 0;
				}
				afterGap++;
				last = tag[3];
			}
		}
		// The 1.5 s mute must leave at least 1.2 s without audio, and more than five frames must
		// follow once sound is back.
		assertTrue("gap " + gap, gap >= 1200);
		assertTrue(afterGap > 5);
	}

	@Test
	public void pushErrorsSetTheStatus() throws Exception {
		// a server that refuses
		Devices.videoEncoder();
		init("errors1");
		// Binding a free port and closing it leaves nothing listening there, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		vjrcMobile.ChangeInfo(0, 0, 0, 0, 0, 0, "rtmp://localhost:" + closed.getLocalPort() + "/live/errors1");
		int started = vjrcMobile.startPlugFlow();
		// Starting still succeeds; the refusal only appears later in the status, so the status is
		// polled.
		assertEquals("status " + vjrcMobile.getStatus(), 1, started);
		int[] status = { 0 };
		TestSupport.waitFor(() -> (status[0] = vjrcMobile.getStatus()) == VJEncoderStatus.RTMPCONNECTEDERROR);

		// no H.264 encoder
		ShadowMediaCodecList.reset();
		// With the codec list emptied, no H.264 encoder is found and start fails at once.
		assertEquals(-1, vjrcMobile.startPlugFlow());
		assertEquals(VJEncoderStatus.UNSUPPORT_VIDEOENCODER, vjrcMobile.getStatus());

		// no network: nothing starts
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		Thread before = thread("plugflowThread");
		assertEquals(-1, vjrcMobile.startPlugFlow());
		assertEquals(VJEncoderStatus.NETWORKERROR, vjrcMobile.getStatus());
		// With no active network, no new push thread may have been put in the field.
		assertSame(before, thread("plugflowThread"));
	}

	@Test
	public void cameraSwitchesFlashesAndChangesSize() throws Exception {
		Camera first = Camera.open(0);
		Camera.Parameters parameters = first.getParameters();
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		first.setParameters(parameters);
		first.release();
		init("camera1");
		assertTrue(vjrcMobile.getSupportFlashLight());
		vjrcMobile.openFlashMode(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());

		// Zero rates and a null address go with the new 320×240 size; the preview must be
		// restarted at that size.
		vjrcMobile.ChangeInfo(320, 240, 0, 0, 0, 0, null);
		assertEquals(320, vjrcMobile.getResolution().getWidth());
		assertEquals(240, vjrcMobile.getResolution().getHeight());
		assertEquals(320, camera().getParameters().getPreviewSize().width);
		assertTrue(shadowOf(camera()).isPreviewing());

		assertTrue(vjrcMobile.SwitchingCamera());
		// Switching must open the second camera, id 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(vjrcMobile.CameraIsOpen());
	}

	@Test
	public void startWithoutAnAddressStopsWhatItStarted() throws Exception {
		Devices.videoEncoder();
		init(null);
		assertEquals(-1, vjrcMobile.startPlugFlow());
		assertEquals(VJEncoderStatus.UNSUPPORT_RESOLUTINO, vjrcMobile.getStatus());
		for (Thread thread : threads("videoCollectionThread", "audioCollectionEncoderThread", "videoEncoderThread")) {
			TestSupport.waitFor(() -> !thread.isAlive());
		}
	}

	/** A camera that takes no parameters at all. */
	@Implements(Camera.class)
	public static class RejectingCamera extends ShadowCamera {
		/**
		 * Static, so each test that uses it must reset it first.
		 */
		static int refusals;

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			refusals++;
			throw new RuntimeException("rejected");
		}
	}

	@Test
	@Config(shadows = RejectingCamera.class)
	public void cameraThatRejectsItsParametersIsTriedOnceMore() throws Exception {
		RejectingCamera.refusals = 0;
		init("camera3");
		assertEquals(2, RejectingCamera.refusals);
		assertFalse(vjrcMobile.CameraIsOpen());
	}

	@Test
	public void releasedInstanceLeavesTheSurfaceToTheNextOne() throws Exception {
		init("camera4");
		VJRCMobile old = vjrcMobile;
		old.Release();
		// The new instance comes from getInstance on the same SurfaceView after Release; its init
		// must get the camera while the old one stays closed.
		vjrcMobile = VJRCMobile.getInstance(context, surfaceView);
		init("camera4");
		assertFalse(old.CameraIsOpen());
		assertTrue(vjrcMobile.CameraIsOpen());
	}

	@Test
	public void oneCameraCantSwitch() throws Exception {
		// Replaces the two cameras that setUp set up.
		Devices.cameras(1);
		init("camera2");
		assertFalse(vjrcMobile.SwitchingCamera());
		assertEquals(VJEncoderStatus.ONLYONECAMERA, vjrcMobile.getStatus());
	}
}
