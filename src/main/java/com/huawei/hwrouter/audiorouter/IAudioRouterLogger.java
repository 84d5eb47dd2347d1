/*
 * Log sink with one method per level; each call gets the tag and the message as separate strings.
 */
package com.huawei.hwrouter.audiorouter;

/**
 * Implemented by the app: receives every LogUI line once HWAudioManager.setLogger hands it on.
 */
public interface IAudioRouterLogger {
    void d(String tag, String msg);

    void e(String tag, String msg);

    void i(String tag, String msg);

    void v(String tag, String msg);

    void w(String tag, String msg);
}
