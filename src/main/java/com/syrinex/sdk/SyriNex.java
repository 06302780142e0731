package com.syrinex.sdk;

import android.app.Activity;
import android.content.SharedPreferences;

import com.syrinex.sdk.audio.AudioRecorder;
import com.syrinex.sdk.audio.AudioRecordingProcessor;
import com.syrinex.sdk.audio.AutoGateProcessor;
import com.syrinex.sdk.audio.EosMediaPlayer;
import com.syrinex.sdk.audio.WebRtcPreprocessor;
import com.syrinex.sdk.exceptions.ExceptionKind;
import com.syrinex.sdk.exceptions.SyriNexException;
import com.syrinex.sdk.network.HttpPostNetworkTransferProvider;
import com.syrinex.sdk.network.NetworkContext;
import com.syrinex.sdk.network.NetworkController;
import com.syrinex.sdk.network.NetworkServicesProvider;
import com.syrinex.sdk.network.NetworkTransferProvider;
import com.syrinex.sdk.network.SyriNexRestServices;
import com.syrinex.sdk.network.RecordingSession;
import com.syrinex.sdk.util.AudioProcessingPipeline;

import java.util.UUID;

/**
 * Public interface to access the Syrinex Server functionalities by an
 * application
 */
public class SyriNex {
	
	private static class DefaultObjectsManager implements SyrinexObjectsProxy {
		public NetworkServicesProvider onAttachingServicesProvider(NetworkServicesProvider currentProvider) {
			return currentProvider;
		}

		public NetworkTransferProvider onAttachingTransferProvider(NetworkTransferProvider currentProvider) {
			return currentProvider;
		}

		public void onAttachingAudioPipeline(AudioProcessingPipeline p) {
		}
	}
	
	
	private final String syrinexInstallationuniqueId;	

	private final NetworkServicesProvider networkServicesProvider;
	private final NetworkTransferProvider networkTransferProvider;
	private final NetworkController networkController;
	private final NetworkContext networkContext;
	private SyriNexEventsListener listener;

	private final SyrinexObjectsProxy objectsManager;
	
	private RecordingSession currentRecordingSession;
	
	private AudioRecorder audioRecorder;	
	private final AudioProcessingPipeline pipeline;

	public SyriNex(Activity activity, NetworkContext networkContext, SyriNexEventsListener listener) {
		this(activity, networkContext, listener, new DefaultObjectsManager());
	}

	public SyriNex(Activity activity, NetworkContext networkContext, SyriNexEventsListener listener, SyrinexObjectsProxy objectsManager) {
		
		// Keeps one random id per installation in private preferences, so the same id is reused
		// across launches.
		SharedPreferences sharedPreferences = activity.getSharedPreferences("SyrinexInstallationUID", Activity.MODE_PRIVATE);
		
        if(sharedPreferences != null) {
        	if (sharedPreferences.contains("UUID")) {
        		syrinexInstallationuniqueId = sharedPreferences.getString("UUID", null);
        	}
        	else {
        		syrinexInstallationuniqueId = UUID.randomUUID().toString();
        		// commit() writes synchronously before construction continues.
        		sharedPreferences.edit().putString("UUID", syrinexInstallationuniqueId).commit();
        	}
        } 
        else {
        	// Placeholder id used only if no preferences object is available.
        	syrinexInstallationuniqueId = "{NOT_ABLE_TO_GENERATE_UUID}";
        }
		this.objectsManager = objectsManager;
		
		// The proxy may wrap or replace each default provider. Whatever it returns is used for the
		// lifetime of this instance.
		networkServicesProvider = this.objectsManager.onAttachingServicesProvider(new SyriNexRestServices(listener));
		networkTransferProvider = this.objectsManager.onAttachingTransferProvider(new HttpPostNetworkTransferProvider());				

		// Authentication is started before the controller is built from the chosen providers.
		networkServicesProvider.authenticate(networkContext);
		networkController = new NetworkController(networkServicesProvider, networkTransferProvider, listener);
			
		// Configure the default pipeline
		pipeline = new AudioProcessingPipeline();
				
		// Default order: the WebRtc preprocessor runs before the auto gate. The proxy and the
		// preferences may then change the pipeline before its classes are initialized.
		pipeline.append(WebRtcPreprocessor.class);
		pipeline.append(AutoGateProcessor.class);
		
		// check if we have a custom pipeline
		this.objectsManager.onAttachingAudioPipeline(pipeline);
		networkContext.getPreferences().resolvePipeline(pipeline);	
						
		// initialize all pipeline
		pipeline.initializeClasses();				
				
		// the last class will allow the pipeline to push data to the controller		
		pipeline.appendInstance(networkController);
		
		this.networkContext = networkContext;		
		this.listener = listener;
	}
	

