/*
 * Pipeline stage: process runs a value through the optional pre-processor, passes any non-null
 * result to the optional post-processor, and returns it. isFull reports the pre-processor's
 * readiness after the last call and starts out false.
 */
package com.jalvibex.library;

public abstract class ProcessingStage<T> implements ChunkSink<T> {
    private ValueProcessor<T> preProcessor;
    private EventFilter<T> postProcessor;

    private boolean processed;

    public void setPreProcessor(ValueProcessor<T> transformer) {
        this.preProcessor = transformer;
    }

    public void setPostProcessor(EventFilter<T> acceptor) {
        this.postProcessor = acceptor;
    }

    @Override
    public boolean isFull() {
        return processed;
    }

    public T process(T value) {
        if (this.preProcessor != null) {
            value = this.preProcessor.transform(value);
            processed = this.preProcessor.isReady();
        }

        if (postProcessor != null && value != null) {
            postProcessor.onResult(value);
        }

        return value;
    }
}
