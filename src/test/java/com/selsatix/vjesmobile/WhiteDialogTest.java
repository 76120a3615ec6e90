/*
 * Checks which texts and buttons WhiteDialog's ShowDialog shows on a plain activity, and when a
 * click closes the dialog.
 */
package com.selsatix.vjesmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatix.vjesmobile.utils.WhiteDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WhiteDialogTest {

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static boolean shown(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void showsTitleMessageAndOneTwoOrThreeButtons() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WhiteDialog whiteDialog = new WhiteDialog(activity);
		boolean[] clicked = { false };

		// The arguments run title, message, then text and listener for the negative, neutral and
		// positive buttons, as the asserts below show.
		whiteDialog.ShowDialog("Title", "Message", "Close", null, null, null, null, null, 600);
		Dialog one = ShadowDialog.getLatestDialog();
		assertEquals("Title", text(one, R.id.textview_dialoglayout_title));
		assertEquals("Message", text(one, R.id.textview_dialoglayout_message));
		assertEquals("Close", text(one, R.id.button_dialoglayout_NegativeButton));
		assertFalse(shown(one, R.id.button_dialoglayout_PositiveButton));
		// a button without a listener closes the dialog
		one.findViewById(R.id.button_dialoglayout_NegativeButton).performClick();
		assertFalse(whiteDialog.dialogIsShowing());

		// A button with a listener runs it and leaves the dialog open.
		whiteDialog.ShowDialog("Quit?", null, "No", null, null, null, "Yes", v -> clicked[0] = true, 600);
		Dialog two = ShadowDialog.getLatestDialog();
		assertTrue(shown(two, R.id.button_dialoglayout_PositiveButton));
		assertFalse(shown(two, R.id.button_dialoglayout_NeutralButton));
		two.findViewById(R.id.button_dialoglayout_PositiveButton).performClick();
		assertTrue(clicked[0]);
		assertTrue(whiteDialog.dialogIsShowing());

		// Each call replaces the dialog shown before it. Without a title, the message goes into
		// the title view and the message view is hidden.
		whiteDialog.ShowDialog(null, "Only a message", "A", null, "B", null, "C", null, 600);
		Dialog three = ShadowDialog.getLatestDialog();
		assertFalse(two.isShowing());
		assertEquals("Only a message", text(three, R.id.textview_dialoglayout_title));
		assertFalse(shown(three, R.id.textview_dialoglayout_message));
		assertEquals("B", ((Button) three.findViewById(R.id.button_dialoglayout_NeutralButton)).getText().toString());
		assertTrue(shown(three, R.id.button_dialoglayout_NeutralButton));
		three.findViewById(R.id.button_dialoglayout_NeutralButton).performClick();
		// A neutral button without a listener closes the dialog, as the negative one did.
		assertFalse(whiteDialog.dialogIsShowing());
	}
}
