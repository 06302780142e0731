package com.syrinex.sdk.network;

import java.net.URI;

/**
 * A Network Transfer Provider exposes an interface for SyriNex Network feeding
 * actions
 *       
 */
public interface NetworkTransferProvider {
	/**
	 * Sends voice data to the remote party
	 * @param data the data
	 * @param sequence the sequence number of the data 
	 * @param context the corresponding network controller context
	 * @return true if the remote party was able to consume it or false if not
	 */
	public boolean sendVoiceData(byte[] data, int sequence, RecordingSession context) throws Exception;

	/**
	 * The transfer provider's network address. Should be an absolute address
	 * @param feedingAddress the URI address of the transfer provider
	 */
	public void setFeedingAddress(URI feedingAddress);
}
