/*
 * Robolectric tests of the licence screen against a fixed Wi-Fi MAC address. They check that an
 * unlicensed login is sent to this screen, then its device code and its copy, paste, failing
 * authorize and later buttons.
 */
package com.selsatix.vjesmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatix.vjesmobile.utils.DES;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeActivityTest {

	@Before
	public void setUp() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The expected device code below is the first 16 hex characters of the MD5 of this MAC,
		// upper-cased with its colons removed.
		shadowOf(info).setMacAddress("00:11:22:aa:bb:cc");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/**
	 * Reads a text view from the most recently shown dialog, so call it only after the click that
	 * opens the dialog being checked.
	 */
	private static String text(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void unlicensedLoginOpensTheAuthorizeScreen() {
		// Nothing is stored under the licence key here, so setting up the login screen alone
		// starts AuthorizeActivity.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(AuthorizeActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deviceCodeCopyPasteAuthorizeAndLater() {
		AuthorizeActivity activity = Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
		EditText code = activity.findViewById(R.id.edittext_encoding);
		assertEquals(DES.getmd5("001122AABBCC").substring(0, 16), code.getText().toString());
		assertEquals(16, code.getText().length());

		activity.findViewById(R.id.button_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts the shown code on the clipboard and opens a dialog titled
		// authorize_copy_title.
		assertEquals(code.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.authorize_copy_title), text(R.id.textview_dialoglayout_title));

		// The spaces around the clip check that pasting trims the text.
		clipboard.setPrimaryClip(ClipData.newPlainText("code", " pasted "));
		activity.findViewById(R.id.button_stick).performClick();
		assertEquals("pasted", ((EditText) activity.findViewById(R.id.edittext_authorize)).getText().toString());

		// a wrong code, then an empty one, fails
		activity.findViewById(R.id.button_authorize).performClick();
		// Kept so the empty-code attempt can be shown to open a second dialog rather than reuse
		// this one.
		Dialog wrong = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.authorize_fail_title), text(R.id.textview_dialoglayout_title));
		((EditText) activity.findViewById(R.id.edittext_authorize)).setText("");
		activity.findViewById(R.id.button_authorize).performClick();
		assertTrue(ShadowDialog.getLatestDialog() != wrong);
		assertEquals(activity.getString(R.string.authorize_fail_msg), text(R.id.textview_dialoglayout_message));
		assertFalse(activity.isFinishing());
		// Neither failed attempt stores a key under AUTHORIZE/KEY.
		assertEquals(null, activity.getSharedPreferences("AUTHORIZE", 0).getString("KEY", null));

		activity.findViewById(R.id.button_later).performClick();
		// Later closes the screen without a key.
		assertTrue(activity.isFinishing());
	}
}
