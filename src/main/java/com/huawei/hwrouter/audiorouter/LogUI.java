/*
 * A static logging facade that forwards each level to the logger set by init and drops messages
 * while none is set, so calls made before init do nothing.
 */
package com.huawei.hwrouter.audiorouter;

public final class LogUI {

    private LogUI() {
    }

    /**
     * Shared by every caller in the process; calling init again redirects all later messages.
     */
    private static IAudioRouterLogger    mAudioRouterLogger;

    public static void init(IAudioRouterLogger interfaceLogger) {
        mAudioRouterLogger = interfaceLogger;
    }

    public static void d(String tag, String msg) {
        if (mAudioRouterLogger == null) {
            return;
        }
        mAudioRouterLogger.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (mAudioRouterLogger == null) {
            return;
        }
        mAudioRouterLogger.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (mAudioRouterLogger == null) {
            return;
        }
        mAudioRouterLogger.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (mAudioRouterLogger == null) {
            return;
        }
        mAudioRouterLogger.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (mAudioRouterLogger == null) {
            return;
        }
        mAudioRouterLogger.w(tag, msg);
    }
}
