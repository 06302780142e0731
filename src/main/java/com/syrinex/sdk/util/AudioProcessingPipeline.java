package com.syrinex.sdk.util;

import com.syrinex.sdk.audio.AudioRecordingProcessor;
import com.syrinex.sdk.audio.WebRtcPreprocessor;
import com.syrinex.sdk.network.RecordingSession;

import java.util.LinkedList;

/**
 * Pipeline for chaining together a series of AudioRecordingProcessor objects, while providing an
 * interface tha is identical with the base processor interface (e.g. AudioRecordingProcessor).
 * 
 */
public class AudioProcessingPipeline implements AudioRecordingProcessor {
    /**
     * Registered stage classes, in order; initializeClasses turns each into an instance. Editing
     * this list has no effect on the pipeline until initializeClasses runs again.
     */
    LinkedList<Class<? extends AudioRecordingProcessor>> pipelineClasses;
    /**
     * Live stage instances that every callback walks in list order, first to last.
     */
    LinkedList<AudioRecordingProcessor> pipeline;

    public AudioProcessingPipeline() {
        pipelineClasses = new LinkedList<Class<? extends AudioRecordingProcessor>>();
        pipeline = new LinkedList<AudioRecordingProcessor>();
    }

    /**
     * This instantiates an object for every class registered to the pipeline.
     */
    public void initializeClasses() {
        // Instances are added after any already present, so calling this twice duplicates every
        // registered stage. A class that cannot be instantiated is skipped and the rest still
        // load.
        for (int i = 0; i < pipelineClasses.size(); i++) {
            try {
                pipeline.add(pipelineClasses
                        .get(i).newInstance());
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on each pipeline element when a new RecordingSession has been setup
     */
    public void setupSession(RecordingSession session) {
        for (int i = 0, size = pipeline.size(); i < size; i++) {
            pipeline.get(i).setupSession(session);
        }
    }

    /**
     * Add a new processoring stage to the beginning of the pipeline
     * @param instance the class for the processing stage
     */
    public void insert(Class<? extends AudioRecordingProcessor> instance) {
        // Only the class list changes; the stage runs first only if initializeClasses runs after
        // this call.
        pipelineClasses.addFirst(instance);
    }

    /**
     * Remove a given processing stage from the pipeline
     * @param instance the class for the processing stage to remove
     */
    public void remove(Class<? extends AudioRecordingProcessor> instance) {
        // Only the class list changes; an instance created earlier from this class stays in the
        // live pipeline.
        pipelineClasses.remove(instance);
    }

    /**
     * Appen a new pipeline stage at the end of the chain
     * @param instance the class for the processing stage
     */
    public void append(Class<? extends AudioRecordingProcessor> instance) {
        pipelineClasses.addLast(instance);
    }

    /**
     * Append an instance of a specific processing stage. Use this for stages that are not to be
     * automatically instantiated (see append)
     * 
     * @param instance the instance to append
     */
    public void appendInstance(AudioRecordingProcessor instance) {
        // Bypasses the class list, so hasProcessor does not see this stage and remove cannot drop
        // it.
        pipeline.add(instance);
    }

    /**
     * Remove all processing stages
     */
    public void clear() {
        pipelineClasses.clear();
        pipeline.clear();
    }

    /**
     * Start a new recording session for every processing stage
     * 
     * @param session the session to start
     */
    public void start(RecordingSession session) throws Exception {
        // An exception from one stage stops the loop, leaving later stages unstarted.
        for (int i = 0, size = pipeline.size(); i < size; i++) {
            pipeline.get(i).start(session);
        }

    }

    @Override
    public byte[] onBytesReaded(byte[] data, RecordingSession forSession) {
        byte[] input = data;
        // Each stage gets the previous stage's output, so order matters: an encoder must come
        // after stages that need raw samples. With no stages the input array is returned
        // unchanged.
        for (int i = 0, size = pipeline.size(); i < size; i++) {
            input = pipeline.get(i).onBytesReaded(input, forSession);
        }
        return input;
    }

    @Override
    public void recordingFinished(RecordingSession forSession) {
        for (int i = 0, size = pipeline.size(); i < size; i++) {
            pipeline.get(i).recordingFinished(forSession);
        }
    }

    public void setMultiWordUtteranceSilence(int silence) {
        for (int i = 0, size = pipeline.size(); i < size; i++) {
            pipeline.get(i).setMultiWordUtteranceSilence(silence);
        }
    }

    public void setSingleWordUtteranceSilence(int silence) {
        for (int i = 0, size = pipeline.size(); i < size; i++) {
            pipeline.get(i).setSingleWordUtteranceSilence(silence);
        }
    }

    public void dispose() {
        for (int i = 0, size = pipeline.size(); i < size; i++) {
            pipeline.get(i).dispose();
        }
    }

    /**
     * Checks registered classes only, not instances added through appendInstance.
     */
    public boolean hasProcessor(Class<? extends AudioRecordingProcessor> processorClass) {
        return pipelineClasses.contains(processorClass);
    }

    public AudioRecordingProcessor getInstanceForClass(Class<WebRtcPreprocessor> webRtcPreprocessorClass) {

        for (int i = 0; i < pipeline.size(); i++) {
            // Exact class match: a subclass of the requested class is not returned. Returns null
            // when no instance matches.
            if (pipeline.get(i).getClass() == webRtcPreprocessorClass) {
                return pipeline.get(i);
            }
        }

        return null;
    }



}
