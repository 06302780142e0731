package com.syrinex.sdk.network;

import android.util.Log;

import com.syrinex.sdk.util.PreferencesManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A class that represents a network context. Used by the NetworkController and NetworkTransferProvider objects
 * to store intermediate data
 * 
 */
public class NetworkContext {
	private PreferencesManager preferencesManager;
	private final String appID;
	private final String appToken;
	private URI authenticationAddress;
	private URL baseAddress;
	
	/**
	 * This stays null until setAuthenticationToken is called. authenticate is expected to set it.
	 */
	private AuthenticationToken authenticationToken;
	
	/**
	 * Returns the Preferences manager object attached to the network context
	 * @return the preferences manager
	 */
	public PreferencesManager getPreferences() {
		return preferencesManager;
	}
	
	/**
	 * Returns the current authentication Token
	 * @return the authentication token object
	 */
	public AuthenticationToken getAuthenticationToken() {
		return authenticationToken;
	}
	
	/**
	 * Changes the authentication token
	 * @param authenticationToken
	 */
	public void setAuthenticationToken(AuthenticationToken authenticationToken) {
		this.authenticationToken = authenticationToken;
	}
	
	
	
	/**
	 * The Base URL address the NetworkContext will issue calls to on the relative address
	 * @return the Base URL
	 */
	public URL getBaseAddress() {
		return baseAddress;
	}
	
	/**
	 * the Authentication address where to access
	 * @return the URI address
	 */
	public URI getAuthenticationAddress() {
		return authenticationAddress;
	}

	/**
	 * Returns the recognizer address returns the address that will be used
	 * to create the recognizer
	 * @return the address
	 * @throws MalformedURLException iff the base address is not a valid url
	 * 		   java.net.URISyntaxException iff the uri is not ok
	 */
	public URI getCreateURL() throws MalformedURLException, URISyntaxException {
		// Resolution is relative, so baseAddress must end in '/'. Example: .../api/0.1/ resolves
		// to .../api/0.1/recognizer/create/. Without the slash, "0.1" itself would be replaced.
		return  new URL(baseAddress, "recognizer/create/").toURI();
	}
	
	/**
	 * Returns The SyriNex Application ID.
	 * @return the string
	 */
	public String getAppID() {
		return appID;
	}

	


	/**
	 * Returns The SyriNex Application Token.
	 * @return the string
	 */
	public String getAppToken() {
		return appToken;
	}
	
	/**
	 * Constructs a new Network Context Object using SyriNex Credential tokens
	 * @param syriNexAppId the syrinex application id
	 * @param syriNexAppToken the syrinex application token
	 */
	public NetworkContext(String syriNexAppId, String syriNexAppToken ) {
		this.appID = syriNexAppId;
		this.appToken = syriNexAppToken;
		preferencesManager = new PreferencesManager();
		
		try {
			// Both addresses are fixed literals. The catch blocks only log an error, and Java
			// assertions are off by default, so the checks below do not run by default.
			baseAddress = new URL("http://sandbox.voiceservice.example:8080/resources/api/0.1/");
			authenticationAddress = new URI("http://sandbox.voiceservice.example:8080/resources/appAuth");
		} catch (MalformedURLException e) {
			Log.e("SyriNex", "Default NetworkContext initialization shouldn't create errors");
		} catch (URISyntaxException e) {
			Log.e("SyriNex","Default NetworkContext initialization shouldn't create errors");
		}
		assert baseAddress != null;
		assert authenticationAddress!=null;
	}
	
	/**
	 * Constructs a new Network Context Object using SyriNex Credential tokens. It will contact
	 * the sandbox environment
	 * @param syriNexAppId the syrinex application id
	 * @param syriNexAppToken the syrinex application token
	 * @param apiVersion the version (ex: 0.1)
	 * @throws MalformedURLException 
	 * @throws URISyntaxException 
	 */
	public NetworkContext(String syriNexAppId, String syriNexAppToken,  String apiVersion) throws MalformedURLException, URISyntaxException {
		// The sandbox host is used as baseAuthURL, and the API version is the one the caller
		// gives.
		this(syriNexAppId, syriNexAppToken, "http://sandbox.voiceservice.example:8080/", apiVersion);
	}

	/**
	 * Constructs a new Network Context Object using SyriNex Credential tokens.
	 * @param syriNexAppId the syrinex application id
	 * @param syriNexAppToken the syrinex application token
	 * @param baseAuthURL the base current url without appauth/ or api version
	 * @param apiVersion the version (ex: 0.1)
	 * @throws MalformedURLException 
	 * @throws URISyntaxException 
	 */
	public NetworkContext(String syriNexAppId, String syriNexAppToken,  String baseAuthURL, String apiVersion) throws MalformedURLException, URISyntaxException {
		this.appID = syriNexAppId;
		this.appToken = syriNexAppToken;
		preferencesManager = new PreferencesManager();		
		baseAddress = new URL(new URI(baseAuthURL + "/resources/api/" + apiVersion+ "/").normalize().toString());
		authenticationAddress = new URI(new URI(baseAuthURL + "/resources/appAuth").normalize().toString());
	}
	
	


}
