/*
 * Detects the end of speech in recorded audio with a native voice activity detector. start creates
 * a native handle and derives chunk sizes from the session's sample rate and frame length.
 * onBytesReaded classifies each frame and accumulates silence; once silence reaches the multi-word
 * threshold it runs the end-of-speech callback and returns null for that frame. recordingFinished
 * releases the handle, so start must run again before the object is reused.
 */
package com.syrinex.sdk.audio;

import android.util.Log;

import com.syrinex.sdk.network.RecordingSession;

/**
 * Implements a voice activity decector using web rtc code
 * 
 *
 */
public class WebRtcPreprocessor implements AudioRecordingProcessor {
	static {
		// Loads the native library once per class load, before any native method can be called.
		System.loadLibrary("syrinex-client-android-sdk-natives");
	}
	
	private native long initialize();
	private native boolean setMode(long handle, int mode);
	private native int hasVoiceAudio(long handle, int fs, byte[] data, int chunks, int framelengthIn20ms);
	private native void dispose(long handle);
	
	/**
	 * Opaque handle from initialize that every native call receives; set to 0 once disposed.
	 */
	private long nativePtr;
	private int multiWordSilence = 600; //defaults to 0.6 seconds
	private int singleWordSilence = 100; 
	/**
	 * Milliseconds of silent frames tolerated before silence starts counting toward end of speech.
	 */
	private final int waitForVoiceInterval = 900;
	
	/**
	 * Despite its name, this grows only on frames judged silent, and only start resets it.
	 */
	private int voiceInterval;		
	/**
	 * Consecutive counted silence in milliseconds; any voiced frame resets it to 0.
	 */
	private int currentSilence;
	private Runnable eosCallback;	
	private boolean hasVoice;
	private int frameRate;
	private int frameLength;
	private int frameLengthFor20msData;
	private int frameChunks;
	private int frameIntervalInMs;
	private int mCumulativeMs;
	static final int WEBRTC_FRAME_INTERVAL_MS = 20;
	
	

	@Override
	public void setupSession(RecordingSession forSession) {
	}	
	
	public void start(RecordingSession forSession) throws Exception {
		nativePtr = initialize();
		frameRate = forSession.getFrameRate();
		frameLength = forSession.getFrameLength();
		voiceInterval =0;
		
		if (!(frameRate == 8000 || frameRate == 16000 || frameRate == 32000)) {
			throw new Exception("The WebRTC VAD preprocessor only works on rates: 8kHz, 16kHz or 32 Khz");
		}

		// number of samples in a 20ms chunk and how many of them fit in a frame
		frameLengthFor20msData = WEBRTC_FRAME_INTERVAL_MS* frameRate /1000; 
		// Example: at 16000 Hz a 20 ms chunk is 320 samples, so a 1600-sample frame holds 5 chunks
		// and lasts 100 ms; integer division drops any remainder.
		frameChunks = frameLength / frameLengthFor20msData;
		frameIntervalInMs = (frameLength * 1000) / frameRate; 		
		mCumulativeMs = 0;		
		
		// Mode 2 to begin with; onBytesReaded raises it to 3 once enough audio has passed.
		setMode(nativePtr, 2);
		Log.d("SyriNex", "WebRTC: 20ms length: " + frameLengthFor20msData + " frame chunks: " + frameChunks + " frameInteval: " + frameIntervalInMs );
	}
	
	@Override
	public void setMultiWordUtteranceSilence(int value) {
		this.multiWordSilence = value;
	}

	@Override
	public void setSingleWordUtteranceSilence(int value) {
		this.singleWordSilence = value;
	}

	public void setEosCallback(Runnable eosCallback) {
		this.eosCallback = eosCallback;
	}
	

	@Override
	public byte[] onBytesReaded(byte[] data, RecordingSession forSession) {
		if (data == null) {
			return data;
		}
		
		final long before = System.currentTimeMillis();
		mCumulativeMs+=frameIntervalInMs;		
		// True for just one frame, the one that crosses 900 + multiWordSilence; with 100 ms frames
		// and the 600 ms default, that is the 15th frame (1400 < 1500 <= 1500).
		if (mCumulativeMs >= waitForVoiceInterval + multiWordSilence && mCumulativeMs - frameIntervalInMs < waitForVoiceInterval + multiWordSilence) { /* expect to have found voice activity by now, switch to more aggressive VAD to avoid long tail on recording */
			setMode(nativePtr, 3);
			Log.d("SyriNex", "WEBRTC: Switch to more aggressive VAD");
		}
				
		// A positive result means at least one chunk in the frame holds voice.
		final int voicefound = hasVoiceAudio(nativePtr, frameRate, data, frameChunks, frameLengthFor20msData);
				
		if (voicefound > 0) {
			currentSilence = 0;
			return data; //nothing to do
		}
		
		voiceInterval = voiceInterval + frameIntervalInMs;
		
		Log.d("Syrinex", "Silence detected: "+  " VoiceInterval "+ voiceInterval + " FrameIntervalInMs " + frameIntervalInMs +" Durarion : "+ (System.currentTimeMillis() - before));
		
		// Strictly greater, so with 100 ms frames silence starts counting on the 10th silent frame
		// (1000 > 900).
		if ( voiceInterval > waitForVoiceInterval) {
				currentSilence = currentSilence + frameIntervalInMs;
				Log.d("Syrinex", "CurrentSilence " + currentSilence );
		}
		
		if (currentSilence >= multiWordSilence) {
			currentSilence = 0;
			Log.d("SyriNex", "Max silence detected. End recording: " + System.currentTimeMillis());
			if (eosCallback !=null)
				eosCallback.run();
			// Returning null tells the caller to end the recording; this frame is not passed on.
			return null;
		}
		
		return data;
		
	}

	@Override
	public void recordingFinished(RecordingSession forSession) {
		this.dispose();
	}

	@Override
	public void dispose() {
		dispose(nativePtr);
		// Zeroed so the stale handle is not passed to native code again.
		nativePtr =0;
	}

}
