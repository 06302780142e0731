package com.syrinex.sdk;

import com.syrinex.sdk.network.NetworkServicesProvider;
import com.syrinex.sdk.network.NetworkTransferProvider;
import com.syrinex.sdk.util.AudioProcessingPipeline;

/**
 * 
 * This class us used by the SDK's {@link SyriNex} class to get a chance to replace or change the functionality of the SDK
 * for each of the main object's the SDK provides for the common use.
 *
 */
public interface SyrinexObjectsProxy {
	/**
	 * It is called by the {@link SyriNex} SDK class when the object is about to be created and the proxy will
	 * change the initial object for a new one or simply return the initial object for the same behavior by
	 * default..
	 * 
	 * This is a good place to provide an object that wrapped/extend the default object to add an enhanced
	 * functionality.
	 * 
	 * @param currentProvider is the order {@link NetworkServicesProvider} that the SDK creates for the life of the Syrinex
	 * instance
	 * @return you must return the same object or and object implementing {@link NetworkServicesProvider}
	 */
	public NetworkServicesProvider onAttachingServicesProvider(NetworkServicesProvider currentProvider);
	/**
	 * It is called by the {@link SyriNex} SDK class when the object is about to be created and the proxy will
	 * change the initial object for a new one or simply return the initial object for the same behavior by
	 * default.
	 * 
	 * @param currentProvider is the default {@link NetworkTransferProvider} the SDK is about to use
	 * 
	 * @return you must return the same object or and object implementing {@link NetworkTransferProvider} or any of
	 * its subclasses.
	 */
	public NetworkTransferProvider onAttachingTransferProvider(NetworkTransferProvider currentProvider);
	/**
	 * It is called by the {@link SyriNex} SDK class when the object is about to be created with the default
	 * SDK's implementation and specially when the starts the audio pipeline that is going to be used to track
	 * the live audio recording voice.
	 * 
	 * @param p is the default or current {@link AudioProcessingPipeline} that so far represent the Audio pipeline
	 * that the SDK uses along the life of the Syrinex object session.
	 */
	public void onAttachingAudioPipeline(AudioProcessingPipeline p);

}
