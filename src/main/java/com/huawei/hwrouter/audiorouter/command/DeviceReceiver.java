/*
 * Binds one audio mode to a route-change helper; action asks the helper to switch the audio route
 * to that mode and reports success.
 */
package com.huawei.hwrouter.audiorouter.command;

import com.huawei.hwrouter.audiorouter.RouterChangeHelper;
import com.huawei.hwrouter.audiorouter.entity.DeviceReturnType;

public class DeviceReceiver {
    private int mode;
    private RouterChangeHelper routerChangeHelper;

    public DeviceReceiver(int mode,RouterChangeHelper helper) {
        this.mode = mode;
        routerChangeHelper = helper;
    }

    public DeviceReturnType action() {
        // Without a helper nothing is switched and EXECUTE_FAIL is returned.
        if (routerChangeHelper == null) {
            return DeviceReturnType.EXECUTE_FAIL;
        }
        routerChangeHelper.AudioRouteChangeWithMode(mode);
        return DeviceReturnType.EXECUTE_OK;
    }

}
