/*
 * Streams recorded audio to the server and polls for the analysis result. start resets the polling
 * settings, registers a per-session context and queues a poller on a single-thread analysis pool.
 * onBytesReaded copies each chunk and sends it on a worker pool under a rising sequence number,
 * counting sends in flight; recordingFinished waits for that count to reach zero before reporting
 * the end of recording. A null chunk marks the final feed: it releases the poller's latch and
 * switches the poller to looping in place. stop shuts both pools down.
 */
package com.syrinex.sdk.network;

import android.util.Log;

import com.syrinex.sdk.AnalysisResult;
import com.syrinex.sdk.SyriNexEventsListener;
import com.syrinex.sdk.audio.AudioRecordingProcessor;
import com.syrinex.sdk.exceptions.ExceptionKind;
import com.syrinex.sdk.exceptions.SyriNexException;
import com.syrinex.sdk.exceptions.SyrinexNetworkException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A class that utilizes the Services and the transfer provider in order to access to the
 * SyriNex Services.
 *       
 */
public class NetworkController implements AudioRecordingProcessor{
	private final NetworkServicesProvider services;
	private final NetworkTransferProvider transferProvider;
	private final ExecutorService threadPool;
	private final ExecutorService threadPoolAnalysis;
	private final SyriNexEventsListener listener;
	/**
	 * Milliseconds slept before each status request.
	 */
	int mAnalysisPollDelay;
	/**
	 * Milliseconds the poller waits on mAnalysisEvent while a result is pending.
	 */
	int mAnalysisPendingWait;
	/**
	 * Limit on counted polls; the final feed raises it by 10.
	 */
	int mAnalysisCountMax;
	/**
	 * Once true, the poller loops inside one task instead of resubmitting itself.
	 */
	boolean mAnalysisAggressivePoll;
	boolean mAnalysisShutdown;
	/**
	 * Counted down once, at the final feed; each start makes a new one.
	 */
	CountDownLatch mAnalysisEvent;
	
	
	@Override
	public void setupSession(RecordingSession forSession) {
	}
	

	
	@Override
	public void recordingFinished(RecordingSession forSession) {
		// With no context (never started, or already removed by the poller), it does not wait.
		final SessionContext ctx = sessionContext.get(forSession);
		if (ctx != null) {
			synchronized (ctx) {
				// Waits until every queued send has finished; the sending task notifies after each
				// one. An interrupt ends the wait early, but the finish is still reported.
				while (ctx.executed > 0) {
					try {
						ctx.wait();
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
		services.sendRecordingFinished(forSession);
		this.listener.onRecordingFinished();
	}



	/**
	 * Creates a new Network Controller
	 * @param services the services provider
	 * @param transfer the transfer provider
	 * @param listener the event listener
	 */
	public NetworkController(NetworkServicesProvider services, NetworkTransferProvider transfer, SyriNexEventsListener listener) {
		this.services = services;
		this.transferProvider = transfer;
		this.listener = listener;
		// The queue is unbounded, so the pool stays at its 5 core threads and further sends wait
		// in the queue.
		this.threadPool = new ThreadPoolExecutor(5, 10, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// One poller runs and up to two more tasks can queue; anything beyond that is rejected.
		this.threadPoolAnalysis = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(2));
		this.mAnalysisPollDelay = 300; /* polling intervals - see below */
		this.mAnalysisPendingWait = 1700;
		this.mAnalysisCountMax = 10; /* maximum number of polling iterations while waiting for the analysis result */
		this.mAnalysisAggressivePoll = false;
		this.mAnalysisShutdown = false;
		this.mAnalysisEvent = new CountDownLatch(1);
	}
	
	/**
	 * Starts a network session
	 * @param context the context
	 */
	public void start(RecordingSession context) {
		// Resets the shared polling state so a previous final feed does not leave polling
		// aggressive.
		reinit();
		sessionContext.put(context, new SessionContext());
		threadPoolAnalysis.execute(new PendingResultsProcessor(context, listener));
	}
	
	
	
	
	private void reinit() {
		this.mAnalysisPollDelay = 300; /* polling intervals - see below */
		this.mAnalysisPendingWait = 1700;
		this.mAnalysisCountMax = 10; /* maximum number of polling iterations while waiting for the analysis result */
		this.mAnalysisAggressivePoll = false;
		this.mAnalysisShutdown = false;	
		this.mAnalysisEvent = new CountDownLatch(1);
	}



	/**
	 * shouldContinue turns false once any send reports false; executed counts sends in flight and
	 * seqnum is the next sequence, both guarded by the context's monitor.
	 */
	static class SessionContext {
		boolean shouldContinue = true;
		int executed;
		int seqnum;
	}
	
	
	/**
	 * Entries are removed by the poller when it ends, whether with a result or on failure.
	 */
	ConcurrentHashMap<RecordingSession, SessionContext> sessionContext = new ConcurrentHashMap<RecordingSession, SessionContext>();
	
	@Override
	public byte[] onBytesReaded(byte[] data, final RecordingSession forSession) {
		/** the context **/
		final SessionContext ctx = sessionContext.get(forSession);
		/** invalid **/
		if(ctx == null || !ctx.shouldContinue) {
			// Nothing is sent once the context is gone or the server has asked to stop.
			return null;
		}
	
		
		//User code can modify data
		synchronized (ctx) {
			ctx.executed++;
			// Numbers are taken under the lock, so they follow call order (0, 1, 2, ...) even if
			// the pool finishes sends out of order.
			final int sequence = ctx.seqnum++;
			// The task sends this copy; a null chunk stays null and marks the final feed.
			final byte[] newData = (data==null) ? null : new byte[data.length];
			if (newData != null)
				System.arraycopy(data, 0, newData, 0, data.length);
			threadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The &= keeps shouldContinue false for good once any send returns false.
						ctx.shouldContinue &= transferProvider.sendVoiceData(newData, sequence, forSession);
					} catch (Exception e) {
						e.printStackTrace();
						// Failures are reported as ServerSide with error code 0; the counter below
						// is still decremented.
						listener.onError(new SyrinexNetworkException(ExceptionKind.ServerSide, e.getMessage(), 0));
					}
					// Decrements on success and failure alike, so the wait in recordingFinished
					// can end.
					synchronized (ctx) {
						ctx.executed--;
						ctx.notify();
					}
					if (newData == null) {
						mAnalysisCountMax += 10; /* allow more iterations while waiting for the final result */
						mAnalysisAggressivePoll = true;		
						mAnalysisEvent.countDown();						
						Log.d("SyriNex", "finalfeed - begin aggressive polling for results");
					}
				}
			});
		}
		
		return data;
	}

