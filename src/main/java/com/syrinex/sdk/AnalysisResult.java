/*
 * Holds one server-side analysis of a recording session, filled from a JSON object or built as a
 * failure placeholder for a session. Status and result-type text from the JSON is mapped to enum
 * constants, falling back to NONE for unknown text, and isPendingStatus tells whether the analysis
 * is still running. Equality, hash code and ordering all use only the session id, so two results
 * for the same session count as the same entry in sets, maps and sorted collections.
 */
package com.syrinex.sdk;

import com.syrinex.sdk.network.RecordingSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model class that represents an analysis result
 */
public class AnalysisResult implements Comparable<AnalysisResult> {

	/**
	 * Each constant's toString gives a readable description rather than the constant name, so
	 * fromString below matches the constant names, not these texts.
	 */
	public enum Status {
		NONE {
			public String toString(){
				return "None";
			}
		},
		INITIALISED{
			public String toString(){
				return "Initialized";
			}
		},
		GATHERING_DATA_FROM_CLIENT{
			public String toString(){
				return "The client is sending pending data to the server";
			}
		},
		WAITING_RESPONSE_FROM_RECOGNIZER{
			public String toString(){
				return "Waiting a response from the recognizer";
			}
		},
		FINALIZED_WITH_ERROR{
			public String toString(){
				return "An error ocurred";
			}
		},
		FINALIZED_WITH_ERROR_MAXIMUM_RETRIES{
			public String toString(){
				return "The system reached the maximum retries for the analysis result";
			}
		},
		FINALIZED_BY_DESTROY_SIGNAL{
			public String toString(){
				return "Finalized by a destroy signal";
			}
		},
		FINALIZED{
			public String toString(){
				return "Finalized";
			}
		};
		
		/**
		 * Matches exact, case-sensitive names; any other text falls back to NONE, and a null
		 * argument throws NullPointerException from equals.
		 */
		public static Status fromString(String statusText)
		{
			if(statusText.equals("NONE"))
			{
				return NONE;
			}
			else if(statusText.equals("INITIALISED"))
			{
				return INITIALISED;
			}
			else if(statusText.equals("GATHERING_DATA_FROM_CLIENT"))
			{
				return GATHERING_DATA_FROM_CLIENT;
			}
			else if(statusText.equals("WAITING_RESPONSE_FROM_RECOGNIZER"))
			{
				return WAITING_RESPONSE_FROM_RECOGNIZER;
			}
			else if(statusText.equals("FINALIZED_WITH_ERROR"))
			{
				return FINALIZED_WITH_ERROR;
			}
			else if(statusText.equals("FINALIZED_BY_DESTROY_SIGNAL"))
			{
				return FINALIZED_BY_DESTROY_SIGNAL;
			}			
			else if(statusText.equals("FINALIZED"))
			{
				return FINALIZED;
			}
			return NONE;
		}
		
		/**
		 * Indicates if the status regards that the analysis is in progress or not
		 * 
		 * @return True if the analysis is in progress, False if the analysis is finished (error or success)
		 */
		public boolean isPendingStatus() {
			// Example: WAITING_RESPONSE_FROM_RECOGNIZER and NONE give true, while
			// FINALIZED_WITH_ERROR_MAXIMUM_RETRIES gives false.
			return (this != FINALIZED_BY_DESTROY_SIGNAL 
					&& this != FINALIZED_WITH_ERROR 
					&& this != FINALIZED 
					&& this != FINALIZED_WITH_ERROR_MAXIMUM_RETRIES);
		}
	};
	
	public enum ResultType
	{
		NONE, VALID, EMPTY;
		
		/**
		 * Same fallback rule as Status.fromString: unknown text gives NONE.
		 */
		public static ResultType fromString(String resultType)
		{
			if(resultType.equals("NONE"))
			{
				return NONE;
			}
			if(resultType.equals("VALID"))
			{
				return VALID;
			}
			if(resultType.equals("EMPTY"))
			{
				return EMPTY;
			}
			return NONE;
		}
	};
	
	private String sessionId;
	private String creationDate;
	private String finishDate;
	private int lastSequence;
	private Status status;
	private boolean success;
	private int length;
	private int pieces;
	private String resultText;
	private ResultType resultType;

	public String getSessionId() {
		return sessionId;
	}

	public int getPieces() {
		return pieces;
	}

	public int getLength() {
		return length;
	}

	public int getLastSequence() {
		return lastSequence;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public String getFinishDate() {
		return finishDate;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getAnalysisResultText() {
		return resultText;
	}

	public ResultType getAnalysisResultType() {
		return resultType;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * getString, getInt and getBoolean throw JSONException when a key is missing or has the wrong
	 * type, so those fields are required; finished and result are optional and become an empty
	 * string when absent.
	 */
	public AnalysisResult(JSONObject json) throws JSONException {
		sessionId = json.getString("sessionID");
		creationDate = json.getString("created");
		finishDate = json.optString("finished");
		lastSequence = json.getInt("lastSequence");
		status = Status.fromString(json.getString("status"));
		success = json.getBoolean("success");
		length = json.getInt("length");
		pieces = json.getInt("pieces");
		resultText = json.optString("result", "");
		resultType = ResultType.fromString(json.getString("resultType"));
	}

	private AnalysisResult() {
	}

	/**
	 * Builds a failure result for a session with no server answer: lastSequence, length and pieces
	 * stay 0 and resultText stays null, while the session token becomes the id so the result
	 * equals any real result for that session.
	 */
	public static AnalysisResult makeErrorForSession(RecordingSession session) {
		AnalysisResult result = new AnalysisResult();
		result.sessionId = session.getSessionToken();
		result.creationDate = "N/A";
		result.finishDate = "N/A";
		result.status = Status.FINALIZED_WITH_ERROR; 
		result.success = false;
		result.resultType = ResultType.NONE;
		return result;
	}

	@Override
	public String toString() {
		return "{ SessionId: " + sessionId + " creationDate: " + creationDate
				+ " finishDate: " + finishDate + " lastSequence: "
				+ lastSequence + " status: " + status + " success: " + success
				+ " length: " + length + " pieces: " + pieces + " resultType: "
				+ resultType + " resultText: " + resultText + "}";
	}

	@Override
	public int compareTo(AnalysisResult another) {
		// Orders lexicographically by session id, matching equals and hashCode.
		return this.sessionId.compareTo(another.sessionId);
	}

	/**
	 * Two analysis results are equal if the session Id is the same
	 * @return true if both analysis have the same session ID
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof AnalysisResult) {
			return ((AnalysisResult) o).sessionId.equals(sessionId);
		}
		// For an argument that is not an AnalysisResult this is Object identity, which is false
		// here.
		return super.equals(o);
	}

	/**
	 * Two analysis results are equals if the session ID is the same
	 * @return The hash code for the session Id
	 */
	@Override
	public int hashCode() {
		return sessionId.hashCode();
	}

	/**
	 * Cancels the analysis result. If the system is processing this analysis
	 * result, this method interrupts/discards the processing
	 */
	public void cancel() {
		// Only changes the status; since the new status is a finished one, isPendingStatus then
		// returns false.
		this.status = Status.FINALIZED_WITH_ERROR_MAXIMUM_RETRIES;
	}

}
