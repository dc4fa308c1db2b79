package com.belrenor.solstice.client_v2;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.util.Log;

/**
 * Records the device's playback audio over the projection (Android 10 and later) and hands each
 * buffer to the native core: 16-bit PCM, 48 kHz, stereo.
 */
@TargetApi(29)
public class AudioCaptureThread extends Thread {
	private static final int SAMPLE_RATE = 48000;
	/** 20 ms of 16-bit stereo samples. */
	private static final int BUFFER_SIZE = SAMPLE_RATE / 50 * 2 * 2;

	private final AudioRecord mRecord;
	private volatile boolean mRunning = true;

	public AudioCaptureThread(Context context, MediaProjection projection) {
		super("AudioCapture");
		AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
				.addMatchingUsage(AudioAttributes.USAGE_MEDIA)
				.addMatchingUsage(AudioAttributes.USAGE_GAME)
				.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
				.build();
		mRecord = new AudioRecord.Builder()
				.setAudioPlaybackCaptureConfig(config)
				.setAudioFormat(new AudioFormat.Builder()
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.setSampleRate(SAMPLE_RATE)
						.setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
						.build())
				.setBufferSizeInBytes(BUFFER_SIZE * 2)
				.build();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[BUFFER_SIZE];
		mRecord.startRecording();
		while (mRunning) {
			int read = mRecord.read(buffer, 0, buffer.length);
			if (read < 0) {
				Log.e("AudioCaptureThread", "read failed: " + read);
				break;
			}
			JNIInterface.audioData(buffer, read);
		}
		mRecord.stop();
	}

	/** Ends the loop, waits for it and releases the recorder. */
	public void doStop() {
		mRunning = false;
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mRecord.release();
	}
}
