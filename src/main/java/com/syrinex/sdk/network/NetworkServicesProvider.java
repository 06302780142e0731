package com.syrinex.sdk.network;

import com.syrinex.sdk.AnalysisResult;

/**
 * A <code>NetworkServicesProvider</code> is an Interface which contains SyriNex specific network machining.
 * Methods contact the SyriNex services on specific network locations and parse the results in order to 
 * successfully complete the action and provide a result.
 * 
 */
public interface NetworkServicesProvider {
	
	/** 
	 * Try to authenticate with the SyriNex services for further communication. This method must initialize
	 * all the data required for further network operations (like validity, tokens etc).
	 * Once the method completed, the Network Context must also contain a valid token for further network calls. 
	 * This method should also set
	 * the context token.
	 * @param context The context of the current andstablished network session. Will never be null.
	 * */
	public void authenticate(NetworkContext context);
	
	
	/** 
	 * Creates a new recognizer for the specified language and an existing network context.
	 * @param context the network context related to the session. available data are the authentication token
	 * @param language the language of the recognizer
	 * @return true if created or false if not created for general communication issue
	 * 						
	 */
	public boolean createRecognizer(NetworkContext context, RecordingSession session, String language);
	
	
	/**
	 * Notifies the SyriNex services that the recording has finished. Once this method has been issued, the
	 * we expect the Analysis to take place. This method must be a synchronous call meaning that it must
	 * wait for the SyriNex services to acknowledge that the feeding stopped.
	 * @param context the network context
	 */
	public void sendRecordingFinished(RecordingSession context);
	
	
	/**
	 * Provides the status and the result of a pending recognition request. The method must 
	 * return null iff it is the initial installation or if analysis is performing in
	 * background  
	 * @param context the network context
	 * @return the analysis result.
	 */
	public AnalysisResult getAnalysisResultStatus(RecordingSession context);
	
	/**
	 * Cancels a pending analysis
	 * @param result the analysis to cancel
	 */
	public void cancelAnalysis(AnalysisResult result);
	

}
