/*
 * Holds one recognition session's state: the server base address, the access and session tokens,
 * the audio format the server is told about, and two threshold values. The constructor fills in
 * format defaults. The REST layer later copies in the access token, the thresholds and the server
 * session ID. The URI getters then build endpoint addresses by resolving
 * "recognizer/<sessionToken>..." against the base address.
 */
package com.syrinex.sdk.network;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class RecordingSession {

	private final URL address;
	private String sessionToken;
	private String authenticationToken;

	private int sampleSize;
	private int encodedSampleSize;
	private int frameLength;
	private int frameRate;
	private int encodedFrameRate;
	private String encoder;

	private float mThreshDb;
	private float mThreshFrac;
	
	public int getSampleSize() {
		return sampleSize;
	}
	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}
	public int getEncodedSampleSize() {
		return encodedSampleSize;
	}
	public void setEncodedSampleSize(int sampleSize) {
		this.encodedSampleSize = sampleSize;
	}
	public int getFrameRate() {
		return frameRate;
	}
	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}
	public int getEncodedFrameRate() {
		return encodedFrameRate;
	}
	public void setEncodedFrameRate(int frameRate) {
		this.encodedFrameRate = frameRate;
	}
	public int getFrameLength() {
		return frameLength;
	}
	public void setFrameLength(int frameLength) {
		this.frameLength = frameLength;
	}
	public String getEncoder() {
		return encoder;
	}

	public void setEncoder(String encoder) {
		this.encoder = encoder;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}
	public float getThreshDb() {
		return mThreshDb;
	}
	public float getThreshFrac() {
		return mThreshFrac;
	}
	public void setThreshDb(float threshDb) {
		mThreshDb = threshDb;
	}
	public void setThreshFrac(float threshFrac) {
		mThreshFrac = threshFrac;
	}
	public String getSessionToken() {
		return sessionToken;
	}
	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public RecordingSession(URL address) {
		this.address = address;
		// Defaults describe 16-bit PCM at 8000 on both the raw and encoded sides. createRecognizer
		// sends only the encoder name and the encoded pair.
		encoder = "pcm";
		frameLength = 800;
		sampleSize = 16;
		frameRate = 8000;
		encodedSampleSize = 16;
		encodedFrameRate = 8000;
		mThreshFrac = 0.33f;
		mThreshDb = 6.0f;
	}
	
	/**
	 * The session token is only known after createRecognizer succeeds, and each getter
	 * concatenates whatever token is set at the moment it is called.
	 */
	public URI getFeedURL() throws MalformedURLException, URISyntaxException {
		return new URL(address, "recognizer/" + sessionToken + "/feed").toURI();
	}
	
	public URI getRecognizerInformationURL() throws URISyntaxException, MalformedURLException {
		return new URL(address, "recognizer/" + sessionToken).toURI();
	}

	// Apps signals to server that it finished uploading
	public URI getClientDoneSignalerURL() throws URISyntaxException, MalformedURLException {
		return new URL(address, "recognizer/" + sessionToken + "/signaler/CLIENT_FINISHED").toURI();
	}

	/**
	 * Builds the same URI as getRecognizerInformationURL; getAnalysisResultStatus issues its GET
	 * here.
	 */
	public URI getResultURI() throws URISyntaxException,
			MalformedURLException {
		return new URL(address, "recognizer/" + sessionToken).toURI();
	}

}
