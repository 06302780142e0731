/*
 * Runs the SDK end to end as an app would, from a JUnit test under Robolectric. System properties
 * pick the WAV file, the codec the local speech server offers, and how the recording ends: an
 * end-of-speech signal, a fixed duration, or an explicit stop after example.ms. The constructor
 * authenticates and the listener flags success and prints each event. Only after that does the
 * test start a recording and step the microphone by hand, each step capturing one notification
 * period. A latch released by the first non-pending analysis result ends the wait, and the SDK
 * instance and server are released last.
 */
package com.syrinex.example;

import android.app.Activity;

import com.syrinex.sdk.AnalysisResult;
import com.syrinex.sdk.SyriNex;
import com.syrinex.sdk.SyriNexEventsListener;
import com.syrinex.sdk.Version;
import com.syrinex.sdk.exceptions.SyriNexException;
import com.syrinex.sdk.network.NetworkContext;
import com.syrinex.stubs.ShadowMicrophone;
import com.syrinex.stubs.SpeechServer;

import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does an app's part: records a WAV file's speech through the SDK, against the speech server and
 * microphone stand-ins, with Robolectric as the Android host, and prints every event it hears.
 *
 * mvn -q test -Dtest=SyriNexExample -Dexample.wav=FILE -Dexample.mode=eos|duration|stop
 *     [-Dexample.ms=3000] [-Dexample.codec=pcm|speex] [-Dexample.appToken=TOKEN]
 */
@RunWith(RobolectricTestRunner.class)
public class SyriNexExample {

	/**
	 * App id and token the server accepts; when example.appToken names a different token,
	 * authentication fails and no recording starts.
	 */
	private static final String APP_ID = "example-app";
	private static final String APP_TOKEN = "example-token";

	@Test
	public void run() throws Exception {
		String mode = System.getProperty("example.mode", "eos");
		int ms = Integer.parseInt(System.getProperty("example.ms", "3000"));
		// The spec becomes, for example, "speex/8000/16", the only audio format this server
		// offers.
		SpeechServer server = new SpeechServer(APP_ID, APP_TOKEN, System.getProperty("example.codec", "pcm") + "/8000/16");
		ShadowMicrophone.playWav(new FileInputStream(System.getProperty("example.wav", "src/test/resources/speech.wav")));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// One-element array so the anonymous listener can set a flag that the method reads
		// afterwards.
		final boolean[] authenticated = new boolean[1];
		// Released by the first result whose status is no longer pending, whether finished or
		// failed.
		final CountDownLatch finished = new CountDownLatch(1);
		SyriNexEventsListener listener = new SyriNexEventsListener() {
			public void onAuthenticationSuccess() {
				authenticated[0] = true;
				System.out.println("onAuthenticationSuccess");
			}

			public void onError(SyriNexException ex) {
				System.out.println("onError " + ex.getExceptionKind() + " " + ex.getMessage());
			}

			public void onCreateRecognizerSuccess() {
				System.out.println("onCreateRecognizerSuccess");
			}

			public void onAnalysisProcessingResult(AnalysisResult result) {
				System.out.println("onAnalysisProcessingResult " + result);
				if (!result.getStatus().isPendingStatus()) {
					finished.countDown();
				}
			}

			public void onRecordingFinished() {
				System.out.println("onRecordingFinished");
			}
		};

		SyriNex syrinex = new SyriNex(activity, new NetworkContext(APP_ID, System.getProperty("example.appToken", APP_TOKEN),
				"http://127.0.0.1:" + server.getPort(), Version.SERVER_VERSION), listener);
		// The flag is read straight after construction, so this relies on authentication and its
		// callback completing inside the constructor.
		if (authenticated[0]) {
			if (mode.equals("duration")) {
				syrinex.startRecording(ms, "example");
			} else if (mode.equals("stop")) {
				syrinex.startRecordingIndefinitely("example");
			} else {
				syrinex.startRecordingWithEosSignal("example");
			}
			// the microphone captures one notification period a step, for a minute at the most
			for (int step = 0; step < 600 && ShadowMicrophone.step(); step++) {
				// Captured audio is measured in audio time: at 100 ms a step, example.ms=3000
				// reaches the threshold on the 30th step.
				if (mode.equals("stop") && ShadowMicrophone.capturedMillis() >= ms) {
					syrinex.stopRecording();
				}
			}
			// Waits up to 30 s; on timeout await returns false and the example goes on to clean up
			// anyway.
			finished.await(30, TimeUnit.SECONDS);
		}
		syrinex.dispose();
		server.stop();
	}
}
