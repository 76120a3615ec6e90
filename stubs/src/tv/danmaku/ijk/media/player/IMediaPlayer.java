/*
 * Stand-in for the media player's interface, which no registry serves: the listeners and the
 * constant IjkplayerThread uses.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

	int MEDIA_INFO_VIDEO_RENDERING_START = 3;

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	interface OnBufferingUpdateListener {
		void onBufferingUpdate(IMediaPlayer mp, int percent);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den);
	}
}
