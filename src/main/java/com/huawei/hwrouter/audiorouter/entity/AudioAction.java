/*
 * Holds a current and a background audio mode. changeMode swaps them, and the plug and unplug
 * getters choose one depending on which mode is above MODE_EARPIECE.
 */
package com.huawei.hwrouter.audiorouter.entity;

import com.huawei.hwrouter.audiorouter.AudioRouterConstant;

public class AudioAction {
    private int mAudioMode;

    private int mBackgroundAudioMode;

    /**
     * The background mode stays 0 here.
     */
    public AudioAction(int audioMode) {
        mAudioMode = audioMode;
    }

    public AudioAction(int audioMode, int backgroundAudioMode) {
        mAudioMode = audioMode;
        mBackgroundAudioMode = backgroundAudioMode;
    }

    public int getAudioMode() {
        return mAudioMode;
    }

    /**
     * Example: current 3 and background 1 become current 1 and background 3, and 1 is returned.
     */
    public int changeMode() {
        int tmpMode = mAudioMode;
        mAudioMode = mBackgroundAudioMode;
        mBackgroundAudioMode = tmpMode;
        return mAudioMode;
    }

    public int getPluginMode() {
        // Returns whichever mode is above MODE_EARPIECE, checking the current mode first, or 0 if
        // neither is above it.
        if (mAudioMode > AudioRouterConstant.MODE_EARPIECE) return mAudioMode;
        else if (mBackgroundAudioMode > AudioRouterConstant.MODE_EARPIECE) return mBackgroundAudioMode;
        return 0;
    }

    public int getUnPluginMode() {
        // Returns the partner of the mode that getPluginMode would pick, or 0 if neither is above
        // MODE_EARPIECE.
        if (mAudioMode > AudioRouterConstant.MODE_EARPIECE) return mBackgroundAudioMode;
        else if (mBackgroundAudioMode > AudioRouterConstant.MODE_EARPIECE) return mAudioMode;

        return 0;
    }
}
