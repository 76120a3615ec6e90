/*
 * ScrollView that lets an optional GestureDetector observe every touch event dispatched to it,
 * while scrolling and dispatch to children continue as usual.
 */
package com.selsatix.vjesmobile.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView{

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Passing null turns the extra gesture handling off.
	 */
	public void setGestureDetector(GestureDetector gesture){
		gestureDetectot = gesture;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// dispatchTouchEvent has already handed ev to the gesture detector
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's return value is ignored, so a recognized gesture never consumes the event
		// and the normal dispatch result is returned.
		if(gestureDetectot != null){
			gestureDetectot.onTouchEvent(ev);
			return super.dispatchTouchEvent(ev);
		}else{
			return super.dispatchTouchEvent(ev);
		}
	}
	
	private GestureDetector gestureDetectot;
	
}
