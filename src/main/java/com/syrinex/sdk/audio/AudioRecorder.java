package com.syrinex.sdk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.syrinex.sdk.network.RecordingSession;

/**
 * Class in charge of recording the voice from the microphone.
 */
public class AudioRecorder {
	int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO; // CHANNEL_IN_MONO
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	int source = MediaRecorder.AudioSource.MIC;
	private int bufferSize;
	private boolean isRecording;
	private AudioRecord audioRecord;

	// this buffer store the recorded audio
	private byte[] mBuffer;

	private AudioRecordingProcessor processor;
	private int recordingInterval;

	public void postSetup(RecordingSession session, int msec, int totalMilliseconds)
	{
		// Example for 16000 Hz and 16-bit samples: 1600 samples per 100 ms, or 3200 bytes per
		// interval.
		final int minBufferSize = AudioRecord.getMinBufferSize(session.getFrameRate(), channelConfiguration, audioEncoding);

		int bytesPerSample = (session.getSampleSize()/8);
		final int computedShortPerInterval = session.getFrameRate()*msec/1000;
		final int computedBytesPerInterval = computedShortPerInterval*bytesPerSample; // conversion from short to bytes

		// round the buffer size up to a multiple of the bytes per interval
		bufferSize = minBufferSize + (computedBytesPerInterval - minBufferSize % computedBytesPerInterval);
		recordingInterval = totalMilliseconds;
		Log.d("Syrinex", "AudioRecord MinBufferSize: " + minBufferSize + "   Computed shorts per interval: " + computedShortPerInterval + "   Computed bytes per interval (buffersize): " + computedBytesPerInterval + "   min bufferSize: " + bufferSize);
		session.setFrameLength(computedShortPerInterval);

		// The read buffer holds exactly one interval, matching the notification period set in
		// start.
		mBuffer = new byte[computedBytesPerInterval];
	}

	/**
	 * Setup goes below, within setup the processor should register it's encoder.
	 *
	 * @param session RecordingSession
	 */
	public void preSetup(RecordingSession session) {
	}

	/**
	 * Start the audio recording
	 */
	public void start(final RecordingSession session) throws Exception {
		// A second call while recording skips setup but still logs and sets the flag.
		if (!isRecording)
		{
			if (processor == null) {
				throw new RuntimeException("Missing an Audio processor");
			}
			// The processor is started before the device opens, so native state exists before the
			// first frame arrives.
			processor.start(session);

			Log.d("SyriNex", "Setting up the audio recorder with frame rate: " + session.getFrameRate() + " sample size: " + session.getSampleSize() + " chanel configuration: " + channelConfiguration + " audio encoding param: " + audioEncoding);

			audioRecord = new AudioRecord(source,
					session.getFrameRate(),
					channelConfiguration,
					audioEncoding,
					bufferSize);

			int state = audioRecord.getState();
			if (state != AudioRecord.STATE_INITIALIZED) {
				Log.e("SyriNex", "AudioRecorder: prepare failed");
				// stop() can't stop a device that never initialized: finish and release here
				processor.recordingFinished(session);
				audioRecord.release();
				audioRecord = null;
				throw new RuntimeException("AudioRecorder: Failed to prepare the Audio device");
			}

			// The period is given in frames, so there is one callback per interval.
			if (audioRecord.setPositionNotificationPeriod(session.getFrameLength()) != AudioRecord.SUCCESS) {
				stop(session);
				throw new RuntimeException("Failed to set notification period");
			}

			// The marker position is in frames. For example, 5000 ms at 16000 Hz gives 80000.
			if (recordingInterval > 0)
				audioRecord.setNotificationMarkerPosition(session.getFrameRate()*recordingInterval/1000);

			// listener to read the bytes and sent to the processor
			audioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
				public void onPeriodicNotification(AudioRecord recorder) {
					if (audioRecord != null) {

						int bytesRead = audioRecord.read(mBuffer, 0, mBuffer.length);
						if (bytesRead > 0) {
							// A null from the processor chain ends the recording.
							if (isRecording && processor.onBytesReaded(mBuffer, session) == null) {
								stop(session);
							}
						}
					}
				}

				public void onMarkerReached(AudioRecord recorder) {
					Log.i("SyriNex", "AudioRecorder: stopping recording");
					stop(session);
					isRecording = false;
				}
			});

			audioRecord.startRecording();
			// flush the audio record
			audioRecord.read(new byte[bufferSize],0, bufferSize);
		}
		Log.d("SyriNex", "Started recording: " + System.currentTimeMillis());
		isRecording = true;
	}


	/**
	 * Stops recording audio
	 */
	public synchronized void stop(RecordingSession session) {
		if (audioRecord != null) {
			processor.recordingFinished(session);
		}
		isRecording = false;
		if(audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
	}

	/**
	 * Pause recording audio
	 */
	public void pause() {
		// Toggles between paused and recording. It has no effect after stop, because audioRecord
		// is then null.
		if (audioRecord != null) {
			if (isRecording) {
				audioRecord.stop();
			} else {
				audioRecord.startRecording();
			}
			isRecording = !isRecording;
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Sets the processor object that will receive the recorded audio
	 * 
	 * @param processor {@link AudioRecordingProcessor} object that can
	 * consume recorded bytes during audio recording
	 */
	public void setProcessor(AudioRecordingProcessor processor) {
		this.processor = processor;
	}
}
