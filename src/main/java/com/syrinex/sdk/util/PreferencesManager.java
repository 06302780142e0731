package com.syrinex.sdk.util;

import android.os.Environment;
import android.util.Log;

import com.syrinex.sdk.audio.SpeexAudioEncoder;
import com.syrinex.sdk.network.RecordingSession;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utiliy for parsing the server configuration information and resolving preferences. Automatically
 * checks fore existance of preference files on the sdcard for preference overrides.
 * 
 */
public class PreferencesManager {
    public enum Codec {
        CODEC_SPEEX, CODEC_PCM;

        /**
         * Case-sensitive match; any other string, such as "PCM", falls back to PCM. A null string
         * throws NullPointerException.
         */
        static Codec fromString(String codec) {

            if (codec.equals("pcm"))
                return Codec.CODEC_PCM;

            if (codec.equals("speex"))
                return Codec.CODEC_SPEEX;

            return Codec.CODEC_PCM; // Default to PCM
        }
    }

    private Codec desiredCodec = Codec.CODEC_PCM;
    private int desiredFrameRate = 8000;
    private int desiredSampleSize = 16;
    /**
     * Defaults used when neither the server config nor an external-storage file supplies autogate
     * values.
     */
    private float mThreshFrac = 0.33f;
    private float mThreshDb = 6.0f;

    private ArrayList<Preference> preferences;

    public PreferencesManager() {
        preferences = new ArrayList<Preference>();
    }

    private static class Preference {
        public Codec prefEncoder;
        public int prefFrameRate;
        public int prefSampleSize;

        public Preference(Codec prefEncoder, int prefHz, int prefBitSize) {
            this.prefEncoder = prefEncoder;
            this.prefSampleSize = prefBitSize;
            this.prefFrameRate = prefHz;
        }
    }

    /**
     * Orders preferences by codec, then frame rate, then sample size matching the desired values.
     * For example, with desired PCM/8000/16, a speex 8000/16 entry sorts after a pcm 16000/8 entry
     * because codec is compared first.
     */
    private class PreferencesComparator implements Comparator<Preference> {
        public int compare(Preference o1, Preference o2) {
            if (o1.prefEncoder == desiredCodec && o2.prefEncoder != desiredCodec)
                return -1;
            if (o2.prefEncoder == desiredCodec && o1.prefEncoder != desiredCodec)
                return 1;

            if (o1.prefFrameRate == desiredFrameRate
                    && o2.prefFrameRate != desiredFrameRate)
                return -1;
            if (o2.prefFrameRate == desiredFrameRate
                    && o1.prefFrameRate != desiredFrameRate)
                return 1;

            if (o1.prefSampleSize == desiredSampleSize
                    && o2.prefSampleSize != desiredSampleSize)
                return -1;
            if (o2.prefSampleSize == desiredSampleSize
                    && o1.prefSampleSize != desiredSampleSize)
                return 1;

            return 0;
        }
    }

