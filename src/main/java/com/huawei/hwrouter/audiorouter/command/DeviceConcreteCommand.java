/*
 * Adapts a DeviceReceiver to DeviceCommand: execute forwards to the receiver's action and returns
 * that outcome unchanged.
 */
package com.huawei.hwrouter.audiorouter.command;

import com.huawei.hwrouter.audiorouter.entity.DeviceReturnType;

public class DeviceConcreteCommand implements DeviceCommand {
    private DeviceReceiver receiver;

    public DeviceConcreteCommand(DeviceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public DeviceReturnType execute() {
        return receiver.action();
    }
}
