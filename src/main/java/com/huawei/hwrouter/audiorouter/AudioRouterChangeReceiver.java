/*
 * Contract through which the library reports each new output route.
 */
package com.huawei.hwrouter.audiorouter;

/**
 * Implemented by the app: told the new output after each route change.
 */
public interface AudioRouterChangeReceiver {
    void onAudioRouterChanged(int output);
}