    /**
     * Parse and save preferences information from the server configuration JSON object. Also check
     * for any overrides in the sdcard.
     * 
     * @param jsonObject
     *            Server supplied JSON configuration object
     */
    public void setupPreferencesFromJson(JSONObject jsonObject) {
        // A missing key or bad entry abandons the remaining specs, but the specs parsed before it
        // are kept.
        try {
            JSONObject serverconfig = jsonObject.getJSONObject("serverType");
            JSONArray specs = serverconfig.getJSONArray("audioSpecs");

            for (int i = 0, len = specs.length(); i < len; i++) {
                JSONObject currSpec = specs.getJSONObject(i);

                Preference pref = new Preference(Codec.fromString(currSpec.getString("codec")),
                        currSpec.getInt("sampleFrequency"), currSpec.getInt("sampleSize"));

                // Preferences accumulate across calls; nothing here clears the list.
                preferences.add(pref);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // parse the autogate info
        try {
            // Values arrive as strings and are parsed as floats. A non-numeric value ends the
            // parsing there, and the values not yet parsed keep what they had.
            JSONObject autogateconfig = jsonObject.getJSONObject("autoGate");
            mThreshDb = Float.parseFloat(autogateconfig.getString("threadDb"));
            mThreshFrac = Float.parseFloat(autogateconfig.getString("threadFrac"));
            Log.d("SyriNex", "AutoGate     ThreshDb: " + mThreshDb + " ThreshFrac: "
                    + mThreshFrac);
        } catch (JSONException | NumberFormatException e) {

        }

        // Or from the SD card:
        File root = Environment.getExternalStorageDirectory();
        // A matching file name on external storage overrides the server autogate values, because
        // this step runs after them.
        String[] autogatefn = root.list(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.startsWith("autogate.") || name.endsWith(".autogate");
            }
        });

        if (autogatefn != null && autogatefn.length > 0) {
            // Only the first match is used, and list order is not guaranteed. Fields are split on
            // '_', with dB taken from index 1 and fraction from index 3. For example,
            // "autogate._6.0_x_0.33_y" gives 6.0 dB and 0.33, and at least five fields are
            // required. A field that is not a number ends the parsing there, as for the server's
            // values.
            String fileName = autogatefn[0];
            String[] fields = fileName.split("_");
            if (fields.length > 4) {
                String sdb = fields[1];
                String sfrac = fields[3];
                try {
                    mThreshDb = Float.parseFloat(sdb);
                    mThreshFrac = Float.parseFloat(sfrac);
                } catch (NumberFormatException e) {

                }
                Log.d("SyriNex", "AutoGate     ThreshDb: " + mThreshDb + " ThreshFrac: "
                        + mThreshFrac);
            }
        }

        // sort the preferences
        Collections.sort(preferences, new PreferencesComparator());
    }

    /**
     * Manually specify the desired codec to overide the default or server side configured defaults.
     * 
     * @param value
     *            The desired codec
     */
    public void setDesiredCodec(Codec value) {
        // Takes effect only at the next sort in setupPreferencesFromJson; a list that is already
        // sorted is not reordered.
        this.desiredCodec = value;
    }

    /**
     * Manually specify the desired recording sample size
     */
    public void setDesiredSampleSize(int value) {
        this.desiredSampleSize = value;
    }

    /**
     * Manually specify the desired recording frame rate
     */
    public void setDesiredRecordingFrameRate(int value) {
        this.desiredFrameRate = value;
    }

    public float getThreshDb() {
        return mThreshDb;
    }

    public float getThreshFrac() {
        return mThreshFrac;
    }

    public void setThreshDb(float threshDb) {
        this.mThreshDb = threshDb;
    }

    public void setThreshFrac(float threshFrac) {
        this.mThreshFrac = threshFrac;
    }

    /**
     * Resolves the necessary audio processing pipeline based on the preferences.
     */
    public void resolvePipeline(AudioProcessingPipeline audioProcessingPipeline) {
        // With no parsed preferences the pipeline is left untouched. Only the top-ranked
        // preference is used.
        if (preferences.size() > 0) {
            // If preferred codec is speex, add the encoding step to the audio pipeline
            if (preferences.get(0).prefEncoder == Codec.CODEC_SPEEX) {
                // The encoder is appended at the end, so it receives output from every earlier
                // stage. The check keeps it from being registered twice.
                if (!audioProcessingPipeline.hasProcessor(SpeexAudioEncoder.class))
                    audioProcessingPipeline.append(SpeexAudioEncoder.class);
            }
        }
    }

    /**
     * Configured the recording session settings based on the preferences.
     */
    public void resolveSession(RecordingSession session) {
        // With no preferences the session keeps its existing frame rate and sample size.
        if (preferences.size() > 0) {
            session.setEncodedFrameRate(preferences.get(0).prefFrameRate);
            session.setEncodedSampleSize(preferences.get(0).prefSampleSize);
        }
    }

}
