/*
 * Sets up a mono 16-bit AudioRecord and an AAC-LC MediaCodec at 64 kbps, tells RTMPSendPacket the
 * rate and channels, and sets the shared StartTime if it is still unset. Each loop reads up to
 * 2048 bytes and queues them with a time relative to that start. It then drains each ready output,
 * sending all but codec config, and sleeps to hold reading to real time. Any exception ends the
 * loop with AUDIOENCODERFAIL.
 */
package com.selsatix.vjesmobile.thread;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.selsatix.vjesmobile.entity.RTMPStatus;
import com.selsatix.vjesmobile.entity.StartTime;
import com.selsatix.vjesmobile.utils.RTMPSendPacket;

import java.nio.ByteBuffer;

/**
 * 音频数据收集并编码线程: records the microphone and encodes AAC, handing each frame to
 * RTMPSendPacket.WriteAudio with its time in ms from the shared start. isRecord = false ends it.
 */
public class AudioCollectionEncoderThread extends Thread{

	private static final String MIME = "audio/mp4a-latm";
	private static final int CHANNELS = 1;

	/**
	 * Set from another thread and checked once per loop, so stopping can lag by one read plus the
	 * pacing sleep.
	 */
	public volatile boolean isRecord = true;

	private Handler handler;
	private RTMPSendPacket rtmpSendPacket;
	private StartTime time;
	private int sampleRateInHz;
	/**
	 * Volatile, so the loop sees a change made on another thread.
	 */
	private volatile boolean mute = false;

	public AudioCollectionEncoderThread(Handler handler, RTMPSendPacket rtmpSendPacket, StartTime time, int sampleRateInHz){
		this.handler = handler;
		this.rtmpSendPacket = rtmpSendPacket;
		this.time = time;
		this.sampleRateInHz = sampleRateInHz;
	}

	/**
	 * While muted nothing is recorded.
	 */
	public void setAudioMute(boolean mute){
		this.mute = mute;
	}

	@Override
	public void run() {
		super.run();
		AudioRecord audioRecord = null;
		MediaCodec mediaCodec = null;
		try {
			// At least 4096 bytes even when the device minimum is smaller; the same value is the
			// codec's max input size, above the 2048-byte reads.
			int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(sampleRateInHz,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRateInHz, CHANNELS);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
			mediaCodec = MediaCodec.createEncoderByType(MIME);
			mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mediaCodec.start();
			rtmpSendPacket.setAudioEncoderInfo(sampleRateInHz, CHANNELS);
			// Zero means unset; a base already set is kept, so every timestamp counts from the
			// same start.
			if(time.getStartTimes() == 0){
				time.setStartTimes(System.nanoTime()/1000000);
			}
			byte[] pcm = new byte[2048];
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean recording = false;
			long samples = 0;
			long begin = 0;
			while(isRecord){
				// Muting stops the recorder rather than sending silence, so no audio frames go out
				// while muted; the flag is checked every 20 ms.
				if(mute){
					if(recording){
						audioRecord.stop();
						recording = false;
					}
					sleep(20);
					continue;
				}
				if(!recording){
					audioRecord.startRecording();
					recording = true;
					// samples and begin restart with each recording, so pacing counts from the
					// unmute, not from the thread's start.
					samples = 0;
					begin = System.nanoTime()/1000000;
				}
				int read = audioRecord.read(pcm, 0, pcm.length);
				// A failed or empty read waits 10 ms and tries again without counting any samples.
				if(read <= 0){
					sleep(10);
					continue;
				}
				long now = System.nanoTime()/1000000;
				int inIndex = mediaCodec.dequeueInputBuffer(10000);
				if(inIndex >= 0){
					ByteBuffer input = mediaCodec.getInputBuffer(inIndex);
					input.clear();
					input.put(pcm, 0, read);
					// The presentation time is in µs from the shared start, so 1500 ms after it
					// gives 1500000.
					mediaCodec.queueInputBuffer(inIndex, 0, read, (now - time.getStartTimes()) * 1000, 0);
				}
				int outIndex;
				// Negative indexes such as format or buffer changes are skipped; the drain ends
				// only on INFO_TRY_AGAIN_LATER.
				while((outIndex = mediaCodec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER){
					if(outIndex < 0){
						continue;
					}
					ByteBuffer output = mediaCodec.getOutputBuffer(outIndex);
					byte[] frame = new byte[info.size];
					output.position(info.offset);
					output.get(frame);
					mediaCodec.releaseOutputBuffer(outIndex, false);
					// Codec config buffers and empty outputs are not sent.
					if((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && frame.length > 0){
						rtmpSendPacket.WriteAudio(frame, info.presentationTimeUs / 1000);
					}
				}
				// A microphone gives samples no faster than its rate.
				samples += read / 2;
				// 16-bit mono is two bytes a sample, so 2048 bytes at 44100 Hz is 1024 samples,
				// 1024 * 1000 / 44100 = 23 ms; if less time has passed since begin, the thread
				// sleeps the difference.
				long ahead = samples * 1000 / sampleRateInHz - (System.nanoTime()/1000000 - begin);
				if(ahead > 0){
					sleep(ahead);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage();
			msg.what = RTMPStatus.AUDIOENCODERFAIL;
			handler.sendMessage(msg);
		} finally {
			// Released in finally, so a failure part-way through setup still frees whatever was
			// created.
			if(audioRecord != null){
				audioRecord.release();
			}
			if(mediaCodec != null){
				mediaCodec.release();
			}
		}
	}
}
