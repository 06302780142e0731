/*
 * Drives the native audio stages directly: the voice detector, the auto gate and the speex
 * encoder. Each goes through setup or start, then per-frame onBytesReaded calls, then
 * recordingFinished. setUp picks the loudest 1600-byte frame of the clip as a voice frame, and
 * noise() makes a reproducible quiet frame for the gate.
 */
package com.syrinex.sdk.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrinex.sdk.network.RecordingSession;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native stages as the pipeline calls them, on 100 ms frames of 8000 Hz 16-bit mono.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeStagesTest {

	/**
	 * 100 ms at 8000 Hz with 2 bytes a sample, that is 800 samples.
	 */
	private static final int FRAME_BYTES = 1600;
	private RecordingSession session;
	private byte[] speech;

	@Before
	public void setUp() throws Exception {
		session = new RecordingSession(new URL("http://127.0.0.1/"));
		// the loudest 100 ms of the spoken clip
		try (InputStream in = getClass().getResourceAsStream("/speech.wav")) {
			byte[] wav = in.readAllBytes();
			byte[] pcm = Arrays.copyOfRange(wav, 44, wav.length);
			// Starts below any possible energy so the first frame is taken even if the clip is
			// silent; speech stays null only when the clip is shorter than one frame.
			long best = -1;
			for (int offset = 0; offset + FRAME_BYTES <= pcm.length; offset += FRAME_BYTES) {
				long energy = 0;
				for (int i = offset; i < offset + FRAME_BYTES; i += 2) {
					// Little-endian signed sample: the low byte is masked and the high byte keeps
					// its sign; for example, bytes 0x34, 0x12 give 0x1234.
					int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
					// Summed as a long, since 800 squares of up to 32768² would overflow an int.
					energy += (long) sample * sample;
				}
				if (energy > best) {
					best = energy;
					speech = Arrays.copyOfRange(pcm, offset, offset + FRAME_BYTES);
				}
			}
		}
	}

	private static byte[] noise(int amplitude) {
		byte[] frame = new byte[FRAME_BYTES];
		// Fixed seed, so every call returns the same frame, which the gate test relies on when
		// comparing outputs.
		Random random = new Random(1);
		for (int i = 0; i < frame.length; i += 2) {
			// Uniform from -amplitude to amplitude inclusive, stored low byte first.
			int sample = random.nextInt(2 * amplitude + 1) - amplitude;
			frame[i] = (byte) sample;
			frame[i + 1] = (byte) (sample >> 8);
		}
		return frame;
	}

	@Test
	public void voiceDetectorHoldsTheRecordingWhileVoiceComesAndEndsItAfterSilence() throws Exception {
		WebRtcPreprocessor vad = new WebRtcPreprocessor();
		final int[] eos = new int[1];
		vad.setEosCallback(() -> eos[0]++);
		vad.start(session);
		byte[] silence = new byte[FRAME_BYTES];
		for (int i = 0; i < 14; i++) {
			assertNotNull(vad.onBytesReaded(silence, session));
		}
		// the 15th silent frame would end it: voice resets the silence count, and 600 ms of
		// silence (plus the detector's hangover) end it again
		assertNotNull(vad.onBytesReaded(speech, session));
		assertEquals(0, eos[0]);
		// Counts the silent frames fed, including the one that gets null; capped at 50 so a
		// detector that never ends cannot loop forever.
		int silentFrames = 1;
		while (vad.onBytesReaded(silence, session) != null && silentFrames < 50) {
			silentFrames++;
		}
		// 6 to 8 frames, that is 600 to 800 ms.
		assertTrue("" + silentFrames, silentFrames >= 6 && silentFrames <= 8);
		assertEquals(1, eos[0]);
		vad.recordingFinished(session);
	}

	@Test
	public void gateSilencesFramesNearTheNoiseFloorAndPassesLoudOnes() {
		session.setThreshDb(6);
		session.setThreshFrac(0.33f);
		AutoGateProcessor gate = new AutoGateProcessor();
		gate.setupSession(session);
		byte[] quiet = noise(20);
		// Noise of amplitude 20 sits near the noise floor at 6 dB and 0.33, so the gate returns
		// the frame zeroed.
		assertArrayEquals(new byte[FRAME_BYTES], gate.onBytesReaded(quiet, session));
		assertArrayEquals(speech, gate.onBytesReaded(speech, session));
		assertArrayEquals(new byte[FRAME_BYTES], gate.onBytesReaded(quiet, session));
		assertNull(gate.onBytesReaded(null, session));
		gate.recordingFinished(session);

		session.setThreshDb(0);
		// setupSession reads the new threshold; at 0 dB the same noise passes unchanged.
		gate.setupSession(session);
		assertArrayEquals(quiet, gate.onBytesReaded(quiet, session));
		gate.dispose();
	}

	@Test
	public void speexEncodesAFrameIntoFewerBytes() {
		SpeexAudioEncoder encoder = new SpeexAudioEncoder();
		encoder.setupSession(session);
		// setupSession marks the session's encoder as speex.
		assertEquals("speex", session.getEncoder());
		encoder.start(session);
		byte[] encoded = encoder.onBytesReaded(speech, session);
		// Under a quarter of the raw 1600 bytes, that is fewer than 400.
		assertTrue(encoded.length > 0 && encoded.length < speech.length / 4);
		encoder.recordingFinished(session);
		encoder.dispose();
	}
}
