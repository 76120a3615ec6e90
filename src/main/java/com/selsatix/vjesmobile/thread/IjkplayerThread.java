/*
 * Background thread that keeps an ijkplayer instance playing the given stream URL on a
 * SurfaceView, starting a new player whenever none is playing and restarting it when the surface
 * holder is replaced. The constructor registers a CreateSurafaceHolder callback whose handler sets
 * holdercreate on message 1. run waits for that message, then loops every 5 s: it starts a player
 * when playing is false and rebinds when a new holder has arrived. StartIjkMediaPlayer,
 * StopIjkMediaPlayer and EndIjkMediaPlayerThread are synchronized, so the player field is created
 * and released under one lock. The progress bar is hidden on the first rendered frame and shown
 * again on stop unless a new holder is pending.
 */
package com.selsatix.vjesmobile.thread;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import com.selsatix.vjesmobile.utils.CreateSurafaceHolder;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkplayerThread extends Thread{

	private IjkMediaPlayer ijkMediaPlayer;
	private CreateSurafaceHolder surfaceCallBack;
	private SurfaceHolder surfaceHolder;
	
	private SurfaceView surfaceview;
	private Context context;
	
	private ProgressBar progressBar;
	private String rtmpurl;
	
	/**
	 * Loop control: EndIjkMediaPlayerThread clears it, and StartIjkMediaPlayer rechecks it under
	 * the lock.
	 */
	public volatile boolean flag = true;
	
	/**
	 * True from the start of StartIjkMediaPlayer until a stop releases the player; false makes the
	 * next loop pass start a new one.
	 */
	private volatile boolean playing = false;
	
	/**
	 * Set by the handler on message 1 and cleared by run once it has taken the new holder; while
	 * set, StopIjkMediaPlayer leaves the progress bar alone.
	 */
	private volatile boolean holdercreate = false;
	
	public IjkplayerThread(Context context,SurfaceView surfaceview,ProgressBar progressBar,String rtmpurl){
		
		this.context = context;
		this.surfaceview = surfaceview;
		this.progressBar = progressBar;
		this.rtmpurl = rtmpurl;
		
		// Created without a Looper argument, so it binds to the looper of the thread running this
		// constructor, which must have one; holdercreate is therefore written on that thread, not
		// on this one.
		Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					holdercreate = true;
				}
			}
			
		};
		surfaceCallBack = new CreateSurafaceHolder(handler);
		surfaceview.getHolder().addCallback(surfaceCallBack);
	}


	@Override
	public void run() {
		super.run();
		// Polls every 500 ms until the first holder message; an interrupt is only logged and the
		// wait goes on.
		while(!holdercreate){
			try {
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		surfaceHolder = surfaceCallBack.getMySurfaceHolder();
		// Cleared so that the rebind branch below reacts only to a holder message that arrives
		// after this point.
		holdercreate = false;
		while(flag){
			// Example: the stream completes, the completion listener stops the player and playing
			// becomes false, so the pass after the current 5 s sleep starts a fresh player.
			if(!playing){
				StartIjkMediaPlayer();
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else if(playing && holdercreate && surfaceCallBack.getMySurfaceHolder() != null){
				// 显示控件重新创建后，用新的SurfaceHolder重启播放器
				surfaceHolder = surfaceCallBack.getMySurfaceHolder();
				// The old player is released before the new one is created, so the new player
				// takes the new holder only after the old one has let go of the display.
				StopIjkMediaPlayer();
				StartIjkMediaPlayer();
				holdercreate = false;
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				// Playing with no new holder: nothing to do but wait for the next check.
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 打开IjkMediaPlayer
	 */
	private synchronized void StartIjkMediaPlayer(){
		// EndIjkMediaPlayerThread may have run since the loop last read flag
		if(!flag){
			return;
		}
		// Set before setup so that a failure below, which calls StopIjkMediaPlayer on the player
		// just created, turns it back to false and the loop retries.
		playing = true;
		ijkMediaPlayer = new IjkMediaPlayer();
		IMediaPlayer.OnCompletionListener mOnCompletionlistener = new IMediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(IMediaPlayer mp) {
				// Takes the same lock as the start and end methods, so it waits for any start that
				// is still in progress.
				StopIjkMediaPlayer();
			}
			
		};
		
		IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener(){

			@Override
			public void onBufferingUpdate(IMediaPlayer mp, int percent) {
				
			}	
		};
		
		IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener(){

			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				return false;
			}
			
		};
		
		IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener(){

			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				// Hides the progress bar once video is on screen; the bar comes back only through
				// StopIjkMediaPlayer.
				if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {  
					progressBar.setVisibility(View.INVISIBLE);
				}
				return false;
			}
			
		};
		
		IMediaPlayer.OnPreparedListener mOnPrepaerListener = new IMediaPlayer.OnPreparedListener(){

			@Override
			public void onPrepared(IMediaPlayer mp) {
			
			}
			
		};
		
		IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener(){

			@Override
			public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
			}
			
		};
		
		ijkMediaPlayer.setOnCompletionListener(mOnCompletionlistener);
		ijkMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
		ijkMediaPlayer.setOnErrorListener(mOnErrorListener);
		ijkMediaPlayer.setOnInfoListener(mOnInfoListener);
		ijkMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
		ijkMediaPlayer.setOnPreparedListener(mOnPrepaerListener);
		Uri uri = Uri.parse(rtmpurl);
		ijkMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		ijkMediaPlayer.setScreenOnWhilePlaying(true);
		ijkMediaPlayer.setDisplay(surfaceHolder);
		try {
			ijkMediaPlayer.setDataSource(context,uri);
			// Options are set after the data source and before prepareAsync, the call that opens
			// the stream with them.
			setIjkMediaPlayerOption();
			ijkMediaPlayer.prepareAsync();
			// start follows prepareAsync at once; the start-on-prepared option set above also
			// tells the player to begin when preparation ends.
			ijkMediaPlayer.start();
		} catch (IllegalArgumentException e) {
			// Each caught exception releases the half-built player and resets playing, so the loop
			// tries again on its next pass; Java monitors are reentrant, so this synchronized call
			// works while the lock is held.
			e.printStackTrace();
			StopIjkMediaPlayer();
		} catch (SecurityException e) {
			e.printStackTrace();
			StopIjkMediaPlayer();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			StopIjkMediaPlayer();
		} catch (IOException e) {
			e.printStackTrace();
			StopIjkMediaPlayer();
		}
	}	

	/**
	 * IjkMediaPlayer设置选项参数
	 */
	private void setIjkMediaPlayerOption(){
		// Does nothing when no player exists; it is called only from StartIjkMediaPlayer after the
		// player has been given its data source.
		if(ijkMediaPlayer != null){
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"mediacodec", 1); // 硬解
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"start-on-prepared",1);
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
					"packet-buffering", 0);
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
					"analyzeduration", "2000000");
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
					"fflags", "nobuffer"); // 不缓存，直接播放
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probsize",
					"4096"); // 侦测的尺寸
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames",
					5); // 最小帧数
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
					"max-buffer-size", 524288); // 最大缓存
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop",
					25);
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC,
					"skip_frame", 8);
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
					"overlay-format", IjkMediaPlayer.SDL_FCC_YV12);
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
					"reconnect", 1); // 自动重连功能
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout",
					30 * 1000 * 1000);
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
					"user-agent", "ijkplayer");
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC,
					"skip_loop_filter", 48);
		}
	}
	
	
	/**
	 * 关闭IjkMediaPlayer
	 */
	private synchronized void StopIjkMediaPlayer(){
		// With no player this only updates the progress bar, and playing is reset only when a
		// player was actually released.
		if(ijkMediaPlayer != null){
			ijkMediaPlayer.stop();
			ijkMediaPlayer.release();
			ijkMediaPlayer = null;
			playing = false;
		}
		// While a new holder is pending, run's rebind branch starts a player straight after this
		// stop, so the bar is left as it is.
		if(!holdercreate){
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Returns the current player, or null between a stop and the next start; a later stop releases
	 * the returned object, so callers must not hold it across a restart.
	 */
	public IjkMediaPlayer getIjkMediaPlayer(){
		if(ijkMediaPlayer != null){
			return ijkMediaPlayer;
		}else{
			return null;
		}
	}
	
	
	
	/**
	 * flag is read only at the top of the loop, so the thread can stay in a 5 s sleep before it
	 * exits. It waits for a player that the thread is starting, then releases it.
	 */
	public synchronized void EndIjkMediaPlayerThread(){
		// Cleared under the same lock as StartIjkMediaPlayer, so a start that enters after this
		// returns at its flag check and builds no new player.
		flag = false;
		if(ijkMediaPlayer != null){
			ijkMediaPlayer.stop();
			ijkMediaPlayer.release();
			ijkMediaPlayer = null;
			playing = false;
		}
	}
	
}
