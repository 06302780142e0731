/*
 * Checks how AnalysisResult reads a server reply, maps status texts to Status values and which of
 * them count as pending, and that two results compare equal by session id even when their status
 * differs.
 */
package com.syrinex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrinex.sdk.AnalysisResult.ResultType;
import com.syrinex.sdk.AnalysisResult.Status;
import com.syrinex.sdk.network.RecordingSession;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalysisResultTest {

	/**
	 * Builds a reply in the shape of a status-poll answer, with no "finished" field, varying only
	 * the session id and the status.
	 */
	private static AnalysisResult reply(String session, String status) throws Exception {
		return new AnalysisResult(new JSONObject("{\"sessionID\":\"" + session + "\",\"created\":\"c\",\"lastSequence\":4,"
				+ "\"status\":\"" + status + "\",\"success\":true,\"length\":3200,\"pieces\":5,\"result\":\"r\",\"resultType\":\"VALID\"}"));
	}

	@Test
	public void serverReplyBecomesAResult() throws Exception {
		AnalysisResult result = reply("s1", "FINALIZED");
		assertEquals(Status.FINALIZED, result.getStatus());
		assertEquals(ResultType.VALID, result.getAnalysisResultType());
		assertEquals(5, result.getPieces());
		assertEquals(3200, result.getLength());
		// The reply has no "finished" field, so the finish date comes back as an empty string
		// rather than null.
		assertEquals("", result.getFinishDate());
		assertFalse(result.getStatus().isPendingStatus());
	}

	@Test
	public void statusTextsAndPendingStates() {
		assertTrue(Status.fromString("GATHERING_DATA_FROM_CLIENT").isPendingStatus());
		// Unrecognised text maps to NONE, and NONE counts as pending, so a poller keeps waiting on
		// it.
		assertEquals(Status.NONE, Status.fromString("unknown"));
		assertTrue(Status.NONE.isPendingStatus());
		assertFalse(Status.fromString("FINALIZED_WITH_ERROR").isPendingStatus());
		assertFalse(Status.FINALIZED_WITH_ERROR_MAXIMUM_RETRIES.isPendingStatus());
	}

	@Test
	public void resultsOfOneSessionAreEqualWhateverTheirStatus() throws Exception {
		RecordingSession session = new RecordingSession(new URL("http://127.0.0.1/"));
		session.setSessionToken("s1");
		AnalysisResult error = AnalysisResult.makeErrorForSession(session);
		// Equal although one is pending and the other FINALIZED_WITH_ERROR, and although they
		// share little beyond the session id s1.
		assertEquals(reply("s1", "GATHERING_DATA_FROM_CLIENT"), error);
		assertEquals(reply("s1", "FINALIZED").hashCode(), error.hashCode());
		assertFalse(reply("s2", "FINALIZED").equals(error));
		assertEquals(Status.FINALIZED_WITH_ERROR, error.getStatus());
	}
}
