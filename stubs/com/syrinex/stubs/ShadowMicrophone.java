/*
 * Stand-in for the device's microphone: a Robolectric shadow of android.media.AudioRecord, registered
 * in robolectric.properties in place of Robolectric's own. It captures the 16-bit mono PCM given to
 * it, then silence, as a live microphone goes on doing; each step() captures one notification
 * period and posts what the hardware would (new position, marker reached) to the AudioRecord.
 */
package com.syrinex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AudioRecord.class)
public class ShadowMicrophone {
	/** AudioRecord's events from its native side. */
	private static final int NATIVE_EVENT_MARKER = 2;
	private static final int NATIVE_EVENT_NEW_POS = 3;
	private static final int WAV_HEADER_SIZE = 44;

	private static byte[] pcm = new byte[0];
	private static ShadowMicrophone current;

	@RealObject
	private AudioRecord audioRecord;
	private int period;
	private int marker;
	private int capturedFrames;
	private int readFrames;
	private boolean recording;

	/** What the next recording captures: 16-bit mono little-endian PCM, then silence. */
	public static void play(byte[] samples) {
		pcm = samples;
		current = null;
	}

	/** Plays the samples of a 16-bit mono WAV file, its header skipped. */
	public static void playWav(InputStream wav) throws IOException {
		try (InputStream in = wav) {
			byte[] file = in.readAllBytes();
			play(Arrays.copyOfRange(file, Math.min(WAV_HEADER_SIZE, file.length), file.length));
		}
	}

	/**
	 * Captures one notification period of the recording under way, posts its events and runs the
	 * main looper. Returns whether the recording still runs.
	 */
	public static boolean step() {
		ShadowMicrophone mic = current;
		if (mic == null || !mic.recording) {
			return false;
		}
		int before = mic.capturedFrames;
		mic.capturedFrames += mic.period;
		mic.post(NATIVE_EVENT_NEW_POS);
		if (mic.marker > 0 && before < mic.marker && mic.capturedFrames >= mic.marker) {
			mic.post(NATIVE_EVENT_MARKER);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return mic.recording;
	}

	/** How much audio the current recording has captured. */
	public static long capturedMillis() {
		ShadowMicrophone mic = current;
		return mic == null ? 0 : mic.capturedFrames * 1000L / mic.audioRecord.getSampleRate();
	}

	private void post(int event) {
		ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<AudioRecord>(audioRecord)),
				ClassParameter.from(int.class, event), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
	}

	@Implementation
	protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
		// 20 ms of 16-bit samples
		return sampleRateInHz / 50 * channelCount * 2;
	}

	@Implementation
	protected int native_start(int syncEvent, int sessionId) {
		recording = true;
		current = this;
		return AudioRecord.SUCCESS;
	}

	@Implementation
	protected void native_stop() {
		recording = false;
	}

	@Implementation
	protected void native_release() {
		recording = false;
	}

	@Implementation
	protected int native_set_pos_update_period(int updatePeriod) {
		period = updatePeriod;
		return AudioRecord.SUCCESS;
	}

	@Implementation
	protected int native_set_marker_pos(int marker) {
		this.marker = marker;
		return AudioRecord.SUCCESS;
	}

	/** Serves only what has been captured and not read yet. */
	@Implementation
	protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
		// isBlocking is ignored, so this stub returns only what step() has captured, possibly 0
		// bytes, whereas Android's blocking read waits until the requested size is filled.
		int bytes = Math.min(sizeInBytes / 2, capturedFrames - readFrames) * 2;
		for (int i = 0; i < bytes; i++) {
			int position = readFrames * 2 + i;
			audioData[offsetInBytes + i] = position < pcm.length ? pcm[position] : 0;
		}
		readFrames += bytes / 2;
		return bytes;
	}
}
