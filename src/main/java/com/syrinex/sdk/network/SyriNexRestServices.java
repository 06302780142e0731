/*
 * Talks to the recognition server over HTTP with a pooled Apache client and reports each outcome
 * through the listener. The expected order starts with authenticate, which stores an access token
 * and applies server preferences to the NetworkContext. createRecognizer then sends the audio
 * format and copies the token, thresholds and server session ID into the RecordingSession. After
 * that come sendRecordingFinished and getAnalysisResultStatus. Later calls read state written by
 * earlier ones, so skipping a step leaves tokens unset. Requests send and accept JSON, and the
 * three later calls authenticate with an AccessToken header.
 */
package com.syrinex.sdk.network;

import android.util.Log;

import com.syrinex.sdk.AnalysisResult;
import com.syrinex.sdk.SyriNexEventsListener;
import com.syrinex.sdk.exceptions.ExceptionKind;
import com.syrinex.sdk.exceptions.SyriNexAuthenticationException;
import com.syrinex.sdk.exceptions.SyriNexException;
import com.syrinex.sdk.exceptions.SyrinexNetworkException;
import com.syrinex.sdk.util.StringConversion;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SyriNexRestServices implements NetworkServicesProvider {
	/**
	 * Shared by all requests; the ThreadSafeClientConnManager lets calls from different threads
	 * use this one instance.
	 */
	private final HttpClient httpClient;
	/**
	 * Receives every success, error and result callback; the checked exceptions of each request
	 * are caught and passed to onError as SyriNex exceptions.
	 */
	private final SyriNexEventsListener listener;

	public SyriNexRestServices(SyriNexEventsListener listener) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
	    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

	    HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

	    // Pooling manager, so several requests may be in flight at once; each response body must
	    // be read or consumed to return its connection to the pool.
	    ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, schemeRegistry);

	    httpClient = new DefaultHttpClient(mgr, params);
		

		this.listener = listener;
	}

	public void authenticate(NetworkContext context) {
		Log.i("SyriNex", "Beginning authentication on: " + context.getAuthenticationAddress());

		HttpPost request = new HttpPost(context.getAuthenticationAddress());
		// Values are inserted as they are: for appID "a1" and appToken "t1" the body is
		// {"appID":"a1","appToken":"t1"}.
		String requestString = String.format("{\"appID\":\"" + context.getAppID() + "\",\"appToken\":\"" + context.getAppToken() + "\"}");

		try {
			request.setEntity(new StringEntity(requestString));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Log.d("SyriNex", "Authentication POST for appID: " + context.getAppID());
		
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-type", "application/json");
		try {
	    	HttpResponse response = httpClient.execute(request);
			// Any status other than 200 is reported with the HTTP status code and reason phrase,
			// and the body is discarded, which releases the connection.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				EntityUtils.consume(response.getEntity());
				Log.e("SyriNex", "Failed to authenticate: " + response.getStatusLine().getReasonPhrase());
	        	listener.onError(new SyriNexAuthenticationException(response.getStatusLine().getStatusCode(), "Failed to authenticate: " + response.getStatusLine().getReasonPhrase()));
			} else {
				String content = StringConversion.convertStreamToString(response.getEntity().getContent());
				Log.d("SyriNex", "Authentication response received");
				
				JSONObject jsonObject = new JSONObject(content);
				// A missing "success" field counts as failure. The server's "message" is reported
				// when present, falling back to the HTTP reason phrase with status 200.
				if (jsonObject.optBoolean("success", false)) {
					// Date(long) reads "validity" as milliseconds since the epoch. A success reply
					// without accessToken or validity throws JSONException and is reported as an
					// Internal error.
					context.setAuthenticationToken(new AuthenticationToken(jsonObject.getString("accessToken"), new Date(jsonObject.getLong("validity"))));
					
		        	// The token is stored before this callback, but preferences are applied only
		        	// after it returns, so the listener still sees the previous preference values.
		        	listener.onAuthenticationSuccess();
		        	
		        	context.getPreferences().setupPreferencesFromJson(jsonObject);
		        } else {
		        	listener.onError(new SyriNexAuthenticationException(response.getStatusLine().getStatusCode(), jsonObject.optString("message", response.getStatusLine().getReasonPhrase())));
		        }
			}
		} catch (ClientProtocolException e) {
			// Transport failures carry status 0 because no HTTP response was received.
			listener.onError(new SyrinexNetworkException(ExceptionKind.ServerSide, e.getMessage(), 0));
		} catch (IOException e) {
			listener.onError(new SyrinexNetworkException(ExceptionKind.ServerSide, e.getMessage(), 0));
		} catch (JSONException e) {
			listener.onError(new SyriNexException(ExceptionKind.Internal, e.getMessage()));
		}
    }

	/**
	 * Returns true only for HTTP 200 with "success" true. It reads the stored access token, so a
	 * successful authenticate must come first.
	 */
	public boolean createRecognizer(NetworkContext context, RecordingSession recordingSession, String slot) {
		try {
			Log.i("SyriNex", "Creating the recognizer token on: " + context.getCreateURL());
			HttpPost request = new HttpPost(context.getCreateURL());

			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");
			request.setHeader("AccessToken", context.getAuthenticationToken().getToken());
	
			// statusName is sent as JSON null when no slot is given
			String requestString = String.format("{\"statusName\": %s, \"audioSpec\":{ \"codec\":\"%s\",\"sampleSize\":%d,\"sampleFrequency\":%d}}",
					slot == null ? null : "\"" + slot + "\"",
					recordingSession.getEncoder(), 
					recordingSession.getEncodedSampleSize(), 
					recordingSession.getEncodedFrameRate());
	
			// With slot "main" and the defaults, the body is {"statusName": "main", "audioSpec":{
			// "codec":"pcm","sampleSize":16,"sampleFrequency":8000}}; the encoded sample size and
			// rate are sent, not the raw ones.
			request.setEntity(new StringEntity(requestString));

			Log.d("SyriNex", "Encoding parameters: " + requestString);

			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				EntityUtils.consume(response.getEntity());
	        	listener.onError(new SyriNexException(ExceptionKind.ServerSide, "Create recognizer failed with error (" + response.getStatusLine().getStatusCode() + ") ( " + response.getStatusLine().getReasonPhrase() + ")"));
	        	return false;
			} else {
				String content = StringConversion.convertStreamToString(response.getEntity().getContent());
				Log.i("SyriNex", "Create recognizer success: " + content);
	
		        JSONObject jsonObject = new JSONObject(content);
		        if (jsonObject.optBoolean("success", false)) {
					// The thresholds come from preferences that authenticate filled in. The
					// session token is set last, and the session's endpoint URIs embed it.
					recordingSession.setAuthenticationToken(context.getAuthenticationToken().getToken());
					recordingSession.setThreshDb(context.getPreferences().getThreshDb());
					recordingSession.setThreshFrac(context.getPreferences().getThreshFrac());
		        	recordingSession.setSessionToken(jsonObject.getString("sessionID"));
		        	listener.onCreateRecognizerSuccess();
		
		        	return true;
		        } else {
		        	// getString throws if the reply lacks "status"; the JSONException branch then
		        	// reports an Internal error and the method still returns false.
		        	listener.onError(new SyriNexException(ExceptionKind.ServerSide, "Could not create a recording session: " + jsonObject.getString("status")));
		        	return false;
		        }
	        }
		} catch (MalformedURLException e) {
	    	listener.onError(new SyriNexException(ExceptionKind.Internal, e.getMessage()));
		} catch (URISyntaxException e) {
			listener.onError(new SyriNexException(ExceptionKind.Internal, e.getMessage()));
		} catch (ClientProtocolException e) {
			listener.onError(new SyrinexNetworkException(ExceptionKind.ServerSide, e.getMessage(), 0));
		} catch (IOException e) {
			listener.onError(new SyrinexNetworkException(ExceptionKind.ServerSide, e.getMessage(), 0));
		} catch (IllegalStateException e) {
			listener.onError(new SyriNexException(ExceptionKind.Internal, e.getMessage()));
		} catch (JSONException e) {
			listener.onError(new SyriNexException(ExceptionKind.Internal, e.getMessage()));
		}
		
		// Reached only after a caught exception, whose error has already been sent to the
		// listener.
		return false;
	}
	
	/**
	 * Tells the server the upload is over. Nothing is returned, so callers learn of a failure only
	 * through the listener.
	 */
	public void sendRecordingFinished(RecordingSession session) {
		Log.i("SyriNex", "Sending the client done signal...");
		try {
			URI uri = session.getClientDoneSignalerURL();
			Log.i("SyriNex", "Sending done signal to " + uri);
			HttpPost request = new HttpPost(uri);
	
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");
			request.setHeader("AccessToken", session.getAuthenticationToken());
			HttpResponse response = httpClient.execute(request);
			// The body is not used; discarding it releases the connection.
			EntityUtils.consume(response.getEntity());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e("SyriNex", "sendDoneSignal failed with error (" + response.getStatusLine().getStatusCode() + ") ( " + response.getStatusLine().getReasonPhrase() + ")");
	        	// A rejected signal reports both an error and an error AnalysisResult for the
	        	// session; the exception branches below report only the error.
	        	listener.onError(new SyrinexNetworkException(ExceptionKind.ServerSide, response.getStatusLine().getReasonPhrase(), response.getStatusLine().getStatusCode()));
	        	
	        	listener.onAnalysisProcessingResult(AnalysisResult.makeErrorForSession(session));
	        }
			else {
				Log.i("SyriNex", "sendDoneSignal success");
			}
		} catch (MalformedURLException e) {
	    	listener.onError(new SyriNexException(ExceptionKind.Internal, e.getMessage()));
		} catch (URISyntaxException e) {
			listener.onError(new SyriNexException(ExceptionKind.Internal, e.getMessage()));
		} catch (ClientProtocolException e) {
			listener.onError(new SyrinexNetworkException(ExceptionKind.ServerSide, e.getMessage(), 0));
		} catch (IOException e) {
			listener.onError(new SyrinexNetworkException(ExceptionKind.ServerSide, e.getMessage(), 0));
		}					

	}
	
	/**
	 * GETs the result endpoint, builds an AnalysisResult from the JSON body, passes it to the
	 * listener and returns it; it returns null whenever an exception is caught.
	 */
	public AnalysisResult getAnalysisResultStatus(RecordingSession session) {
		Log.i("SyriNex", "Processing results...");
        AnalysisResult result = null;
		try {
			Log.i("SyriNex", "Result uri is: " + session.getResultURI());
	        HttpGet request = new HttpGet(session.getResultURI());
	        
	        request.setHeader("Accept", "application/json");
	        request.setHeader("Content-type", "application/json");
	        request.setHeader("AccessToken", session.getAuthenticationToken());
	        HttpResponse response = httpClient.execute(request);
	        // The HTTP status is not checked, so an error response body is parsed too; a body that
	        // is not JSON lands in the JSONException branch.
	        String content = StringConversion.convertStreamToString(response.getEntity().getContent());
	        
	        JSONObject jsonObject = new JSONObject(content);
        
	        result = new AnalysisResult(jsonObject);
	        
	        listener.onAnalysisProcessingResult(result);
		} catch (MalformedURLException e) {
	    	listener.onError(new SyriNexException(ExceptionKind.Internal, e.getMessage()));
		} catch (URISyntaxException e) {
			listener.onError(new SyriNexException(ExceptionKind.Internal, e.getMessage()));
		} catch (ClientProtocolException e) {
			listener.onError(new SyrinexNetworkException(ExceptionKind.ServerSide, e.getMessage(), 0));
		} catch (IOException e) {
			listener.onError(new SyrinexNetworkException(ExceptionKind.ServerSide, e.getMessage(), 0));
		} catch (JSONException e) {
			
			// For an unparseable reply, the listener gets an error result for the session first
			// and the error afterwards.
			listener.onAnalysisProcessingResult(AnalysisResult.makeErrorForSession(session));
			
			listener.onError(new SyriNexException(ExceptionKind.Internal, e.getMessage()));
		}
		
		return result;
	}

	/**
	 * Marks the given result as cancelled and reports it through the same callback as a finished
	 * analysis; no request is sent to the server.
	 */
	public void cancelAnalysis(AnalysisResult analysis) {
		analysis.cancel();
		
        listener.onAnalysisProcessingResult(analysis);
	}
}
