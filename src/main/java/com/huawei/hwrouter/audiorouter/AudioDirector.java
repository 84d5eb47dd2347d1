/*
 * Keeps a priority model of audio routes and decides which route should be active. A list of
 * plugged-in device actions has first priority, and its last entry decides the current mode; when
 * the list is empty, a single fallback action decides it. init rebuilds both from a list of mode
 * codes, devicePlugForChange adds or removes one device, and userClickForChange switches whichever
 * action currently decides. Every method that touches the list or the fallback is synchronized on
 * the instance, and init is the step that creates the fallback that the click and extract paths
 * read.
 */
package com.huawei.hwrouter.audiorouter;

import com.huawei.hwrouter.audiorouter.entity.AudioAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioDirector {

    private static String TAG = "audioDirector ";

    /**
     * Plugged devices in plug order, matched by getPluginMode in indexOf; the last entry is the
     * one whose mode is active.
     */
    private List<AudioAction> mFirstPriorityActions = new ArrayList<>();

    /**
     * Fallback used while no plugged device is listed; built either as (EARPIECE, SPEAKER) or as
     * (SPEAKER, EARPIECE).
     */
    private AudioAction       mSecondPriorityAction;

    public AudioDirector() {
    }

    // 传入插入设备列表
    public synchronized int init(List<Integer> inputs) {
        // State is rebuilt from scratch. Codes up to MODE_EARPIECE set the fallback, and larger
        // codes become plugged entries in input order. Example: inputs [1, 2, 3] give the fallback
        // (EARPIECE, SPEAKER) and the list [headset, bluetooth], so the result is the bluetooth
        // entry's getAudioMode.
        LogUI.i(TAG,"init : mFirstPriorityActions size is " + mFirstPriorityActions.size() + " content = " + mFirstPriorityActions.toString());
        if (mFirstPriorityActions.size()>0){
            mFirstPriorityActions.clear();
        }
        mSecondPriorityAction = null;
        if (!CustomUtil.isListEmpty(inputs)) {
            LogUI.i(TAG,"init : inputs is " + inputs.toString());
            for (Integer input : inputs) {
                // MODE_EARPIECE gives (EARPIECE, SPEAKER), and any smaller code gives (SPEAKER,
                // EARPIECE); if several such codes appear, the last one wins because each
                // assignment replaces the fallback.
                if (input <= AudioRouterConstant.MODE_EARPIECE) {
                    if (input == AudioRouterConstant.MODE_EARPIECE) {
                        mSecondPriorityAction = new AudioAction(AudioRouterConstant.MODE_EARPIECE, AudioRouterConstant.MODE_SPEAKER);
                    } else {
                        mSecondPriorityAction = new AudioAction(AudioRouterConstant.MODE_SPEAKER, AudioRouterConstant.MODE_EARPIECE);
                    }
                } else {
                    AudioAction action = new AudioAction(input, AudioRouterConstant.MODE_SPEAKER);
                    mFirstPriorityActions.add(action);
                }
            }
        }else {
            LogUI.i(TAG,"init : inputs is null!!");
        }

        // A trailing wired headset swaps positions 0 and 1. With two entries, [BLUETOOTH, HEADSET]
        // becomes [HEADSET, BLUETOOTH], so bluetooth decides; with three or more entries, the
        // headset stays last.
        if (mFirstPriorityActions.size() > 1) {
            LogUI.i(TAG,"init : mFirstPriorityActions size = " + mFirstPriorityActions.size());
            AudioAction action = mFirstPriorityActions.get(mFirstPriorityActions.size() - 1);
            if (action.getAudioMode() == AudioRouterConstant.MODE_HEADSET) {
                // 最后一个设备是有线耳机时,交换前两个设备的位置
                Collections.swap(mFirstPriorityActions, 0, 1);
            }
        }
        if (mSecondPriorityAction == null) {
            // 没有第二优先级设置,默认听筒模式
            mSecondPriorityAction = new AudioAction(AudioRouterConstant.MODE_EARPIECE, AudioRouterConstant.MODE_SPEAKER);
        }
        // Uses the same rule as getAudioRouter, so the caller gets the route to apply right after
        // init.
        int mode = getAudioRouter();
        LogUI.i(TAG,"init : getAudioMode is " + mode);
        return mode;
    }

    // 获取目前处于的模式
    public synchronized int getAudioRouter() {
        int mode;
        // The last plugged entry wins; otherwise the fallback decides, and it is created as the
        // earpiece default if none exists yet.
        if (!CustomUtil.isListEmpty(mFirstPriorityActions)) {
            LogUI.i(TAG,"getAudioRouter : mFirstPriorityActions size == " + mFirstPriorityActions.size() );
            mode = mFirstPriorityActions.get(mFirstPriorityActions.size() - 1).getAudioMode();
        } else {
            if (mSecondPriorityAction == null){
                LogUI.i(TAG,"getAudioRouter : mSecondPriorityAction == null!! ");
                mSecondPriorityAction = new AudioAction(AudioRouterConstant.MODE_EARPIECE, AudioRouterConstant.MODE_SPEAKER);
            }
            mode = mSecondPriorityAction.getAudioMode();
        }
        LogUI.i(TAG,"getAudioRouter : getAudioMode is " + mode);
        return mode;
    }

    // 点击按钮之后,手动模式切换
    public synchronized int userClickForChange() {
        int mode;
        // Only the deciding action changes, so a click never touches earlier entries, or the
        // fallback while a device is listed; the value returned is whatever changeMode produces.
        if (!CustomUtil.isListEmpty(mFirstPriorityActions)) {
            // 有设备,修改最后一个
            mode = mFirstPriorityActions.get(mFirstPriorityActions.size() - 1).changeMode();
        } else {
            // 没有设备，修改第二优先级的值
            mode = mSecondPriorityAction.changeMode();
        }
        LogUI.i(TAG,"userClickForChange : change mode is " + mode);

        return mode;
    }

    // 插拔设备
    public int devicePlugForChange(int mode, int type) {
        // Returns MODE_NO_NEED_CHANGE for any other type.
        if (type == AudioRouterConstant.PLUGIN_INSERT) {
            return handleInsertPlugin(mode);
        } else if (type == AudioRouterConstant.PLUGIN_EXTRACT) {
            return handleExtractPlugin(mode);
        }
        return AudioRouterConstant.MODE_NO_NEED_CHANGE;
    }

    // 拔出设备
    private synchronized int handleExtractPlugin(int mode) {
        // A mode is returned for the caller to apply only when the removed device still reports a
        // mode above MODE_EARPIECE and is not the first of several entries; every other path only
        // adjusts stored actions and returns MODE_NO_NEED_CHANGE.
        int index = indexOf(mode);
        LogUI.i(TAG,"handleExtractPlugin : mFirstPriorityActions = " + mFirstPriorityActions.toString() + " index = " + index + " mode  = " + mode );
        if (index == -1) {
            // 插入设备没有mode设备
            LogUI.i(TAG,"handleExtractPlugin : index = " + index  + " must return!!!! " );
            return AudioRouterConstant.MODE_NO_NEED_CHANGE;
        }
        if (mFirstPriorityActions.size() > 1) {
            if (index > 0) {
                // 拔出的不是第一个设备

                if (mFirstPriorityActions.get(index).getAudioMode() > AudioRouterConstant.MODE_EARPIECE) {
                    // 设备仍处于插入设备的模式,直接删除
                    mFirstPriorityActions.remove(index);
                    int actionMode1 = mFirstPriorityActions.get(mFirstPriorityActions.size() - 1).getAudioMode();
                    LogUI.i(TAG,"handleExtractPlugin : actionMode1 = " + actionMode1 );
                    return actionMode1;
                }
                mFirstPriorityActions.remove(index);
                // After the removal, index - 1 is the entry that sat just before the removed one;
                // it is switched only if it reports a plugged-device mode.
                if (mFirstPriorityActions.get(index - 1).getAudioMode() > AudioRouterConstant.MODE_EARPIECE) {
                    // 前一个设备处于插入设备的模式时,切换其模式
                    mFirstPriorityActions.get(index - 1).changeMode();
                }
                LogUI.i(TAG,"handleExtractPlugin : actionMode2 = -1"  );
                return AudioRouterConstant.MODE_NO_NEED_CHANGE;
            }
            // 是第一个,需要修改更新
            // 获取取出的设备的返回模式
            if (mFirstPriorityActions.get(index).getUnPluginMode() != mSecondPriorityAction.getAudioMode()) {
                mSecondPriorityAction.changeMode();
            }
            mFirstPriorityActions.remove(index);
            LogUI.i(TAG,"handleExtractPlugin : actionMode3 = -1"  );
            return AudioRouterConstant.MODE_NO_NEED_CHANGE;

        }

        // This is the only entry and it is still in a plugged-device mode, so after removal the
        // fallback decides and its mode is returned.
        if (mFirstPriorityActions.get(index).getAudioMode() > AudioRouterConstant.MODE_EARPIECE) {
            // 设备仍处于插入设备的模式
            mFirstPriorityActions.remove(index);
            int actionMode4 = mSecondPriorityAction.getAudioMode();
            LogUI.i(TAG,"handleExtractPlugin : actionMode4 = " + actionMode4 );
            return actionMode4;
        }

        // 如果只有一个设备，拔出后应该使用第二优先级的
        mFirstPriorityActions.remove(index);
        // This is the only entry and its mode is MODE_EARPIECE or lower; the fallback is switched
        // unless it already reports MODE_SPEAKER, and no change is returned.
        if (mSecondPriorityAction.getAudioMode() != AudioRouterConstant.MODE_SPEAKER) {
            // 第二优先级不是扬声器模式时切换模式
            mSecondPriorityAction.changeMode();
        }
        LogUI.i(TAG,"handleExtractPlugin : actionMode5 = -1");

        return AudioRouterConstant.MODE_NO_NEED_CHANGE;
    }

    // 插入设备
    private synchronized int handleInsertPlugin(int mode) {
        // Inserting a mode that is already listed moves that device to the end instead of listing
        // it twice, so the newest plug decides; the inserted mode is returned as the route to
        // apply.
        int index = indexOf(mode);
        LogUI.i(TAG,"handleInsertPlugin : mFirstPriorityActions size = " + mFirstPriorityActions.toString() + " index = " + index + " mode  = " + mode );
        if (index != -1) {
            // 存在相同的设备，删除之前的
            try {
                mFirstPriorityActions.remove(index);
            }catch (Exception e){
                LogUI.i(TAG,"handleInsertPlugin : error == " + e.getMessage());
            }
        }
        AudioAction action = new AudioAction(mode, AudioRouterConstant.MODE_SPEAKER);
        mFirstPriorityActions.add(action);
        return mode;
    }

    // 查找列表中mode的索引
    private synchronized int indexOf(int mode) {
        // Returns the first position whose getPluginMode equals mode, or -1 when the list is empty
        // or nothing matches; both plug handlers test for that -1.
        if (CustomUtil.isListEmpty(mFirstPriorityActions)) {
            LogUI.i(TAG,"indexOf : List is Empty !!");
            return -1;
        }
        for (int i = 0; i < mFirstPriorityActions.size(); i++) {
            if (mFirstPriorityActions.get(i).getPluginMode() == mode) {
                return i;
            }
        }
        return -1;
    }
}
