/*
 * Stand-in for the SyriNex speech server, which cannot be had here. An in-process HTTP server on a
 * free loopback port (the JDK's com.sun.net.httpserver) that serves what SyriNexRestServices and
 * HttpPostNetworkTransferProvider call. It recognizes no speech: every answer is computed from the
 * requests it was sent, and its result text says what it received.
 */
package com.syrinex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syrinex.sdk.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechServer {

	/** One recognizer: what it was asked for and what it received. */
	private static class Recognizer {
		final String id = UUID.randomUUID().toString();
		final String token;
		final JSONObject audioSpec;
		final Date created = new Date();
		int pieces;
		int bytes;
		int lastSequence = -1;
		long gatheringEnded;

		Recognizer(String token, JSONObject audioSpec) {
			this.token = token;
			this.audioSpec = audioSpec;
		}
	}

	private static final String API = "/resources/api/" + Version.SERVER_VERSION + "/recognizer/";

	private final HttpServer server;
	private final String appId;
	private final String appToken;
	private final JSONArray audioSpecs = new JSONArray();
	private final Set<String> accessTokens = new HashSet<String>();
	private final Map<String, Recognizer> recognizers = new HashMap<String, Recognizer>();
	private String autoGateDb = "6.0";
	private String autoGateFrac = "0.33";
	private long analysisMillis;

	/**
	 * Starts the server with its own app id and token and the audio specs it prefers, each
	 * "codec/sampleFrequency/sampleSize", for example "pcm/8000/16".
	 */
	public SpeechServer(String appId, String appToken, String... specs) throws IOException, JSONException {
		this.appId = appId;
		this.appToken = appToken;
		for (String spec : specs) {
			String[] parts = spec.split("/");
			audioSpecs.put(new JSONObject().put("codec", parts[0]).put("sampleFrequency", Integer.parseInt(parts[1]))
					.put("sampleSize", Integer.parseInt(parts[2])));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/resources/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The auto-gate thresholds it sends on authentication, as strings, as the server does. */
	public synchronized void setAutoGate(String db, String frac) {
		autoGateDb = db;
		autoGateFrac = frac;
	}

	/** How long the analysis takes once gathering has ended. */
	public synchronized void setAnalysisMillis(long millis) {
		analysisMillis = millis;
	}

	/** Loses every recognizer and access token, as a restarted server does. */
	public synchronized void forgetSessions() {
		recognizers.clear();
		accessTokens.clear();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String body;
		try {
			synchronized (this) {
				String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String token = exchange.getRequestHeaders().getFirst("AccessToken");
				String path = exchange.getRequestURI().getPath();
				Object answer;
				if (path.equals("/resources/appAuth")) {
					answer = authenticate(new JSONObject(request));
				} else if (path.startsWith(API + "create")) {
					answer = accessTokens.contains(token) ? create(token, new JSONObject(request).getJSONObject("audioSpec")) : null;
				} else {
					String[] parts = path.substring(API.length()).split("/");
					Recognizer recognizer = recognizers.get(parts[0]);
					if (recognizer == null) {
						throw new IllegalArgumentException("No recognizer " + parts[0]);
					}
					if (!recognizer.token.equals(token)) {
						answer = null;
					} else if (parts.length == 1) {
						answer = result(recognizer);
					} else if (parts[1].equals("feed")) {
						answer = feed(recognizer, new JSONObject(request));
					} else if (parts[1].equals("signaler") && parts.length == 3 && parts[2].equals("CLIENT_FINISHED")) {
						endGathering(recognizer);
						answer = new JSONObject().put("success", true);
					} else {
						throw new IllegalArgumentException("No such call " + path);
					}
				}
				if (answer == null) {
					code = 401;
					body = "{\"success\":false,\"message\":\"Unauthorized\"}";
				} else {
					body = answer.toString();
				}
			}
		} catch (IllegalArgumentException e) {
			code = 404;
			body = e.getMessage();
		} catch (JSONException e) {
			code = 400;
			body = e.getMessage();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", code == 200 || code == 401 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject authenticate(JSONObject request) throws JSONException {
		if (!appId.equals(request.optString("appID")) || !appToken.equals(request.optString("appToken"))) {
			return null;
		}
		String accessToken = UUID.randomUUID().toString();
		accessTokens.add(accessToken);
		return new JSONObject().put("success", true).put("accessToken", accessToken)
				.put("validity", System.currentTimeMillis() + 3600000L)
				.put("serverType", new JSONObject().put("audioSpecs", audioSpecs))
				.put("autoGate", new JSONObject().put("threadDb", autoGateDb).put("threadFrac", autoGateFrac));
	}

	private JSONObject create(String token, JSONObject audioSpec) throws JSONException {
		for (int i = 0; i < audioSpecs.length(); i++) {
			if (audioSpecs.getJSONObject(i).getString("codec").equals(audioSpec.optString("codec"))) {
				Recognizer recognizer = new Recognizer(token, audioSpec);
				recognizers.put(recognizer.id, recognizer);
				return new JSONObject().put("success", true).put("sessionID", recognizer.id);
			}
		}
		return new JSONObject().put("success", false).put("status", "UNSUPPORTED_CODEC_" + audioSpec.optString("codec"));
	}

	private JSONObject feed(Recognizer recognizer, JSONObject request) throws JSONException {
		byte[] data = Base64.getDecoder().decode(request.getString("data"));
		if (data.length > 0) {
			recognizer.pieces++;
			recognizer.bytes += data.length;
		}
		recognizer.lastSequence = Math.max(recognizer.lastSequence, request.getInt("sequence"));
		if (request.getBoolean("finalFeed")) {
			endGathering(recognizer);
		}
		String status = status(recognizer);
		return new JSONObject().put("success", true).put("status", status.equals("GATHERING_DATA_FROM_CLIENT") ? "CONTINUE_FEEDING" : status);
	}

	private void endGathering(Recognizer recognizer) {
		if (recognizer.gatheringEnded == 0) {
			recognizer.gatheringEnded = System.currentTimeMillis();
		}
	}

	private String status(Recognizer recognizer) {
		if (recognizer.gatheringEnded == 0) {
			return "GATHERING_DATA_FROM_CLIENT";
		}
		return System.currentTimeMillis() < recognizer.gatheringEnded + analysisMillis ? "WAITING_RESPONSE_FROM_RECOGNIZER" : "FINALIZED";
	}

	private JSONObject result(Recognizer recognizer) throws JSONException {
		String status = status(recognizer);
		boolean finalized = status.equals("FINALIZED");
		return new JSONObject().put("sessionID", recognizer.id).put("created", recognizer.created.toString())
				.put("finished", finalized ? new Date(recognizer.gatheringEnded + analysisMillis).toString() : "")
				.put("lastSequence", recognizer.lastSequence).put("status", status).put("success", true)
				.put("length", recognizer.bytes).put("pieces", recognizer.pieces)
				.put("result", finalized ? "received " + recognizer.pieces + " pieces, " + recognizer.bytes + " bytes of "
						+ recognizer.audioSpec.optString("codec") + " audio at " + recognizer.audioSpec.optInt("sampleFrequency") + " Hz" : "")
				.put("resultType", !finalized ? "NONE" : recognizer.bytes > 0 ? "VALID" : "EMPTY");
	}
}
