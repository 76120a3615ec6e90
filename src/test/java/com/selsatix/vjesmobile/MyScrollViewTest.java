/*
 * Checks that MyScrollView passes a touch to its gesture detector exactly once, by counting onDown
 * calls for a single ACTION_DOWN.
 */
package com.selsatix.vjesmobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.selsatix.vjesmobile.utils.MyScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyScrollViewTest {

	@Test
	public void eachTouchReachesTheGestureDetectorOnce() {
		Context context = RuntimeEnvironment.getApplication();
		int[] downs = { 0 };
		MyScrollView view = new MyScrollView(context);
		view.setGestureDetector(new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				downs[0]++;
				return true;
			}
		}));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A count of 2 would mean the view fed the same event to the detector twice.
		assertEquals(1, downs[0]);
	}
}
