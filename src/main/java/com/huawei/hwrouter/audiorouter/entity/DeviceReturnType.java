/*
 * Outcome of a device command: success, failure, or no answer in time.
 */
package com.huawei.hwrouter.audiorouter.entity;

public enum DeviceReturnType {
    EXECUTE_OK,
    EXECUTE_FAIL,
    EXECUTE_TIMEOUT
}
