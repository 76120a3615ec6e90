package com.selsatix.vjesmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.selsatix.vjesmobile.entity.LoginInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import courseserver.CourseServer;

/**
 * The course server stand-in, started once for all tests, and waiting on the main looper.
 */
public class TestSupport {

	public static CourseServer server;
	public static Path streams;

	public static synchronized CourseServer server() throws Exception {
		if (server == null) {
			streams = Files.createTempDirectory("streams");
			server = new CourseServer(Paths.get("stubs/server/accounts.txt"), streams);
			server.start(0, 0);
		}
		return server;
	}

	/**
	 * Runs the main looper, its clock going with the real one, until the condition holds, for at
	 * most twenty seconds.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Types the address, name and password into the login screen and presses log in. */
	public static void logIn(Activity login, String address, String name, String password) {
		((EditText) login.findViewById(R.id.edittext_login_address)).setText(address);
		((EditText) login.findViewById(R.id.edittext_login_username)).setText(name);
		((EditText) login.findViewById(R.id.edittext_login_passwd)).setText(password);
		login.findViewById(R.id.button_login_login).performClick();
	}

	/** The intent that opened the main screen, past the others the login screen started. */
	public static Intent startedMain(Activity login) {
		Intent intent = shadowOf(login).getNextStartedActivity();
		while (!intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
			intent = shadowOf(login).getNextStartedActivity();
		}
		return intent;
	}

	/** What LoginActivity makes of the stand-in's answer for the account "student". */
	public static LoginInfo studentInfo() throws Exception {
		return new LoginInfo("localhost:" + server().rtmpPort(), "42_1001", "42", "7", "7", "1001", null);
	}
}
