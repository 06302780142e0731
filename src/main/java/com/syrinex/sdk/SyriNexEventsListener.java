package com.syrinex.sdk;

import com.syrinex.sdk.exceptions.SyriNexException;

public interface SyriNexEventsListener  {	
	
	/**
	 * Fired when authentication against the server succeeds.
	 */
	public void onAuthenticationSuccess();
	
	/**
	 * 
	 * Event fired by the Syrinex Sdk when an error occurred. 
	 * 
	 * @param ex Exception with the description of the error occurred
	 */
	public void onError(SyriNexException ex);
	
	/**
	 * Event fired by the Syrinex Sdk when the Syrinex Server created an
	 * Speech Recognition context.
	 */
	public void onCreateRecognizerSuccess();
	
	/**
	 * Event fired by the Syrinex Sdk when the Syrinex Server has analyzed a piece of the 
	 * user speech.
	 * 
	 * @param result {@link AnalysisResult} object which contains the current state of the
	 * utterance's analysis.
	 */
	public void onAnalysisProcessingResult(AnalysisResult result);
	
	/**
	 * Event fired by the Syrinex Sdk when the user speech recording has finished,
	 * i.e: when the client has sent all data of the user speech to the Syrinex Server.
	 */
	public void onRecordingFinished();
	

	
	
}
