/*
 * Base for one unit of work run by the command queue: the queue calls execute with its promise,
 * and the subclass must settle that promise with resolve or reject before the next command can
 * run. The queue also reads the timeout, retry count and retry wait to re-run failed commands. It
 * uses the completed flag to ignore any later resolve or reject for an attempt that has already
 * settled.
 */
package com.cytatra.playr_ble.ble.commandqueue;

import com.cytatra.playr_ble.ble.models.DeviceState;

public abstract class BleCommand
{
    /**
     * Remaining retries. For example, retries 2 gives three attempts before the final rejection,
     * and the default 0 gives one attempt.
     */
    private int retries = 0;
    private int timeoutMs = 10000;
    private int retryWaitMs = 200;
    private boolean completed = false;
    private boolean keepAlive = false;

    public BleCommand() { }
    public BleCommand(int retries)
    {
        this.retries = retries;
    }
    public BleCommand(int retries, int timeoutMs)
    {
        this.retries = retries;
        this.timeoutMs = timeoutMs;
    }
    public BleCommand(int retries, int timeoutMs, int retryWaitMs)
    {
        this.retries = retries;
        this.timeoutMs = timeoutMs;
        this.retryWaitMs = retryWaitMs;
    }

    public abstract void execute(BlePromise<BleCommand> promise, BleDeviceInterface bdi, DeviceState deviceState);

    public void decrRetries()
    {
        if(retries > 0)
            retries--;
    }
    public boolean canRetry()
    {
        return retries > 0;
    }
    public void complete()
    {
        this.completed = true;
    }
    public void complete(boolean completed)
    {
        this.completed = completed;
    }
    public boolean hasAlreadyCompleted()
    {
        return this.completed;
    }
    public int getTimeoutInMillis()
    {
        return timeoutMs;
    }
    public int getRetryWaitMillis()
    {
        return retryWaitMs;
    }
    public void cleanup()
    {

    }
    public void onTimeout()
    {

    }
    public boolean isKeepAlive() { return this.keepAlive; }
    public synchronized void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }
    public boolean isForceClearQueueOnFail()
    {
        return false;
    }
}
