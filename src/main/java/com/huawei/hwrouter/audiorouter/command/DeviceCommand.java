/*
 * Single-method command contract, where execute reports its outcome as a DeviceReturnType value.
 */
package com.huawei.hwrouter.audiorouter.command;

import com.huawei.hwrouter.audiorouter.entity.DeviceReturnType;

/**
 * A route command that DeviceInvoker runs on its worker thread.
 */
public interface DeviceCommand {
    DeviceReturnType execute();
}
