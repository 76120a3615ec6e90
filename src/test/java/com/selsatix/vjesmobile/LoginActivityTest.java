package com.selsatix.vjesmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatix.vjesmobile.entity.LoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private LoginActivity login(String name, String password) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.edittext_login_address)).setText("localhost:" + TestSupport.server().httpPort());
		((EditText) activity.findViewById(R.id.edittext_login_username)).setText(name);
		((EditText) activity.findViewById(R.id.edittext_login_passwd)).setText(password);
		activity.findViewById(R.id.button_login_login).performClick();
		return activity;
	}

	@Test
	public void rightAccountJoinsTheGroupAndOpensMain() throws Exception {
		LoginActivity activity = login("student", "123456");
		TextView info = activity.findViewById(R.id.textview_login_logininfo);
		TestSupport.waitFor(() -> info.getText().toString().equals(activity.getString(R.string.login_login_success)));
		Intent main = shadowOf(activity).getNextStartedActivity();
		while (!main.getComponent().getClassName().equals(MainActivity.class.getName())) {
			main = shadowOf(activity).getNextStartedActivity();
		}
		LoginInfo loginInfo = (LoginInfo) main.getSerializableExtra("LoginInfo");
		assertEquals("42_1001", loginInfo.getPeer_id());
		assertEquals("7", loginInfo.getOperatorID());
	}
}
