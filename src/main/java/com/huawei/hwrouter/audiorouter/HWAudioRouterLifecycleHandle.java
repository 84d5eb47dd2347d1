/*
 * Counts started and resumed activities to tell when the whole app moves to the foreground or the
 * background. The first start after a reported stop notifies HWAudioManager through
 * onForegroundChanged. The last pause schedules a delayed check, and a resume within the delay
 * cancels it, so switching between activities does not look like leaving the app. mPauseSent and
 * mStopSent record what was last reported, so the foreground change fires once per stop.
 */
package com.huawei.hwrouter.audiorouter;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

public class HWAudioRouterLifecycleHandle implements Application.ActivityLifecycleCallbacks {

    private static final String TAG              = HWAudioRouterLifecycleHandle.class.getSimpleName();

    // 已启动的Activity数量
    private int mStartedCounter = 0;

    private int mResumedCounter  = 0;

    // 应用处于暂停状态
    private boolean             mPauseSent       = true;

    // 应用处于停止状态
    private boolean             mStopSent        = true;

    /**
     * Bound to the looper of the thread that creates this object, so the delayed check runs there.
     */
    private Handler handler = new Handler();

    /**
     * The last scheduled check, kept so that a resume can cancel it.
     */
    private Runnable            check;

    // 应用暂停/停止等待回调时间
    private static final long   CHECK_DELAY      = 700;

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
        mStartedCounter++;
        if (mStartedCounter == 1 && mStopSent) {
            // 应用处于停止状态时第一个Activity启动,回调前台切换
            LogUI.i(TAG, "HWAudioRouter onForeground!");
            HWAudioManager.getInstance().onForegroundChanged();
            mStopSent = false;

        }
    }

    public void onActivityResumed(Activity activity) {
        mResumedCounter++;
        // Going from zero resumed activities to one: if a pause was already reported, the flag is
        // cleared; otherwise the check is still queued and is cancelled.
        if (mResumedCounter == 1) {
            if (mPauseSent) {
                mPauseSent = false;
            } else {
                handler.removeCallbacks(check);

            }
        }
    }

    public void onActivityPaused(Activity activity) {
        mResumedCounter--;
        // After CHECK_DELAY (700 ms) with no resume, the app counts as paused. dispatchStop runs
        // again there because a stop that arrived earlier found mPauseSent still false.
        if (mResumedCounter == 0) {
            // 收到应用所有Activity的 onPause 方法
            handler.postDelayed(check = new Runnable() {
                public void run() {
                    dispatchPause();
                    dispatchStop();
                }
            }, CHECK_DELAY);
        }

    }

    public void onActivityStopped(Activity activity) {
        mStartedCounter--;
        // Reports the background only once the delayed check has set mPauseSent; otherwise the
        // check's own dispatchStop call does it.
        dispatchStop();
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    // 分发应用暂停操作
    private void dispatchPause() {
        if (mResumedCounter == 0) {
            mPauseSent = true;
        }
    }

    // 分发应用终止操作
    private void dispatchStop() {
        // 收到应用所有Activity的 onStop 方法
        if (mStartedCounter == 0 && mPauseSent) {
            LogUI.i(TAG, "HWAudioRouter onBackground!");
            mStopSent = true;
        }

    }
}
