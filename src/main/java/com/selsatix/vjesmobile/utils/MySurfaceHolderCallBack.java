/*
 * Tracks the surface lifecycle: the holder from create and change callbacks is kept and cleared on
 * destroy, and creation is announced to the handler as a message with what set to 1.
 */
package com.selsatix.vjesmobile.utils;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

public class MySurfaceHolderCallBack implements SurfaceHolder.Callback {	
	public MySurfaceHolderCallBack(Handler handler) 
	{
		 this.handler = handler;
	}
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set first so the queued message finds the holder already in place.
        surfaceHolder = holder;
        Message msg = handler.obtainMessage();
        msg.what = 1;
        handler.sendMessage(msg);

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }


    /**
     * Null whenever no surface currently exists.
     */
    public SurfaceHolder getMySurfaceHolder() {
        if (surfaceHolder == null) {
            return null;
        } else {
            return surfaceHolder;
        }
    }
    private SurfaceHolder surfaceHolder;
    private Handler handler;
}
