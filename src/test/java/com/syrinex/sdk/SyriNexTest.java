/*
 * Drives SyriNex through the jobs an app runs: authentication, timed, end-of-speech and indefinite
 * recordings, codec choice and errors. It runs against an in-process speech server and a
 * microphone shadow that the test steps one notification period at a time. Events collects every
 * callback in thread-safe form so the test thread can wait on results and errors coming from the
 * SDK's threads. Proxy hooks into the SDK to record sends, hold them or change the audio pipeline.
 * Each test gets its own server on first start(), and tearDown disposes every instance and stops
 * that server. The numbers assume 100 ms frames of 8000 Hz 16-bit mono, 1600 bytes each.
 */
package com.syrinex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.syrinex.sdk.AnalysisResult.ResultType;
import com.syrinex.sdk.AnalysisResult.Status;
import com.syrinex.sdk.audio.AudioRecorder;
import com.syrinex.sdk.audio.AudioRecordingProcessor;
import com.syrinex.sdk.audio.SpeexAudioEncoder;
import com.syrinex.sdk.exceptions.ExceptionKind;
import com.syrinex.sdk.exceptions.SyriNexAuthenticationException;
import com.syrinex.sdk.exceptions.SyriNexException;
import com.syrinex.sdk.exceptions.SyrinexNetworkException;
import com.syrinex.sdk.network.NetworkContext;
import com.syrinex.sdk.network.NetworkServicesProvider;
import com.syrinex.sdk.network.NetworkTransferProvider;
import com.syrinex.sdk.network.RecordingSession;
import com.syrinex.sdk.util.AudioProcessingPipeline;
import com.syrinex.sdk.util.PreferencesManager.Codec;
import com.syrinex.stubs.ShadowMicrophone;
import com.syrinex.stubs.SpeechServer;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The jobs through SyriNex, as an app runs them, against the speech server and microphone
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SyriNexTest {

	/** Records what the app hears. */
	static class Events implements SyriNexEventsListener {
		/**
		 * Callback names in arrival order, touched only through the synchronized add and count
		 * because callbacks can come from other threads.
		 */
		final List<String> names = new ArrayList<String>();
		/**
		 * Blocking queues let the test thread wait, with a timeout, for results and errors posted
		 * from other threads.
		 */
		final BlockingQueue<AnalysisResult> results = new LinkedBlockingQueue<AnalysisResult>();
		final BlockingQueue<SyriNexException> errors = new LinkedBlockingQueue<SyriNexException>();

		private synchronized void add(String name) {
			names.add(name);
		}

		synchronized int count(String name) {
			return (int) names.stream().filter(name::equals).count();
		}

		public void onAuthenticationSuccess() {
			add("onAuthenticationSuccess");
		}

		public void onError(SyriNexException ex) {
			add("onError");
			errors.add(ex);
		}

		public void onCreateRecognizerSuccess() {
			add("onCreateRecognizerSuccess");
		}

		public void onAnalysisProcessingResult(AnalysisResult result) {
			results.add(result);
		}

		public void onRecordingFinished() {
			add("onRecordingFinished");
		}

		/** The first result that is no longer pending. */
		AnalysisResult finalResult() throws InterruptedException {
			// One 20 s deadline covers the whole search, not each poll: once the remaining time is
			// negative, poll returns null at once and the assertion fails.
			long end = System.currentTimeMillis() + 20000;
			AnalysisResult result;
			do {
				result = results.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				assertNotNull("no final result", result);
			} while (result.getStatus().isPendingStatus());
			return result;
		}

		SyriNexException error() throws InterruptedException {
			// An error may arrive after the call that caused it has returned, so this waits up to
			// 10 s for the next one.
			SyriNexException error = errors.poll(10, TimeUnit.SECONDS);
			assertNotNull("no error", error);
			return error;
		}
	}

	/**
	 * Wraps the providers to see what is sent, to hold the sends as a slow network does and to
	 * answer polls while the analysis runs in the background, and replaces the pipeline.
	 */
	static class Proxy implements SyrinexObjectsProxy {
		/**
		 * Keyed by sequence number so the sorted map gives feeds back in order; written from the
		 * sending thread, hence the lock around it.
		 */
		final Map<Integer, byte[]> sent = new TreeMap<Integer, byte[]>();
		/**
		 * Optional stage appended after the pipeline is cleared; null leaves the pipeline empty.
		 */
		Class<? extends AudioRecordingProcessor> stage;
		/**
		 * When set, every send blocks on it before reaching the server, until the test counts it
		 * down.
		 */
		CountDownLatch hold;
		/**
		 * How many status polls to answer with null, as if the analysis were still running.
		 */
		int inBackground;

		public NetworkServicesProvider onAttachingServicesProvider(final NetworkServicesProvider currentProvider) {
			return new NetworkServicesProvider() {
				public void authenticate(NetworkContext context) {
					currentProvider.authenticate(context);
				}

				public boolean createRecognizer(NetworkContext context, RecordingSession session, String language) {
					return currentProvider.createRecognizer(context, session, language);
				}

				public void sendRecordingFinished(RecordingSession context) {
					currentProvider.sendRecordingFinished(context);
				}

				public synchronized AnalysisResult getAnalysisResultStatus(RecordingSession context) {
					// The post-decrement compares before decrementing: with 1, the first poll
					// returns null and leaves 0, and every later poll sees 0 or less and goes to
					// the server.
					return inBackground-- > 0 ? null : currentProvider.getAnalysisResultStatus(context);
				}

				public void cancelAnalysis(AnalysisResult result) {
					currentProvider.cancelAnalysis(result);
				}
			};
		}

		public NetworkTransferProvider onAttachingTransferProvider(final NetworkTransferProvider currentProvider) {
			return new NetworkTransferProvider() {
				public boolean sendVoiceData(byte[] data, int sequence, RecordingSession context) throws Exception {
					synchronized (sent) {
						// Recorded before any hold, so the map shows what the SDK tried to send
						// even while the network is blocked.
						sent.put(sequence, data);
					}
					if (hold != null) {
						hold.await();
					}
					return currentProvider.sendVoiceData(data, sequence, context);
				}

				public void setFeedingAddress(URI feedingAddress) {
					currentProvider.setFeedingAddress(feedingAddress);
				}
			};
		}

		public void onAttachingAudioPipeline(AudioProcessingPipeline p) {
			// Removes every stage the SDK set up, so with no stage appended the raw microphone
			// samples reach the sender.
			p.clear();
			if (stage != null) {
				p.append(stage);
			}
		}
	}

	private final List<SyriNex> started = new ArrayList<SyriNex>();
	private SpeechServer server;
	private Activity activity;
	private NetworkContext context;
	private Events events = new Events();
	private byte[] speech;

	@Before
	public void setUp() throws Exception {
		// A live Activity gives the SDK a Context for shared preferences and audio.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		try (InputStream wav = getClass().getResourceAsStream("/speech.wav")) {
			speech = wav.readAllBytes();
		}
		// Drops the 44-byte WAV header, leaving the raw PCM that the microphone serves and the
		// tests compare against.
		speech = Arrays.copyOfRange(speech, 44, speech.length);
		// play also forgets the previous test's recording, so step() returns false until a new
		// recording starts.
		ShadowMicrophone.play(speech);
	}

	@After
	public void tearDown() {
		// Disposes every instance, including ones left recording, before stopping the server they
		// may still be calling.
		for (SyriNex syrinex : started) {
			syrinex.dispose();
		}
		if (server != null) {
			server.stop();
		}
	}

	private SyriNex start(String token, SyrinexObjectsProxy proxy, String... specs) throws Exception {
		// The server is made only once per test, so specs passed to later calls are ignored; tests
		// that build the server themselves pass none.
		if (server == null) {
			server = new SpeechServer("app", "secret", specs);
		}
		// Replaces the context field, so later checks read the preferences of the most recent
		// instance.
		context = new NetworkContext("app", token, "http://127.0.0.1:" + server.getPort(), Version.SERVER_VERSION);
		SyriNex syrinex = proxy == null ? new SyriNex(activity, context, events) : new SyriNex(activity, context, events, proxy);
		started.add(syrinex);
		return syrinex;
	}

	/** Starts SyriNex wanting speex at 16000 Hz, with an autogate file of that name on the SD card. */
	private SyriNex startPreferringSpeex16000(String gateFile) throws Exception {
		// Needs the server to exist already, since its port is read below. The file name itself
		// carries the thresholds, and createNewFile fails the test if the file is already there.
		File gate = new File(Environment.getExternalStorageDirectory(), gateFile);
		gate.getParentFile().mkdirs();
		assertTrue(gate.createNewFile());
		context = new NetworkContext("app", "secret", "http://127.0.0.1:" + server.getPort(), Version.SERVER_VERSION);
		context.getPreferences().setDesiredCodec(Codec.CODEC_SPEEX);
		context.getPreferences().setDesiredRecordingFrameRate(16000);
		SyriNex syrinex = new SyriNex(activity, context, events);
		started.add(syrinex);
		// Deleted once construction has returned, so the gate file can only take effect during
		// construction.
		gate.delete();
		return syrinex;
	}

	/** Steps the microphone until the recording ends; returns how many steps it took. */
	private static int recordUntilItEnds() {
		// Counts calls to step(), including the last one that returns false: for a recording that
		// stops during its 10th step, nine calls return true and the tenth returns false, giving
		// 10.
		int steps = 1;
		while (ShadowMicrophone.step()) {
			// Fails the test at the 100th call so that a recording that never ends cannot hang it.
			assertTrue("the recording does not end", ++steps < 100);
		}
		return steps;
	}

	@Test
	public void startAuthenticatesKeepsTheInstallationIdAndAppliesTheServersPreferences() throws Exception {
		server = new SpeechServer("app", "secret", "pcm/8000/16");
		// The server sends these strings on authentication; the checks below expect them parsed
		// into float thresholds.
		server.setAutoGate("9.0", "0.5");
		start("secret", null);
		// Checked right after start, so the test relies on authentication finishing within the
		// constructor.
		assertEquals(1, events.count("onAuthenticationSuccess"));
		assertEquals(9.0f, context.getPreferences().getThreshDb(), 0);
		assertEquals(0.5f, context.getPreferences().getThreshFrac(), 0);
		// The installation id is kept in shared preferences, and a second instance must reuse it
		// rather than make a new one.
		String id = activity.getSharedPreferences("SyrinexInstallationUID", Activity.MODE_PRIVATE).getString("UUID", null);
		assertNotNull(id);
		start("secret", null);
		assertEquals(id, activity.getSharedPreferences("SyrinexInstallationUID", Activity.MODE_PRIVATE).getString("UUID", null));

		// The server answers a wrong app token with 401. That must reach onError as an
		// authentication error carrying the code, while the success count stays at 2.
		start("wrong", null);
		SyriNexException error = events.error();
		assertTrue(error instanceof SyriNexAuthenticationException);
		assertEquals(401, ((SyriNexAuthenticationException) error).getErrorCode());
		assertEquals(2, events.count("onAuthenticationSuccess"));
	}

	@Test
	public void timedRecordingSendsNumberedFeedsAndEndsInAFinishedResult() throws Exception {
		start("secret", null, "pcm/8000/16").startRecording(1000, "state");
		// 1000 ms at 100 ms a period: the recording ends on the 10th step.
		assertEquals(10, recordUntilItEnds());
		assertEquals(1, events.count("onCreateRecognizerSuccess"));
		assertEquals(1, events.count("onRecordingFinished"));
		AnalysisResult result = events.finalResult();
		assertEquals(Status.FINALIZED, result.getStatus());
		assertEquals(ResultType.VALID, result.getAnalysisResultType());
		// Each period is one non-empty 1600-byte feed: 10 pieces give 16000 bytes, numbered 0 to
		// 9, with no further numbered feed.
		assertEquals(10, result.getPieces());
		assertEquals(16000, result.getLength());
		assertEquals(9, result.getLastSequence());
		// Counted again after the final result, to show that no second onRecordingFinished
		// followed.
		assertEquals(1, events.count("onRecordingFinished"));
		assertTrue(events.errors.isEmpty());
	}

	@Test
	public void endOfSpeechEndsTheRecordingSendsAFinalFeedAndPlaysThePrompt() throws Exception {
		final int[] prompt = new int[1];
		// Sums the bytes written to any AudioTrack while recording; the check below expects 8000.
		ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> prompt[0] += data.length;
		ShadowAudioTrack.addAudioDataListener(played);
		try {
			start("secret", null, "pcm/8000/16").startRecordingWithEosSignal("state");
			int steps = recordUntilItEnds();
			// the clip speaks for about 1.8 s, then the microphone hears silence
			assertTrue("" + steps, steps > 20 && steps < 50);
			assertEquals(8000, prompt[0]);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(played);
		}
		assertEquals(1, events.count("onRecordingFinished"));
		AnalysisResult result = events.finalResult();
		assertEquals(Status.FINALIZED, result.getStatus());
		// the final feed is numbered after the data feeds and carries no audio
		assertEquals(result.getPieces(), result.getLastSequence());
		// Every data feed carried a full 1600-byte frame.
		assertEquals(result.getPieces() * 1600, result.getLength());
	}

	@Test(timeout = 60000)
	public void indefiniteRecordingStopsWhenToldAndDisposeEndsTheThreads() throws Exception {
		server = new SpeechServer("app", "secret", "pcm/8000/16");
		// Snapshot of the threads alive before the SDK starts, so only threads it creates are
		// checked after dispose.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		SyriNex syrinex = start("secret", null);
		syrinex.startRecordingIndefinitely("state");
		for (int i = 0; i < 5; i++) {
			// Five periods captured, each while the recording still runs.
			assertTrue(ShadowMicrophone.step());
		}
		syrinex.stopRecording();
		// stopRecording stops the AudioRecord, so a further step captures nothing and returns
		// false.
		assertFalse(ShadowMicrophone.step());
		assertEquals(1, events.count("onRecordingFinished"));
		AnalysisResult result = events.finalResult();
		assertEquals(5, result.getPieces());
		// Five data feeds numbered 0 to 4; no numbered feed followed them.
		assertEquals(4, result.getLastSequence());

		// a new recording finishes the one under way
		syrinex.startRecordingIndefinitely("state");
		assertTrue(ShadowMicrophone.step());
		// Starting again after one step finishes the recording under way, which gives a second
		// onRecordingFinished and a one-piece result.
		syrinex.startRecordingIndefinitely("state");
		assertEquals(2, events.count("onRecordingFinished"));
		assertEquals(1, events.finalResult().getPieces());

		// Disposes with the latest recording still under way; its executor threads must then end
		// within 5 s each.
		syrinex.dispose();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// the controller's executors' threads
			if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
				thread.join(5000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
	}

	@Test
	public void speexEncodesWhenTheServerPrefersIt() throws Exception {
		start("secret", null, "speex/8000/16").startRecording(500, "state");
		recordUntilItEnds();
		AnalysisResult result = events.finalResult();
		// The result text names the codec the recognizer was created with, so this shows the
		// create request asked for speex.
		assertTrue(result.getAnalysisResultText(), result.getAnalysisResultText().contains("bytes of speex audio"));
		assertEquals(5, result.getPieces());
		// Five frames of raw PCM would be 5 × 1600 = 8000 bytes; speex must bring them under 2000,
		// a quarter of that.
		assertTrue(result.getLength() > 0 && result.getLength() < 5 * 1600 / 4);
	}

	@Test
	public void proxyReplacesThePipelineAndWrapsTheProviders() throws Exception {
		Proxy proxy = new Proxy();
		// the first poll finds the analysis still running in the background
		proxy.inBackground = 1;
		start("secret", proxy, "pcm/8000/16").startRecording(500, "state");
		recordUntilItEnds();
		// The null from the first poll must be treated as still running, not as a failure, since
		// the result still counts 5 pieces.
		assertEquals(5, events.finalResult().getPieces());
		// with no stage left the microphone's samples are sent unchanged
		assertEquals(5, proxy.sent.size());
		for (int sequence = 0; sequence < 5; sequence++) {
			// Sequence n must carry bytes n × 1600 up to (n + 1) × 1600 of the clip; for example,
			// sequence 2 carries bytes 3200 to 4800.
			assertArrayEquals(Arrays.copyOfRange(speech, sequence * 1600, (sequence + 1) * 1600), proxy.sent.get(sequence));
		}
	}

	@Test
	public void desiredSpecsOrderTheServersAndAGateFileOverridesItsThresholds() throws Exception {
		// The server lists pcm first, so preferences asking for speex at 16000 must pick the third
		// spec over the server's own order.
		server = new SpeechServer("app", "secret", "pcm/8000/16", "speex/8000/16", "speex/16000/16");
		// The file name's two numbers, 3.5 and 0.25, override the 6.0 and 0.33 that the server
		// sends.
		SyriNex syrinex = startPreferringSpeex16000("autogate._3.5_x_0.25_y");
		assertEquals(3.5f, context.getPreferences().getThreshDb(), 0);
		assertEquals(0.25f, context.getPreferences().getThreshFrac(), 0);

		syrinex.startRecording(300, "state");
		recordUntilItEnds();
		// The result text ends with the codec and rate of the spec the recognizer was created
		// with.
		assertTrue(events.finalResult().getAnalysisResultText().endsWith("speex audio at 16000 Hz"));

		// thresholds that are no numbers leave the defaults, and the specs are still ordered
		server.setAutoGate("loud", "0.5");
		startPreferringSpeex16000("autogate._high_x_0.25_y");
		assertEquals(6.0f, context.getPreferences().getThreshDb(), 0);
		assertEquals(0.33f, context.getPreferences().getThreshFrac(), 0);
		// A fresh session resolved against the new preferences shows that the codec choice still
		// lands on 16000 Hz, without recording anything.
		RecordingSession session = new RecordingSession(context.getBaseAddress());
		context.getPreferences().resolveSession(session);
		assertEquals(16000, session.getEncodedFrameRate());
	}

	@Test
	public void serverDownReachesOnError() throws Exception {
		server = new SpeechServer("app", "secret", "pcm/8000/16");
		// Stopped before start, so authentication cannot connect and must fail as a network error,
		// with no success callback.
		server.stop();
		start("secret", null);
		SyriNexException error = events.error();
		assertTrue(error instanceof SyrinexNetworkException);
		assertEquals(0, events.count("onAuthenticationSuccess"));
	}

	@Test(timeout = 60000)
	public void refusedRecognizerRecordsNothing() throws Exception {
		Proxy proxy = new Proxy();
		// Putting the speex encoder in the pipeline, in place of the default stages, makes the
		// create request ask for speex. This server offers only pcm, so it refuses with
		// UNSUPPORTED_CODEC_speex.
		proxy.stage = SpeexAudioEncoder.class;
		SyriNex syrinex = start("secret", proxy, "pcm/8000/16");
		syrinex.startRecording(500, "state");
		SyriNexException error = events.error();
		assertEquals(ExceptionKind.ServerSide, error.getExceptionKind());
		assertTrue(error.getMessage(), error.getMessage().contains("UNSUPPORTED_CODEC_speex"));
		assertEquals(0, events.count("onCreateRecognizerSuccess"));
		// The recognizer was refused, so the microphone never started.
		assertFalse(ShadowMicrophone.step());

		// a restarted server refuses the access token, and each refusal is answered
		server.forgetSessions();
		// Three starts in a row, so one refusal cannot leave a later start unanswered.
		for (int i = 0; i < 3; i++) {
			syrinex.startRecording(500, "state");
			assertTrue(events.error().getMessage().contains("(401)"));
		}
	}

	@Test
	public void slowNetworkKeepsEveryFrame() throws Exception {
		Proxy proxy = new Proxy();
		// Blocks every send until released, so all 120 periods (12 s of audio) are captured while
		// the first send waits.
		proxy.hold = new CountDownLatch(1);
		SyriNex syrinex = start("secret", proxy, "pcm/8000/16");
		syrinex.startRecordingIndefinitely("state");
		try {
			for (int i = 0; i < 120; i++) {
				assertTrue(ShadowMicrophone.step());
			}
		} finally {
			// Released in finally so that a failed step cannot leave the sending thread blocked
			// for good.
			proxy.hold.countDown();
		}
		syrinex.stopRecording();
		// None of the 120 frames is lost while sending was held.
		assertEquals(120, events.finalResult().getPieces());
	}

	@Test
	public void aPausedRecordingIsFinishedWhenStopped() throws Exception {
		final List<RecordingSession> finished = new ArrayList<RecordingSession>();
		// The recorder is used directly, without SyriNex, with a pipeline that only notes
		// recordingFinished calls.
		AudioRecorder recorder = new AudioRecorder();
		recorder.setProcessor(new AudioProcessingPipeline() {
			@Override
			public void recordingFinished(RecordingSession forSession) {
				finished.add(forSession);
			}
		});
		RecordingSession session = new RecordingSession(new URL("http://127.0.0.1/"));
		recorder.postSetup(session, 100, -1);
		recorder.start(session);
		assertTrue(ShadowMicrophone.step());
		recorder.pause();
		// Stopping a paused recording must still finish it, exactly once, for this session.
		recorder.stop(session);
		assertEquals(Arrays.asList(session), finished);
	}

	@Test
	public void unreadableResultGivesAnErrorResultAndOnError() throws Exception {
		start("secret", null, "pcm/8000/16").startRecordingIndefinitely("state");
		// The server then answers calls for the old recognizer id with 404 and a plain-text body,
		// which cannot be read as a result.
		server.forgetSessions();
		AnalysisResult result = events.finalResult();
		assertEquals(Status.FINALIZED_WITH_ERROR, result.getStatus());
		assertEquals(ExceptionKind.Internal, events.error().getExceptionKind());
	}

	@Test
	public void tooManyPollsCancelTheAnalysis() throws Exception {
		// The microphone serves only silence from the start.
		ShadowMicrophone.play(new byte[0]);
		SyriNex syrinex = start("secret", null, "pcm/8000/16");
		// Set after authentication but read at each poll: the status stays
		// WAITING_RESPONSE_FROM_RECOGNIZER for 60 s after gathering ends, longer than finalResult
		// waits, so only the SDK giving up produces a final result.
		server.setAnalysisMillis(60000);
		// silence alone ends the recording, with a final feed
		syrinex.startRecordingIndefinitely("state");
		recordUntilItEnds();
		AnalysisResult result = events.finalResult();
		assertEquals(Status.FINALIZED_WITH_ERROR_MAXIMUM_RETRIES, result.getStatus());
	}
}
