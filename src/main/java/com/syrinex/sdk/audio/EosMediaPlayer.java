package com.syrinex.sdk.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EosMediaPlayer implements Runnable {
	
	public EosMediaPlayer() {
		
	}
	
	@Override
	public void run() {
		// The standard PCM WAV header is 44 bytes and is skipped so that only samples are played.
		final int SIZE_OF_WAVE_HEADER = 44; // size of the wav header in bytes
		// Obtains the ClassLoader of the current Class.
		ClassLoader cl = getClass().getClassLoader();
		// ask the Class Loader to give you a resource, by passing
		// in the name of the audio file located in your JAR file.
		InputStream is = cl.getResourceAsStream("onemoment.wav");

		if (is == null) {
			Log.e("SyriNex","EosMediaPlayer onemoment.wav is not found");
			return;
		}
		// 8000 Hz mono 16-bit PCM. The resource is assumed to match this format.
		int minBuffer = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		BufferedInputStream bis = new BufferedInputStream(is,minBuffer);
		DataInputStream dis = new DataInputStream(bis);

		Log.d("SyriNex","EosMediaPlayer  minBuffer = " + minBuffer);
		AudioTrack audio = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer, AudioTrack.MODE_STREAM);

		audio.play();
		
		byte[] buffer = new byte[minBuffer];

		byte[] waveHeader = new byte[SIZE_OF_WAVE_HEADER];
		int len;
		try {
			
			// A single read may return fewer than 44 bytes, in which case header bytes would be
			// played as audio.
			dis.read(waveHeader, 0,SIZE_OF_WAVE_HEADER);
			while ((len=dis.read(buffer)) > 0){
				audio.write(buffer, 0, len);
			}
			dis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// The track is released even when reading fails.
		audio.release();
		Log.d("SyriNex","EosMediaPlayer exit");
	}
}
