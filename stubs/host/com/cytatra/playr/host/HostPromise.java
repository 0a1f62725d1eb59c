// Stand-in for the JavaScript side of a React Native promise (no JS engine runs on the JVM).
package com.cytatra.playr.host;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/**
 * Keeps the first resolve or reject and ignores later ones, as React Native's promise does.
 */
public class HostPromise implements Promise {
    private volatile boolean mSettled;
    private volatile boolean mRejected;
    private Object mValue;
    private String mCode;
    private String mMessage;

    public boolean isSettled() {
        return mSettled;
    }

    public boolean isRejected() {
        return mRejected;
    }

    public Object value() {
        return mValue;
    }

    public String code() {
        return mCode;
    }

    public String message() {
        return mMessage;
    }

    /**
     * Runs the main looper, in step with the clock, until the promise settles.
     */
    public HostPromise await() {
        ReactHost.idleUntil(this::isSettled, 60000);
        if (!mSettled) {
            throw new AssertionError("The promise did not settle");
        }
        return this;
    }

    @Override
    public synchronized void resolve(Object value) {
        if (!mSettled) {
            mValue = value;
            mSettled = true;
        }
    }

    /**
     * Only a code and a message are kept: userInfo maps and throwable stacks are dropped, and a
     * throwable is read for its message only where no message is passed. React Native's own
     * promise passes userInfo and the stack on to JavaScript.
     */
    private synchronized void settleRejected(String code, String message) {
        if (!mSettled) {
            mCode = code;
            mMessage = message;
            mRejected = true;
            mSettled = true;
        }
    }

    @Override
    public void reject(String code, String message) {
        settleRejected(code, message);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        settleRejected(code, throwable.getMessage());
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        settleRejected(code, message);
    }

    @Override
    public void reject(Throwable throwable) {
        settleRejected("EUNSPECIFIED", throwable.getMessage());
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        settleRejected("EUNSPECIFIED", throwable.getMessage());
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        settleRejected(code, null);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        settleRejected(code, throwable.getMessage());
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        settleRejected(code, message);
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        settleRejected(code, message);
    }

    @Override
    public void reject(String message) {
        settleRejected("EUNSPECIFIED", message);
    }
}
