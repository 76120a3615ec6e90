package com.selsatix.vjesmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: the application and the launcher activity that the manifest names,
 * with a picture of the login screen saved as target/login-screen.png. The README's start command
 * runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@SuppressWarnings("unchecked")
	private Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.selsatix.vjesmobile");
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsLoginAndBringsBackTheLastRun() throws Exception {
		Activity first = launch();
		assertTrue(first.getApplication() instanceof MyApplication);
		assertTrue(first instanceof LoginActivity);

		View screen = first.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File picture = new File("target/login-screen.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(picture.length() > 0);

		// A wrong login still stores the address, and with "remember" the name and password.
		((CheckBox) first.findViewById(R.id.checkbox_login_record)).setChecked(true);
		TestSupport.logIn(first, "localhost:" + TestSupport.server().httpPort(), "student", "wrong");
		TestSupport.waitFor(() -> first.findViewById(R.id.button_login_login).isEnabled());

		Activity next = launch();
		assertEquals("localhost:" + TestSupport.server().httpPort(), text(next, R.id.edittext_login_address));
		assertEquals("student", text(next, R.id.edittext_login_username));
		assertEquals("wrong", text(next, R.id.edittext_login_passwd));
	}
}
