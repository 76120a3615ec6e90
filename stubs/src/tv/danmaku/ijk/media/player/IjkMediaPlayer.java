/*
 * Stand-in for the media player, which no registry serves. It decodes nothing: it keeps what it
 * is given and calls its listeners on the main thread as a player would: prepared once
 * prepareAsync is called, then buffering and rendering start once started on a display.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes nothing: prepareAsync and start only post listener calls to the main thread, and start
 * acts only after the prepared call has run.
 */
public class IjkMediaPlayer implements IMediaPlayer {

	public static final int OPT_CATEGORY_FORMAT = 1;
	public static final int OPT_CATEGORY_CODEC = 2;
	public static final int OPT_CATEGORY_PLAYER = 4;
	public static final int SDL_FCC_YV12 = 0x32315659;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<String, Object> options = new HashMap<String, Object>();
	private OnCompletionListener onCompletion;
	private OnBufferingUpdateListener onBufferingUpdate;
	private OnErrorListener onError;
	private OnInfoListener onInfo;
	private OnPreparedListener onPrepared;
	private OnVideoSizeChangedListener onVideoSizeChanged;
	private Uri uri;
	private SurfaceHolder display;
	private boolean prepared;
	private boolean released;

	public void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { onBufferingUpdate = l; }
	public void setOnErrorListener(OnErrorListener l) { onError = l; }
	public void setOnInfoListener(OnInfoListener l) { onInfo = l; }
	public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSizeChanged = l; }

	public void setAudioStreamType(int streamType) {
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
	}

	public void setDisplay(SurfaceHolder holder) {
		display = holder;
	}

	public void setDataSource(Context context, Uri uri) throws IOException {
		if (uri == null || uri.getScheme() == null) {
			throw new IOException("no source");
		}
		this.uri = uri;
	}

	public void setOption(int category, String name, long value) {
		options.put(category + ":" + name, value);
	}

	public void setOption(int category, String name, String value) {
		options.put(category + ":" + name, value);
	}

	public void prepareAsync() {
		if (uri == null) {
			throw new IllegalStateException("no data source");
		}
		main.post(new Runnable() {
			public void run() {
				if (released) return;
				prepared = true;
				if (onPrepared != null) onPrepared.onPrepared(IjkMediaPlayer.this);
			}
		});
	}

	public void start() {
		// Reports full buffering at once, and rendering start only when a display is set; the real
		// player reports these as it decodes.
		main.post(new Runnable() {
			public void run() {
				if (released || !prepared) return;
				if (onBufferingUpdate != null) onBufferingUpdate.onBufferingUpdate(IjkMediaPlayer.this, 100);
				if (onInfo != null && display != null) {
					onInfo.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
				}
			}
		});
	}

	public void stop() {
		prepared = false;
	}

	public void release() {
		released = true;
	}
}