	class  PendingResultsProcessor implements Runnable  {
		private final RecordingSession session;
		private SyriNexEventsListener listener;
		private int iterations;
	
		public PendingResultsProcessor(RecordingSession context, SyriNexEventsListener listener) {
			this.session = context;
			this.listener = listener;
			iterations = 0;

		}

		
		@Override
		public void run()  {
			do {
				if (mAnalysisShutdown)
					return;
				try {
					Thread.sleep(mAnalysisPollDelay);
					Log.d("SyriNex", "Analysis Requesting results for session: " + session + "   iteration " + iterations + "  AnalysisCountMax " + mAnalysisCountMax);
					AnalysisResult result = services.getAnalysisResultStatus(session);
					// Counts only non-null results past GATHERING_DATA_FROM_CLIENT; since the
					// value is compared before the increment, with a limit of 10 the 11th counted
					// poll cancels the analysis and drops the context.
					if (result != null && result.getStatus() != AnalysisResult.Status.GATHERING_DATA_FROM_CLIENT && iterations++ >= mAnalysisCountMax) {
						Log.e("SyriNex", "Maximum iteration count while waiting for analysis: " + session + " to complete.");
						/** cancel the analysis session **/
						services.cancelAnalysis(result);
						/** remove context on error **/
						sessionContext.remove(session);
						return;
					}
					// A null or pending result waits up to mAnalysisPendingWait ms, or less once
					// the final feed counts the latch down. Before aggressive polling, each poll
					// is a separate task on the analysis pool.
					if (result == null /* expected result during polling */ || result.getStatus().isPendingStatus()) {
						mAnalysisEvent.await(mAnalysisPendingWait, TimeUnit.MILLISECONDS);						
						if (!mAnalysisAggressivePoll) {
							/* not polling aggressively yet: reschedule on the analysis pool */
							threadPoolAnalysis.execute(this);
							return;
						}
					}					
					else {
						/** remove context since it's a valid status **/
						sessionContext.remove(session);
						return;
					}
						
				} catch (Exception e) { 	
					// Any exception ends polling, drops the context and is reported to the
					// listener.
					Log.e("SyriNex", "Failed to retrieve a process result"+ e.getMessage());
					sessionContext.remove(session);
					/** call the failed method **/
					listener.onError(new SyriNexException(ExceptionKind.ServerSide, e.getMessage()));
					return;
				} 
				
			} while (mAnalysisAggressivePoll);
			
		}
		
	}
	
	




	@Override
	public void setMultiWordUtteranceSilence(int value) {
		//nothing to do
	}

	@Override
	public void setSingleWordUtteranceSilence(int value) {
		//nothing to do
	}

	public void dispose() {
	}
	
	/**
	 * Waits up to 60 s for queued sends, then sets the shutdown flag; the poller sees it at its
	 * next loop start, and the analysis pool gets 10 s to finish.
	 */
	public void stop() {
		try {
			threadPool.shutdown();
			threadPool.awaitTermination(60, TimeUnit.SECONDS);
			mAnalysisShutdown = true;
			threadPoolAnalysis.shutdown();
			threadPoolAnalysis.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}



}
