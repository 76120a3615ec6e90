/*
 * Robolectric tests of the main screen as a user reaches it. setUp registers two cameras and both
 * encoders, logs in as student against the TestSupport server and builds MainActivity from the
 * intent the login screen started. Tests read private push state by reflection and play the
 * teacher through TeacherClient on the server's RTMP port. assertEnds checks how a session ends by
 * handing the result back to the login screen.
 */
package com.selsatix.vjesmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selsatix.vjesmobile.entity.RTMPStatus;
import com.selsatix.vjesmobile.entity.SettingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The main screen, started from the login screen as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Reassigned by every start(), so after a second start assertEnds and tearDown work on the
	 * newest login and main screens.
	 */
	private LoginActivity login;
	private Intent mainIntent;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Camera 0 faces back and camera 1 front, and the encoders turn any input into H.264 and
		// AAC bytes; all are registered before MainActivity opens them.
		Devices.cameras(2);
		Devices.videoEncoder();
		Devices.audioEncoder();
		start();
	}

	@After
	public void tearDown() {
		// Tests that end the session leave main finishing; only a still-running screen is taken
		// through pause, stop and destroy.
		if (!main.isFinishing()) {
			controller.pause().stop().destroy();
		}
	}

	/** Logs in as "student" and opens the main screen the login screen asks for. */
	private void start() throws Exception {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.logIn(login, "localhost:" + TestSupport.server().httpPort(), "student", "123456");
		TestSupport.waitFor(() -> text(login, R.id.textview_login_logininfo).equals(login.getString(R.string.login_login_success)));
		mainIntent = TestSupport.startedMain(login);
		// Built from the intent the login screen started, as the system would.
		controller = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
		main = controller.get();
		FrameLayout frame = main.findViewById(R.id.framelayoyt_mainsurfaceview);
		// The preview SurfaceView is the first child of the frame.
		created((SurfaceView) frame.getChildAt(0));
	}

	private static void created(SurfaceView view) {
		// Calls surfaceCreated on every callback the activity registered on the view's fake
		// holder, since the test drives surface creation itself.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void waitForText(int id, int string) throws Exception {
		TestSupport.waitFor(() -> text(main, id).equals(main.getString(string)));
	}

	private VJRCMobile push() {
		// Reads MainActivity's private vjrcMobile field by name, so renaming that field breaks
		// these tests.
		return ReflectionHelpers.getField(main, "vjrcMobile");
	}

	/** The main screen ends with this MainResult, and the login screen shows this message. */
	private void assertEnds(int mainResult, int loginMessage) {
		assertTrue(main.isFinishing());
		Intent result = shadowOf(main).getResultIntent();
		// 0 is the default, so a missing MainResult extra fails the check.
		assertEquals(mainResult, result.getIntExtra("MainResult", 0));
		// Hands the result back to the login screen with RESULT_OK, as the system would, so its
		// message can be checked.
		shadowOf(login).receiveResult(mainIntent, Activity.RESULT_OK, result);
		assertEquals(login.getString(loginMessage), text(login, R.id.textview_login_logininfo));
	}

	@Test
	public void mainScreenPushesTheCameraAndPlaysTheTeacher() throws Exception {
		waitForText(R.id.textview_connection, R.string.main_connection);
		assertTrue(push().CameraIsOpen());
		// Waits until the server's file for stream 42_1001 is longer than 13 bytes.
		TestSupport.waitFor(() -> TestSupport.streams.resolve("42_1001.flv").toFile().length() > 13);

		View progress = main.findViewById(R.id.progressbar_teachertips);
		created((SurfaceView) main.findViewById(R.id.surfaceview_min));
		// The progress bar hides once surfaceview_min has its surface and the teacher stream
		// plays.
		TestSupport.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void controlsAndSettingsActOnThePush() throws Exception {
		waitForText(R.id.textview_connection, R.string.main_connection);
		main.findViewById(R.id.button_switching).performClick();
		// Camera 1 is the front camera that Devices.cameras registered, and the flash box is
		// disabled for it.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertFalse(main.findViewById(R.id.checkbox_flash).isEnabled());

		main.findViewById(R.id.checkbox_mute).performClick();
		assertTrue(((CheckBox) main.findViewById(R.id.checkbox_mute)).isChecked());
		Object audio = ReflectionHelpers.getField(push(), "audioCollectionEncoderThread");
		// The mute flag is read from the audio encoder thread by field name.
		assertTrue((Boolean) ReflectionHelpers.getField(audio, "mute"));

		main.findViewById(R.id.button_setting).performClick();
		Intent setting = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
		SettingInfo info = new SettingInfo();
		info.setWidth(320);
		info.setHeight(240);
		// New settings come back under SetInfoOne; the push then uses 320 wide and the camera
		// preview 240 high.
		shadowOf(main).receiveResult(setting, Activity.RESULT_OK, new Intent().putExtra("SetInfoOne", info));
		assertEquals(320, push().getResolution().getWidth());
		assertEquals(240, ((Camera) ReflectionHelpers.getField(push(), "camera"))
				.getParameters().getPreviewSize().height);
		// Applying them drops the connection and shows main_network, and the connection returns
		// only after the looper clock is advanced two seconds.
		waitForText(R.id.textview_connection, R.string.main_noconnection);
		assertEquals(main.getString(R.string.main_network), text(main, R.id.textview_server));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitForText(R.id.textview_connection, R.string.main_connection);
	}

	@Test
	public void requestToSpeakReachesTheTeacher() throws Exception {
		// The teacher joins group 42 as 42_7; each box click sends a CRLF-separated command
		// carrying operator 7 and user 1001.
		try (TeacherClient teacher = new TeacherClient(TestSupport.server().rtmpPort(), "42", "42_7")) {
			main.findViewById(R.id.checkbox_requestspeak).performClick();
			assertEquals("RequestConnect\r\n7\r\n1001", teacher.next());
			main.findViewById(R.id.checkbox_requestspeak).performClick();
			assertEquals("CancelConnect\r\n7\r\n1001", teacher.next());
		}
		// With the teacher gone, a request shows main_teacher_out and the box is unchecked again.
		CheckBox request = main.findViewById(R.id.checkbox_requestspeak);
		request.performClick();
		TestSupport.waitFor(() -> main.getString(R.string.main_teacher_out).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(request.isChecked());
	}

	@Test
	public void teacherMessagesSwitchThePushAndEndTheSession() throws Exception {
		// Second-page settings of 320x240 are stored first, so AgreeConnect switches the push to
		// them.
		RuntimeEnvironment.getApplication().getSharedPreferences("SETINFOTWO", 0).edit()
				.putInt("WIDTH_KEY", 320).putInt("HEIGHT_KEY", 240).commit();
		try (TeacherClient teacher = new TeacherClient(TestSupport.server().rtmpPort(), "42", "42_7")) {
			teacher.send("42_1001", "AgreeConnect\r\n7\r\n1001");
			TestSupport.waitFor(() -> push().getResolution().getWidth() == 320);
			assertEquals(main.getString(R.string.main_interactive_title),
					((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_dialoglayout_title)).getText().toString());
			main.findViewById(R.id.checkbox_requestspeak).performClick();
			// Consumes the command this click sends.
			teacher.next();
			teacher.send("42_1001", "EndConnect\r\n7\r\n1001");
			// EndConnect returns the push to 640 wide.
			TestSupport.waitFor(() -> push().getResolution().getWidth() == 640);
			assertEquals(main.getString(R.string.main_interactive_end), ShadowToast.getTextOfLatestToast());
			assertFalse(((CheckBox) main.findViewById(R.id.checkbox_requestspeak)).isChecked());

			teacher.send("42_1001", "KickOut\r\n7\r\n1001");
			TestSupport.waitFor(() -> main.isFinishing());
			assertEnds(RTMPStatus.KICKOUT, R.string.login_line_kickout);

			// The session ended, so a fresh login and main screen are made for the EndSession
			// case.
			start();
			teacher.send("42_1001", "EndSession\r\n7\r\n1001");
			TestSupport.waitFor(() -> main.isFinishing());
			assertEnds(RTMPStatus.ENDSESSION, R.string.login_line_endsession);
		}
	}

	@Test
	public void heartbeatReconnectsAndSendsThePendingRequestAgain() throws Exception {
		try (TeacherClient teacher = new TeacherClient(TestSupport.server().rtmpPort(), "42", "42_7")) {
			main.findViewById(R.id.checkbox_requestspeak).performClick();
			assertEquals("RequestConnect\r\n7\r\n1001", teacher.next());
			// Dropping the student's connection on the server makes the screen rejoin the group
			// and then send the unanswered RequestConnect again.
			TestSupport.server().drop("42_1001");
			waitForText(R.id.textview_server, R.string.main_group_join);
			waitForText(R.id.textview_server, R.string.main_network);
			assertEquals("RequestConnect\r\n7\r\n1001", teacher.next());
		}
	}

	@Test
	public void quitAndTrialEndBringBackTheLogin() throws Exception {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.main_quit_tips),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_dialoglayout_title)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialoglayout_PositiveButton).performClick();
		assertEnds(RTMPStatus.QUITLOGIN, R.string.login_quit_login);
		// Quitting closes the camera.
		assertFalse(push().CameraIsOpen());

		// logging in again works; unlicensed, the session ends after the trial
		start();
		// Advancing the clock ten minutes ends the unlicensed trial with NOTAUTHORIZE, and the
		// login screen then starts AuthorizeActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEnds(RTMPStatus.NOTAUTHORIZE, R.string.login_quit_login);
		assertEquals(AuthorizeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
