/*
 * Posts recorded audio chunks as JSON to one configured URI and reports whether the server wants
 * more. setFeedingAddress must be called first, because it stores the URI and builds the pooled,
 * thread-safe client that sendVoiceData reuses. Each call Base64-encodes a chunk with its sequence
 * number and a final-feed flag, blocks until the server answers, and reads the JSON reply.
 */
package com.syrinex.sdk.network;

import android.util.Log;

import com.syrinex.sdk.util.Base64;
import com.syrinex.sdk.util.StringConversion;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class HttpPostNetworkTransferProvider implements NetworkTransferProvider{

	private URI postAddress;
	private HttpClient client;

	public void setFeedingAddress(URI postAddress) {
		this.postAddress = postAddress;
		/** default port when the address has none **/
		int addressPort = this.postAddress.getPort();
		// URI.getPort returns -1 when the address names no port, so 80 is used.
		if(addressPort == -1) addressPort = 80;
		/** setup client **/
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the plain "http" scheme is registered, on the address's port.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), addressPort));
		HttpParams params = new BasicHttpParams();
		// Pooled connections are reused without a staleness check beforehand.
		params.setParameter("http.connection.stalecheck",false);
		ConnManagerParams.setMaxTotalConnections(params, 10);
		// Allows up to 10 connections in total and per route; the 3000 ms timeout limits how long
		// a request waits to get a pooled connection.
		ConnManagerParams.setTimeout(params, 3000);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {            
			public int getMaxForRoute(HttpRoute route) {
				return 10;
			}
		});
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// The thread-safe manager lets several threads call sendVoiceData at once on this shared
		// client.
		ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		client = new DefaultHttpClient (connManager, params);
		
	}
	
	/**
	 * Sends voice data and waits for the server response
	 * @param data the data, null for the final feed
	 * @param sequence the sequence number of the data
	 * @param session the recording session
	 * @return true if the remote party was able to consume it or false if not
	 */
	public boolean sendVoiceData(byte[] data, int sequence, RecordingSession session) throws Exception{

		Log.i("SyriNex","Post address: " + postAddress + " sequence: " + sequence);
		final HttpPost httpPost = new HttpPost(postAddress);
		httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/json");
        httpPost.setHeader("AccessToken",session.getAuthenticationToken());
		// Example: sequence 3 with data gives {"sequence": 3 ,"data":"<base64>", "finalFeed":
		// false }; null data gives an empty data string and finalFeed true.
		String encodedData = String.format("{\"sequence\": %d ,\"data\":\"%s\", \"finalFeed\": %s }", sequence, data == null ? "" : Base64.encodeBytes(data), data == null ? "true" : "false");
		// Only the first 30 characters are logged, so the audio payload stays out of the log.
		String logData = encodedData.substring(0, 30);
		logData += "...\",";
		logData += String.format("\"finalFeed\": %s }", data == null ? "true" : "false");
		Log.d("SyriNex", "encoded data: " + logData);
		
		httpPost.setEntity(new StringEntity(encodedData));
		long before = System.currentTimeMillis();
		// Blocks until the server answers; I/O errors propagate to the caller.
		HttpResponse response = client.execute(httpPost);
        
        Log.i("SyriNex","Sequence: " + sequence + " Spent " + (System.currentTimeMillis() - before) + " msecs in http post, data size was: " + encodedData.length());
		int status = response.getStatusLine().getStatusCode();
		
		// The body is read before the status is checked, so it can be logged in every case.
		String responseStr = StringConversion.convertStreamToString(response.getEntity().getContent());
		
		Log.d("SyriNex", "Feed response:" + responseStr);
        if (status == HttpStatus.SC_OK) {
        	boolean ok = false;
        	try{
        		JSONObject msgResponse = new JSONObject(responseStr);
        		// True only when "success" is true and "status" is exactly CONTINUE_FEEDING;
        		// missing fields default to false and "", and malformed JSON leaves ok false.
        		ok = msgResponse.optBoolean("success", false) && msgResponse.optString("status", "").equals("CONTINUE_FEEDING");
        	}catch (Exception e) { //cannot do much more
    		}
        	return ok;
        }

        // Any status other than 200 counts as not consumed.
        return false;	
	}

}
