/*
 * Passes recorded audio through a native gate, creating the native state lazily on the first
 * buffer of a session from its frame length, frame rate and the session's dB and fraction
 * thresholds. A dB threshold of zero disables gating, and buffers are then returned as copies.
 * setupSession clears the handle, and recordingFinished or dispose frees it and clears it again,
 * so the next buffer after either starts a fresh native state.
 */
package com.syrinex.sdk.audio;

import android.util.Log;

import com.syrinex.sdk.network.RecordingSession;

public class AutoGateProcessor implements AudioRecordingProcessor {

	static {
        System.loadLibrary("syrinex-client-android-sdk-natives");        
    }
	
	private long nativePtr;
    private int frameLength;

	private native long initialize(int frameLength,int frameRate, float dbThreshold, float fracThreshold);
	private native void dispose(long ptr);
	private native byte[] process(long ptr, byte[] data, int numberOfSamples);

	private float mThreshDb;
	
	@Override
	public void setupSession(RecordingSession session) {
		nativePtr = 0;
		mThreshDb = 0;
	}

	public void start(RecordingSession session) {
		
	}

	@Override
	public byte[] onBytesReaded(byte[] data, RecordingSession forSession) {
		if (nativePtr == 0) {
			frameLength = forSession.getFrameLength();
			Log.d("SyriNex","Initializing Autogate processing session " + forSession.getSessionToken()+
					"  Frame: Length: "+frameLength+
					"  Rate: "+forSession.getFrameRate()+
					"  ThreshDb: "+forSession.getThreshDb()+
					"  ThreshFrac: "+forSession.getThreshFrac());
			
			nativePtr = initialize(frameLength,forSession.getFrameRate(), forSession.getThreshDb(), forSession.getThreshFrac());
			mThreshDb = forSession.getThreshDb();
			if (mThreshDb == 0)
			{
				Log.d("SyriNex","Autogate is disabled session " + forSession.getSessionToken());
			}
		}
		// Checked after initialisation, so even a null first buffer builds the native state; null
		// is handed back to the caller.
		if (data == null)
			return null;
		// Autogate is disabled by using a zero threshold
		if (mThreshDb == 0) {
			// A new array is returned, never the caller's buffer.
			byte[] result = new byte[data.length];
			System.arraycopy(data, 0, result, 0, data.length);
			return result;
		}
		return process(nativePtr, data,frameLength);
	}


	@Override
	public void recordingFinished(RecordingSession forSession) {
		dispose();
	}
	
	public void setMultiWordUtteranceSilence(int ms) {}
	public void setSingleWordUtteranceSilence(int ms) {}


	@Override
	public void dispose() {
		// dispose over c++ resources 
		dispose(nativePtr);
		nativePtr = 0;		
	}

}
