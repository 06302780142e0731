package com.syrinex.sdk.audio;

import com.syrinex.sdk.network.RecordingSession;

/**
 * 
 * This interface defines a method member which is responsible
 * for process audio data in order to implement some
 * feature, encoding, or filtering context operation
 *
 */
public interface AudioRecordingProcessor
{
	public void start(RecordingSession session) throws Exception ;

	public void setupSession(RecordingSession forSession);

	/**
	 * Invoked when the hardware recorder captures
	 * @param data
	 */
	public byte[] onBytesReaded(byte[] data, RecordingSession forSession);

	/**
	 * Invoke when the recording has finished
	 */
	public void recordingFinished(RecordingSession forSession);
	
	/**
	 * Silence lengths in milliseconds. These stages ignore them.
	 */
	public void setMultiWordUtteranceSilence(int ms);
	public void setSingleWordUtteranceSilence(int ms);

	public void dispose();
}
