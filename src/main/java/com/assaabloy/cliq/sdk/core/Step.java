/*
 * Chains asynchronous steps: runAll stores the final success and failure callbacks and calls run,
 * and each subclass ends by calling succeed or fail. Each of these hands control to the successor
 * set with onSuccess or onFailure, passing both callbacks along, or calls the matching callback
 * when no successor is set. A Runnable given to onSuccess or onFailure is wrapped as a step that
 * runs it and never calls succeed or fail itself.
 */
package com.assaabloy.cliq.sdk.core;

public abstract class Step {

    private static Step wrap(final Runnable runnable) {
        return new Step() {

            @Override
            protected void run() {
                runnable.run();
            }

        };
    }

    private Runnable  failureCallback;

    private Step      failureSuccessor;

    private Runnable  successCallback;

    private Step      successor;

    protected void fail() {
        // Calling fail or succeed before runAll has supplied both callbacks throws here.
        if (this.successCallback == null || this.failureCallback == null) {
            throw new IllegalStateException("A callback was null");
        }

        if (this.failureSuccessor == null) {
            this.failureCallback.run();
        } else {
            this.failureSuccessor.runAll(this.successCallback, this.failureCallback);
        }
    }

    public Step onFailure(Runnable runnable) {
        return onFailure(wrap(runnable));
    }

    public Step onFailure(Step step) {
        this.failureSuccessor = step;
        return this;
    }

    public Step onSuccess(Runnable runnable) {
        return onSuccess(wrap(runnable));
    }

    public Step onSuccess(Step step) {
        this.successor = step;
        return this;
    }

    public void runAll(Runnable success, Runnable failure) {
        this.successCallback = success;
        this.failureCallback = failure;
        run();
    }

    protected abstract void run();

    protected void succeed() {
        if (this.successCallback == null || this.failureCallback == null) {
            throw new IllegalStateException("A callback was null");
        }

        if (this.successor == null) {
            this.successCallback.run();
        } else {
            this.successor.runAll(this.successCallback, this.failureCallback);
        }
    }
}