    /**
     * Initiates the recording process but it will stop the recording process
     * when the end of speech is detected by the app speech analysis engine
     * @param applicationState identifier expected by the server to perform a custom analysis.
     */
	public void startRecordingWithEosSignal(String applicationState) {
		// The end-of-speech callback is only set if the WebRtc stage is still in the pipeline.
		// Otherwise recording just runs until it is stopped.
		AudioRecordingProcessor eosProcessor = pipeline.getInstanceForClass(WebRtcPreprocessor.class);
		if (eosProcessor != null) {
			((WebRtcPreprocessor) eosProcessor).setEosCallback(new EosMediaPlayer());
		}
		startRecordingIndefinitely(applicationState);
	}

	/**
     * Initiates the audio recording expecting the client to send the command to stop the recording
	 * @param applicationState identifier expected by the server to perform a custom analysis.
     */
	public void startRecordingIndefinitely(String applicationState) {
		// -1 means no time limit, so no end marker is set on the recorder.
		startRecording(-1,applicationState);
	}

	/**
	 * Initiates the audio recording
	 * 
	 * @param totalDuration indicates how many milliseconds the user wants to record. 
	 * 			Pass this param to -1 to record until the system is indicated to finish it.
	 * @param applicationState identifier expected by the server to perform a custom analysis.
	 */
	public void startRecording(int totalDuration, String applicationState) {
		// Each call builds a new recorder and session, after stopping the earlier recorder.
		stopRecording();
		audioRecorder = new AudioRecorder();
		currentRecordingSession = new RecordingSession(networkContext.getBaseAddress());						 
		networkContext.getPreferences().resolveSession(currentRecordingSession);
				
		audioRecorder.preSetup(currentRecordingSession);
		pipeline.setupSession(currentRecordingSession);
		
		// If the server does not create a recognizer, nothing is recorded and no error is raised
		// here.
		if(networkServicesProvider.createRecognizer(networkContext, currentRecordingSession, applicationState))
		{				
			// The recorder delivers 100 ms frames. The frame length is set on the session here and
			// is then read by the processors when they start.
			audioRecorder.postSetup(currentRecordingSession, 100, totalDuration); // setup the audio recorder to pass data to the pipeline each 100 ms
			// after this recording session is set then we can start feeding data 
			// at this point the controller has a valid session
			try {
				// The feed address has to be set before start, because frames reach the network
				// controller as soon as recording begins.
				networkTransferProvider.setFeedingAddress(currentRecordingSession.getFeedURL());
				
				audioRecorder.setProcessor(pipeline);
				audioRecorder.start(currentRecordingSession); 
			} catch (Exception e) {
				listener.onError(new SyriNexException(ExceptionKind.Internal, e.getMessage()));
			}
		}
	}

	/**
	 * Stops the current recording and disposes the resources.
	 */
	public void stopRecording() {
		// Does nothing if recording was never started.
		if (audioRecorder != null && currentRecordingSession != null) {
			audioRecorder.stop(currentRecordingSession);
		}
	}
	
	/**
	 * Dispose the resources if the session is active
	 */
	public void dispose() {
		stopRecording();
		networkController.stop();
	}	
}
