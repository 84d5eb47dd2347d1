/*
 * Tests the DeviceInvoker singleton. Commands run on one worker thread other than the caller's. A
 * command that outlasts the timeout, or that throws, comes back as EXECUTE_TIMEOUT. A receiver
 * built without a helper reports EXECUTE_FAIL.
 */
package com.huawei.hwrouter.audiorouter.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.huawei.hwrouter.audiorouter.entity.DeviceReturnType;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DeviceInvokerTest {

    @After
    public void tearDown() {
        // The invoker is a shared singleton, so the timeout that one test shortens is put back to
        // 3000 ms for the others.
        DeviceInvoker.getInstance().setTimeout(3000);
    }

    @Test
    public void commandsRunOnOneWorkerThread() {
        final List<Thread> threads = new ArrayList<>();
        DeviceCommand command = () -> {
            threads.add(Thread.currentThread());
            return DeviceReturnType.EXECUTE_OK;
        };
        assertEquals(DeviceReturnType.EXECUTE_OK, DeviceInvoker.getInstance().executeCommand(command));
        assertEquals(DeviceReturnType.EXECUTE_OK, DeviceInvoker.getInstance().executeCommand(command));
        // The caller gets the result back, yet the command ran on another thread.
        assertNotEquals(Thread.currentThread(), threads.get(0));
        // The same worker serves consecutive commands.
        assertEquals(threads.get(0), threads.get(1));
    }

    @Test
    public void slowOrFailingCommandsComeBackAsTimeout() {
        // 100 ms is far below the 2000 ms sleep, so the wait gives up first.
        DeviceInvoker.getInstance().setTimeout(100);
        assertEquals(DeviceReturnType.EXECUTE_TIMEOUT, DeviceInvoker.getInstance().executeCommand(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // cancelled by the timeout
            }
            return DeviceReturnType.EXECUTE_OK;
        }));
        // An exception inside the command is reported the same way as a timeout.
        assertEquals(DeviceReturnType.EXECUTE_TIMEOUT, DeviceInvoker.getInstance().executeCommand(() -> {
            throw new IllegalStateException("broken");
        }));
    }

    @Test
    public void receiverWithoutHelperFails() {
        // The null second argument is the missing helper.
        DeviceCommand command = new DeviceConcreteCommand(new DeviceReceiver(0, null));
        assertEquals(DeviceReturnType.EXECUTE_FAIL, DeviceInvoker.getInstance().executeCommand(command));
    }
}
