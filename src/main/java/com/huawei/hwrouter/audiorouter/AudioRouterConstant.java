/*
 * Holds the integer codes shared by the router: route modes, plug event types, connection states
 * and scene values. Several groups reuse the same numbers, so a value only has meaning together
 * with the parameter it is passed in.
 */
package com.huawei.hwrouter.audiorouter;

/**
 * The order SPEAKER 0 < EARPIECE 1 < HEADSET 2 < BLUETOOTH 3 matters, because AudioDirector treats
 * any mode above MODE_EARPIECE as a plugged device. MODE_AUTO shares -1 with MODE_NO_NEED_CHANGE.
 */
public class AudioRouterConstant {

    /**
     *
     * 自动选路方式, 由策略判断
     */
    public static final int MODE_AUTO                  = -1;

    /**
     * 通话固定的音频模式
     *
     * 扬声器
     */
    public static final int MODE_SPEAKER               = 0;

    /**
     * 听筒
     */
    public static final int MODE_EARPIECE              = 1;

    /**
     * 有线耳机
     */
    public static final int MODE_HEADSET               = 2;

    /**
     * 蓝牙
     */
    public static final int MODE_BLUETOOTH             = 3;

    /**
     * 插入
     */
    public static final int PLUGIN_INSERT              = 1;

    /**
     * 拔出
     */
    public static final int PLUGIN_EXTRACT             = 0;

    /**
     * 无需修改
     */
    public static final int MODE_NO_NEED_CHANGE        = -1;

    /**
     * 有线耳机连接
     */
    public static final int HEADSET_CONNECTED          = 1;

    /**
     * 蓝牙耳机连接
     */
    public static final int BLUETOOTH_CONNECTED        = 2;

    /**
     * 未连接任何耳机
     */
    public static final int NO_PLUGIN_CONNECTED        = 0;

    // ---------------------- Phone Life 场景  ---------------------------------------------------
    public static final int          MODE_CONF                     = 0;

    /**
     * MODE_CONF and MODE_IM form a separate scene group, so their 0 and 1 overlap the route codes
     * without being route modes.
     */
    public static final int          MODE_IM                       = 1;

    ///////////////////////////////////////////////////////////////////////////
    // 蓝牙相关常量
    ///////////////////////////////////////////////////////////////////////////
    public static final String ACTION_BLUETOOTH_AUDIO_STATE_CHANGED = "android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED";
}
