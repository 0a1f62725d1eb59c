package com.cytatra.playr_ble.ble.commandqueue;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cytatra.playr_ble.ble.models.DeviceState;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs BleCommands one at a time. A command stays current until its promise resolves or rejects,
 * or its timeout fires, and only then does the next queued command start.
 */
public class BleCommandQueue
{
    private ConcurrentLinkedQueue<BleCommand> mQueue;
    private BleDeviceInterface mDevice;
    private DeviceState mDeviceState;
    private BleCommand mCurrentCommand;
    private AsyncTask<Void, Void, Void> mCurrentCommandTimeout;
    private String mQueueName = "";
    private boolean mNoTimeouts = false;

    public BleCommandQueue()
    {
        mQueue = new ConcurrentLinkedQueue<BleCommand>();
        mDeviceState = new DeviceState();
    }

    public BleCommandQueue(String queueName)
    {
        this();
        mQueueName = queueName;
    }

    /**
     * Allows you to create a queue with no timeout.
     */
    public BleCommandQueue(String queueName, boolean noTimeouts)
    {
        this(queueName);
        this.mNoTimeouts = noTimeouts;
    }

    public synchronized void setBleDevice(BleDeviceInterface device)
    {
        this.mDevice = device;
    }

    /**
     * If another command is current, this only adds the command; it starts once the current one
     * finishes.
     */
    public synchronized void queue(BleCommand command)
    {
        mQueue.add(command);
        executeNextCommand();
    }

    /**
     * True only when nothing is running and nothing is waiting.
     */
    public synchronized boolean isEmpty()
    {
        return mCurrentCommand == null && mQueue.peek() == null;
    }

    /**
     * Drops waiting commands only; the current command keeps running.
     */
    public synchronized void clear() { mQueue.clear(); }
    public synchronized void clearDeviceState()
    {
        if(mDeviceState != null)
            mDeviceState.reset();
    }

    /**
     * Must not start a second command while one is current. The resolve and reject paths clear
     * mCurrentCommand before calling this.
     */
    private synchronized void executeNextCommand()
    {
        //If the drive loop is going, don't call execute next command.
        if(mCurrentCommand != null)
        {
            Log.d(mQueueName, "Tried to execute next command, but currentCommand was not null, " + mCurrentCommand);
            return;
        }

        // Pop the next command in queue or set currentCommand to null.
        final BleCommand popped = mQueue.poll();
        if(popped == null)
        {
            Log.d(mQueueName, "Queue empty, drive loop stopped.");
            mCurrentCommand = null;
        }
        else
        {
            Log.d(mQueueName, "Processing Command Queue, executing: " + popped.getClass().getSimpleName());
            setCurrentCommand(popped);
            executeCurrentCommand();
        }
    }

    private synchronized void setCurrentCommand(BleCommand command)
    {
        mCurrentCommand = command;
    }

    /**
     * Triggers the current command and starts the timeout clock.
     */
    private synchronized void executeCurrentCommand()
    {
        // If we have a command to work on, start the timeout then execute current command.
        if(mCurrentCommand != null)
        {
            // The timeout starts before execute because execute may resolve synchronously. That
            // resolve then cancels this timer instead of leaving a stray one.
            startCommandTimeout();
            mCurrentCommand.execute(promise, mDevice, mDeviceState);
        }
    }

    private synchronized void startCommandTimeout()
    {
        // If we're not allowing timeouts, don't start timeout stuff.
        if(mNoTimeouts)
            return;

        // Only one timer at a time, so an old timer cannot reject the new command. The timer holds
        // its own command: on its thread the current one may already have moved on.
        cancelTimeout();
        final BleCommand command = mCurrentCommand;
        mCurrentCommandTimeout = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected synchronized Void doInBackground(Void... voids)
            {
                long startTime = System.currentTimeMillis();
                try
                {
                    Log.d(mQueueName, "Starting to do a background timeout");
                    // cancel(true) interrupts this wait. The isCancelled check below then decides
                    // whether to reject.
                    this.wait(command.getTimeoutInMillis());
                }
                catch (InterruptedException e)
                {
                    Log.d(mQueueName, "was interrupted out of the timeout");
                }

                long endTime = System.currentTimeMillis();
                Log.d(mQueueName, "Timeout Duration: " + (endTime-startTime));

                if (isCancelled())
                {
                    Log.d(mQueueName, "The timeout was cancelled, so we do nothing.");
                    return null;
                }
                else
                {
                    // keepAlive grants exactly one more timeout period and is cleared here.
                    if(command.isKeepAlive())
                    {
                        //Let's reset this bit and start the timeout again.
                        command.setKeepAlive(false);
                        startCommandTimeout();
                        return null;
                    }
                    Log.d(mQueueName, "Timeout ran to completion, cancel the running command.");
                    // A timeout counts as a failure, so the command's retries still apply. If the
                    // command has settled meanwhile, this does nothing.
                    promise.reject(command);
                return null;
            }
            }

            @Override
            protected synchronized void onCancelled()
            {
                super.onCancelled();
                this.notify();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

    private synchronized void cancelTimeout()
    {
        if (mCurrentCommandTimeout != null)
            mCurrentCommandTimeout.cancel(true);
    }

    /**
     * Shared by every command. The completed flag makes a second resolve or reject for the same
     * attempt a no-op, such as a late callback after a timeout.
     */
    private final BlePromise promise = new BlePromise<BleCommand>()
    {
        @Override
        public synchronized void resolve(BleCommand command)
        {
            if(command.hasAlreadyCompleted() == false)
            {
                command.complete();
                cancelTimeout();
                Log.d(mQueueName, "Resolving " + command.getClass().getSimpleName());
                setCurrentCommand(null);
                executeNextCommand();
            }
        }

        @Override
        public synchronized void reject(BleCommand command)
        {
            if(command.hasAlreadyCompleted() == false)
            {
                command.complete();
                cancelTimeout();
                if (command.canRetry())
                {
                    // Decrement the retries then keep the command as the currentCommand and retry it.
                    Log.d(mQueueName, "Retrying " + command.getClass().getSimpleName());
                    command.decrRetries();
                    command.onTimeout();
                    int waitTime = command.getRetryWaitMillis();
                    // The retry runs on the main thread after getRetryWaitMillis, 200 ms by
                    // default. The command stays current, so queued commands keep waiting.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Reopen the command only now, so a late reply to the failed attempt
                            // is ignored and only the retried attempt's resolve or reject counts.
                            command.complete(false);
                            executeCurrentCommand();
                        }
                    }, waitTime);
                    return;
                }
                else
                {
                    Log.d(mQueueName, "Rejecting " + command.getClass().getSimpleName());
                    setCurrentCommand(null);
                    // cleanup runs only once no retries are left.
                    command.cleanup();
                    if(command.isForceClearQueueOnFail())
                    {
                        Log.d(mQueueName, "Force clearing the command queue.");
                        // Waiting commands are dropped, and nothing runs until the next queue()
                        // call.
                        clear();
                    }
                    else
                        executeNextCommand();
                }
            }
        }
    };
}
