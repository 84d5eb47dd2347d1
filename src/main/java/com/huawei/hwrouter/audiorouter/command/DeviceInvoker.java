/*
 * Runs each device command on one shared background thread and waits for its result for a bounded
 * time, in milliseconds. A single lazily created instance holds the executor and timeout.
 * executeCommand wraps the command in a FutureTask, hands it to the worker and blocks until it
 * finishes or the wait ends.
 */
package com.huawei.hwrouter.audiorouter.command;

import com.huawei.hwrouter.audiorouter.LogUI;
import com.huawei.hwrouter.audiorouter.entity.DeviceReturnType;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DeviceInvoker {
    private static String TAG = "DeviceInvoker ";

    private ExecutorService executorService;

    private long mTimeout;

    private static DeviceInvoker mDeviceInvoker = null;

    /**
     * Creation and lookup both happen under the class lock, so concurrent first calls still share
     * one instance.
     */
    public static DeviceInvoker getInstance() {
        synchronized (DeviceInvoker.class) {
            if (mDeviceInvoker == null) {
                mDeviceInvoker = new DeviceInvoker();
            }
            return mDeviceInvoker;
        }
    }

    private DeviceInvoker() {
        //Single thread is used for command execution
        executorService = Executors.newSingleThreadExecutor();
        // Default wait of 3000 ms; setTimeout changes it for later calls.
        mTimeout = 3000;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    /**
     * Being synchronized, only one caller at a time submits and waits, so commands run one after
     * another in call order.
     */
    public synchronized DeviceReturnType executeCommand(final DeviceCommand command) {
        DeviceReturnType result;
        FutureTask<DeviceReturnType> futureTask = new FutureTask<>(new Callable<DeviceReturnType>() {
            @Override
            public DeviceReturnType call() throws Exception {
                return command.execute();
            }
        });

        executorService.execute(futureTask);

        try {
            result = futureTask.get(mTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // cancel(true) interrupts the worker so that a command which responds to interruption
            // releases the only thread for the next command.
            futureTask.cancel(true);
            // Interruption, a command that threw, and a real timeout all report the same
            // EXECUTE_TIMEOUT value.
            result = DeviceReturnType.EXECUTE_TIMEOUT;
            LogUI.i(TAG,"executeCommand TimeoutException!");
        }

        LogUI.i(TAG,"executeCommand result = " + result);
        return result;
    }
}
