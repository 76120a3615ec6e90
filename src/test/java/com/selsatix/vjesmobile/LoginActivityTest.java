/*
 * Robolectric tests of the login screen against the local TestSupport server. A good account opens
 * the main screen with its LoginInfo, each kind of bad input or unreachable server shows its own
 * message, and two back presses quit. Each GroupJoinThread posts one status per join attempt.
 * info() reads the message at once, while result() first waits for the login button to be enabled
 * again, which marks a finished request.
 */
package com.selsatix.vjesmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.vjrcmobile.jni.LibChatNative;
import com.selsatix.vjesmobile.entity.LoginInfo;
import com.selsatix.vjesmobile.entity.RTMPStatus;
import com.selsatix.vjesmobile.thread.GroupJoinThread;
import com.selsatix.vjesmobile.utils.BuildRTMPBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@After
	public void tearDown() {
		// LibChatNative is closed even when a test fails, as @After always runs.
		LibChatNative.close();
	}

	private LoginActivity login(String address, String name, String password) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.logIn(activity, address, name, password);
		return activity;
	}

	private static String info(LoginActivity activity) {
		return ((TextView) activity.findViewById(R.id.textview_login_logininfo)).getText().toString();
	}

	/** The message shown once the login button is back. */
	private static String result(LoginActivity activity) throws Exception {
		TestSupport.waitFor(() -> activity.findViewById(R.id.button_login_login).isEnabled());
		return info(activity);
	}

	@Test
	public void rightAccountJoinsTheGroupAndOpensMain() throws Exception {
		LoginActivity activity = login("localhost:" + TestSupport.server().httpPort(), "student", "123456");
		TestSupport.waitFor(() -> info(activity).equals(activity.getString(R.string.login_login_success)));
		Intent main = TestSupport.startedMain(activity);
		LoginInfo loginInfo = (LoginInfo) main.getSerializableExtra("LoginInfo");
		assertEquals("42_1001", loginInfo.getPeer_id());
		assertEquals("7", loginInfo.getOperatorID());
		// The default of true makes the check fail when the extra is missing, not only when it is
		// true.
		assertFalse(main.getBooleanExtra("Authorize", true));
	}

	@Test
	public void wrongInputShowsItsMessage() throws Exception {
		String server = "localhost:" + TestSupport.server().httpPort();
		LoginActivity noName = login(server, "", "123456");
		// Checked without waiting for the login button, unlike the cases below that reach the
		// network.
		assertEquals(noName.getString(R.string.login_nameorpass_isnull), info(noName));
		LoginActivity noAddress = login("", "student", "123456");
		assertEquals(noAddress.getString(R.string.login_address_isnull), info(noAddress));

		LoginActivity wrong = login(server, "student", "654321");
		// A rejected password shows this literal text rather than a string resource.
		assertEquals("Wrong user name or password", result(wrong));

		// Binding port 0 takes a free port; closing it leaves a port that nothing listens on, so
		// the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		LoginActivity noServer = login("localhost:" + closed.getLocalPort(), "student", "123456");
		assertEquals(noServer.getString(R.string.login_network_url_error), result(noServer));

		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ConnectivityManager manager = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The test relies on this being the manager the next activity sees, so its
		// ConnectionNetwork.isConnect finds no active network and returns false.
		shadowOf(manager).setActiveNetworkInfo(null);
		LoginActivity noNetwork = login(server, "student", "123456");
		assertEquals(noNetwork.getString(R.string.login_network_error), info(noNetwork));
	}

	@Test
	public void backTwiceClosesTheApp() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press alone does not finish the screen.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void groupJoinPostsItsOutcome() throws Exception {
		List<Integer> posted = new ArrayList<Integer>();
		// Collects each posted what code on the main looper, in arrival order.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(msg.what);
			}
		};
		String address = "localhost:" + TestSupport.server().rtmpPort();
		// Peer 99_1001 in group 99 is expected to post REQUESTERROR_NOTGROUP.
		new GroupJoinThread(new LoginInfo(address, "99_1001", "99", "7", "7", "1001", null), handler).start();
		// Each join is awaited before the next one starts, so the list order matches the order of
		// the cases; a null peer id then gives VALUEISNULL.
		TestSupport.waitFor(() -> posted.size() == 1);
		new GroupJoinThread(new LoginInfo(address, null, "42", "7", "7", "1001", null), handler).start();
		TestSupport.waitFor(() -> posted.size() == 2);
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		new GroupJoinThread(new LoginInfo("localhost:" + closed.getLocalPort(), "42_1001", "42", "7", "7", "1001", null), handler).start();
		TestSupport.waitFor(() -> posted.size() == 3);
		new GroupJoinThread(TestSupport.studentInfo(), handler).start();
		TestSupport.waitFor(() -> posted.size() == 4);
		assertEquals(List.of(RTMPStatus.REQUESTERROR_NOTGROUP, RTMPStatus.VALUEISNULL, RTMPStatus.CONNECTERROR,
				RTMPStatus.REQUESTSUCCESS), posted);
	}

	@Test
	public void bodiesWithoutAMessageAreStillCommands() {
		BuildRTMPBody body = new BuildRTMPBody();
		// A null message or null arguments still yield a body of type 20.
		assertEquals(20, body.buildBodyDataForMessagePacketwithCommand("NetStreamTestConnect", null).getType());
		assertEquals(20, body.buildBodyDataForConnectPacketWithURL("rtmp://localhost/group", null, null).getType());
	}
}
