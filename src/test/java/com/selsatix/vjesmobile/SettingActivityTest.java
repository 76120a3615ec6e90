/*
 * Robolectric tests of the two-page settings screen. Page two shows what SETINFOTWO holds and each
 * page otherwise shows defaults. Presets and reset rewrite the boxes, confirm stores page one and
 * returns both pages, and cancel and back return no settings.
 */
package com.selsatix.vjesmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.selsatix.vjesmobile.entity.SettingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * The screen asks for a new layout after each layout, as it keeps a view above the keyboard,
	 * so frames run only as the clock moves, as on a phone.
	 */
	private SettingActivity open() {
		ShadowChoreographer.setPaused(true);
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Fifty milliseconds of clock lets the pages lay out without running the layout requests
		// forever.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return activity;
	}

	private static View page(SettingActivity activity, int index) {
		// Fragment 0 is page one and 1 is page two, in the order the fragment manager lists them.
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		return fragments.get(index).getView();
	}

	private static String box(View page, int id) {
		return ((EditText) page.findViewById(id)).getText().toString();
	}

	private static String boxes(View page) {
		// Formatted as width x height, then frame interval, bitrate and frame rate, as in 640x480
		// 50 600 25.
		return box(page, R.id.edittext_width) + "x" + box(page, R.id.edittext_height) + " " + box(page, R.id.edittext_zhenjiange)
				+ " " + box(page, R.id.edittext_rate) + " " + box(page, R.id.edittext_framerate);
	}

	@Test
	public void pagesShowStoredValuesOrDefaultsAndPresetsFillTheBoxes() {
		// Only page two's store is filled; its sample rate of 22050 has no box in boxes() and goes
		// unchecked.
		RuntimeEnvironment.getApplication().getSharedPreferences("SETINFOTWO", 0).edit()
				.putInt("WIDTH_KEY", 640).putInt("HEIGHT_KEY", 480).putInt("FRAMEINTERVAL_KEY", 50)
				.putInt("BITRATE_KEY", 600).putInt("FRAMERATE_KEY", 25).putInt("SAMPLERATE_KEY", 22050).commit();
		SettingActivity activity = open();
		View one = page(activity, 0);
		View two = page(activity, 1);
		// Page one has nothing stored and shows its defaults, while page two shows the stored
		// values.
		assertEquals("1280x720 25 2000 25", boxes(one));
		assertEquals("640x480 50 600 25", boxes(two));

		one.findViewById(R.id.radiobutton_video_SD).performClick();
		// Each preset changes size and bitrate only: SD 320x240 at 300, HD 640x480 at 600, 1080P
		// at 4000, SUPERHD 1280x720 at 2000; interval and frame rate stay 25.
		assertEquals("320x240 25 300 25", boxes(one));
		one.findViewById(R.id.radiobutton_video_HD).performClick();
		assertEquals("640x480 25 600 25", boxes(one));
		one.findViewById(R.id.radiobutton_video_1080P).performClick();
		assertEquals("1920x1080 25 4000 25", boxes(one));
		one.findViewById(R.id.radiobutton_video_SUPERHD).performClick();
		assertEquals("1280x720 25 2000 25", boxes(one));

		// reset restores the defaults of the page shown only
		((EditText) one.findViewById(R.id.edittext_width)).setText("999");
		((EditText) two.findViewById(R.id.edittext_width)).setText("888");
		activity.findViewById(R.id.textview_reset).performClick();
		// Page one is the page shown at first, so only its boxes return to the defaults and page
		// two keeps 888.
		assertEquals("1280x720 25 2000 25", boxes(one));
		assertEquals("888", box(two, R.id.edittext_width));
	}

	@Test
	public void confirmStoresBothPagesAndReturnsThem() {
		SettingActivity activity = open();
		View one = page(activity, 0);
		((EditText) one.findViewById(R.id.edittext_width)).setText("640");
		((EditText) one.findViewById(R.id.edittext_height)).setText("480");
		one.findViewById(R.id.radiobutton_audio_48Hz).performClick();
		// Confirm reads the boxes as typed: 640x480 with 48000 Hz.
		activity.findViewById(R.id.textview_define).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		SettingInfo first = (SettingInfo) result.getSerializableExtra("SetInfoOne");
		SettingInfo second = (SettingInfo) result.getSerializableExtra("SetInfoTwo");
		assertEquals(640, first.getWidth());
		assertEquals(48000, first.getSampleRateInHz());
		// Page two was left untouched, so it returns its default width of 1280.
		assertEquals(1280, second.getWidth());
		// Only page one's values are checked in storage.
		SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("SETINFOONE", 0);
		assertEquals(480, stored.getInt("HEIGHT_KEY", 0));
		assertEquals(48000, stored.getInt("SAMPLERATE_KEY", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelAndBackReturnNone() {
		SettingActivity cancelled = open();
		cancelled.findViewById(R.id.textview_cancle).performClick();
		assertTrue(cancelled.isFinishing());
		// The result intent must exist even on cancel, as hasExtra is called on it; it only lacks
		// the settings.
		assertFalse(shadowOf(cancelled).getResultIntent().hasExtra("SetInfoOne"));

		SettingActivity back = open();
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());
		assertFalse(shadowOf(back).getResultIntent().hasExtra("SetInfoTwo"));
	}
}
