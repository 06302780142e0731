/*
 * Encodes recorded buffers with a native speex encoder. setupSession marks the session's encoder
 * as speex, start creates the native state from the session's frame length and frame rate, each
 * buffer then goes through the native process call, and finishing the recording frees that state.
 * start must run before onBytesReaded so that nativePtr holds a live handle.
 */
package com.syrinex.sdk.audio;

import android.util.Log;

import com.syrinex.sdk.network.RecordingSession;

public class SpeexAudioEncoder implements AudioRecordingProcessor {

	static {
        System.loadLibrary("syrinex-client-android-sdk-natives");
    }

	private long nativePtr;
    private int frameLength;

	private native long initialize(int frameLength,int frameRate);
	private native void dispose(long ptr);
	private native byte[] process(long ptr, byte[] data, int length);

	@Override
	public void setupSession(RecordingSession session) {
		session.setEncoder("speex");
	}

	@Override
	public void start(RecordingSession session) {
		frameLength = session.getFrameLength();
		nativePtr = initialize(frameLength,session.getFrameRate());		
	}

	@Override
	public byte[] onBytesReaded(byte[] data,RecordingSession forSession) {
		// A null buffer is passed back as null without touching the native state.
		if(data == null)
			return null;
		Log.d("SyriNex", "Before encoding: "+ data.length);
		byte[] result = process(nativePtr, data,frameLength);
		Log.d("SyriNex", "After encoding: "+ result.length);
		return result;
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
