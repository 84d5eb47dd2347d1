/*
 * Routes call audio among speaker, earpiece, wired headset and Bluetooth headset for an app,
 * through a lazily created singleton that must be initialised once with init before its routing
 * methods are used. init creates the shared AudioManager, RouterChangeHelper and AudioDirector,
 * picks a first route from the current device state, and registers a receiver for headset and
 * Bluetooth broadcasts. Plug events, unplug events and user toggles each ask AudioDirector for a
 * route and pass it to AudioRouteChangeWithMode, which wraps it in a device command. Registered
 * listeners are then told of the route while the shared lock is held. setInCall switches the audio
 * mode and focus, registers a phone-state receiver for the length of the call, and moves an active
 * Bluetooth route between SCO and A2DP.
 */
package com.huawei.hwrouter.audiorouter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.huawei.hwrouter.audiorouter.command.DeviceCommand;
import com.huawei.hwrouter.audiorouter.command.DeviceConcreteCommand;
import com.huawei.hwrouter.audiorouter.command.DeviceInvoker;
import com.huawei.hwrouter.audiorouter.command.DeviceReceiver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * UI Agency class of audio routing
 */
public class HWAudioManager
{
    private static String TAG = "HWAudioManager ";
    /**
     * Single shared instance, created by getInstance; its fields stay empty until init has run.
     */
    private static HWAudioManager mHWAudioManager;
    /**
     * Listeners told of every route change; the add, remove and notify paths in this class reach
     * it only while holding mRouterChangeLock.
     */
    public List<AudioRouterChangeReceiver> routerChangeListeners = new ArrayList<>();
    /**
     * Created in innerInit; decides the next route from plug events and user clicks, so every
     * routing method needs init to have run first.
     */
    public AudioDirector audioDirector;
    /**
     * System audio service obtained in innerInit; used for mode, focus, speakerphone and
     * wired-headset checks.
     */
    public AudioManager audioManager;

    // 蓝牙状态相关广播
    private static String ACTION_ACTIVE_DEVICE_CHANGED = "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED";
    /**
     * Bluetooth headset SCO audio state broadcast, handled only when its state is audio
     * disconnected.
     */
    private static String AUDIO_STATE_CHANGED = "android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED";
    private boolean hasInit = false;   // 初始化标志位，init 相关函数只被调用一次
    /**
     * Set only through setInCall. The receivers, the timers and BlueToothThread read it to choose
     * between the SCO call path and the A2DP media path.
     */
    private boolean isInCall = false;
    /**
     * Read and cleared in the AUDIO_STATE_CHANGED branch; when true, the current route is
     * reapplied once SCO audio disconnects.
     */
    private boolean needRestartBluetooth = false;

    /**
     * Holds the Application passed to init; its application context is used for receiver
     * registration and system services.
     */
    private Context mContext;
    /**
     * Cleared when the Bluetooth adapter is switched off.
     */
    private BluetoothDeviceManager mBluetoothDeviceManager;
    /**
     * Tracks wired and Bluetooth headset connection flags and performs the SCO and A2DP switching
     * that the commands and receivers rely on.
     */
    private RouterChangeHelper mRouterChangeHelper;
    private Object mRouterChangeLock = new Object();  // 通知业务监听时，请加锁

    /**
     * Creates the instance on first call while holding the class lock, so concurrent first calls
     * still share one object. The private constructor sets nothing, so callers must still call
     * init.
     */
    public static HWAudioManager getInstance()
    {
        synchronized (HWAudioManager.class) {
            if (mHWAudioManager == null) {
                mHWAudioManager = new HWAudioManager();
            }

            return mHWAudioManager;
        }
    }

    private HWAudioManager() {}


    /**
     * Listens for SCO state, headset plug, adapter on/off, headset connection, active-device and
     * audio-state broadcasts. Passing the BLUETOOTH permission means only senders holding it are
     * delivered to headsetAndBluetoothReceiver.
     */
    private void registerOutputDevicesChangeObserver()
    {
        LogUI.i(TAG, "registerOutputDevicesChangeObserver");
        IntentFilter headsetAndBluetoothFilter = new IntentFilter();
        headsetAndBluetoothFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        headsetAndBluetoothFilter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
        headsetAndBluetoothFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetAndBluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        headsetAndBluetoothFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        headsetAndBluetoothFilter.addAction(ACTION_ACTIVE_DEVICE_CHANGED);
        headsetAndBluetoothFilter.addAction(AUDIO_STATE_CHANGED);
        // Registered on the application context so the receiver outlives any single activity.
        mContext.getApplicationContext().registerReceiver(headsetAndBluetoothReceiver, headsetAndBluetoothFilter,
                Manifest.permission.BLUETOOTH, null);
    }


    /**
     * Registered by setInCall when a call starts and unregistered when it ends. Because setInCall
     * returns early when the state does not change, each register is paired with one unregister.
     */
    private void registerPhoneStateReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mContext.getApplicationContext().registerReceiver(phoneStateReceiver, intentFilter);
    }


    private void unregisterPhoneStateReceiver()
    {
        mContext.getApplicationContext().unregisterReceiver(phoneStateReceiver);
    }


    /**
     * 通用初始化方法
     *
     * @param application -传入的context
     * @param loudSpeakMode -- 默认输出模式，小于0时按当前扬声器状态决定
     */
    public void init(Application application, int loudSpeakMode)
    {
        // init runs innerInit at most once; later calls only log and keep the first loudSpeakMode.
        LogUI.i(TAG, "init : loudSpeakMode == " + loudSpeakMode);

        // 防止多次调用init函数
        // 外部传入的application，由于需要注册activity生命周期回调，所以外部传入的必须是application
        if (hasInit) {
            LogUI.i(TAG, "init : hasInit == true, loudSpeakMode == " + loudSpeakMode);
            return;
        }

        hasInit = true;
        innerInit(application, loudSpeakMode);
    }


    /**
     * 输出logger
     *
     * @param logger -- Log接口，外部实现输出方法
     */
    public void setLogger(IAudioRouterLogger logger)
    {
        // A null logger is ignored, so LogUI keeps whatever logger it already had.
        if (logger != null) {
            LogUI.init(logger);
        }
    }


    /**
     * 增加修改输出通道相关的监听
     *
     * @param listener --监听实现类
     */
    public void addRouterChangeListener(AudioRouterChangeReceiver listener)
    {
        if (listener == null) {
            return;
        }

        // The listener list is an ArrayList and is not a set, so adding the same listener twice
        // makes it be notified twice.
        synchronized (mRouterChangeLock) {
            boolean ret = routerChangeListeners.add(listener);
            LogUI.i(TAG, "addRouterChangeListener :" + ret + " now number is : " + routerChangeListeners.size());
        }
    }


    /**
     * 删除修改输出通道相关的监听
     *
     * @param listener --监听实现类
     */
    public void removeRouterChangeListener(AudioRouterChangeReceiver listener)
    {
        if (listener == null) {
            return;
        }

        synchronized (mRouterChangeLock) {
            // Removes one occurrence; returns false and changes nothing when the listener was
            // never added.
            boolean ret = routerChangeListeners.remove(listener);
            LogUI.i(TAG, "removeRouterChangeListener :" + ret + " now number is : " + routerChangeListeners.size());
        }
    }


    /**
     * 获取当前输出通道标志
     *
     * @return -- 输出通道
     * 0 扬声器
     * 1 听筒
     * 2 有线耳机
     * 3 蓝牙耳机
     */
    public int getAudioRouter()
    {
        // Delegates to AudioDirector; before init, audioDirector is null and this call throws
        // NullPointerException.
        return audioDirector.getAudioRouter();
    }


    /**
     * 切换输出通道
     * 请参考 {@link #getAudioRouter()}
     */
    public void changeAudioRouter()
    {
        // AudioDirector chooses the next route for a user toggle. MODE_NO_NEED_CHANGE means
        // neither the hardware nor the listeners are touched.
        int output = audioDirector.userClickForChange();
        LogUI.i(TAG, "changeAudioRouter : output === " + output);

        if (output != AudioRouterConstant.MODE_NO_NEED_CHANGE) {
            /*
             * 底层切换输出通道
             */
            AudioRouteChangeWithMode(output);

            /*
             * 通知业务
             */
            synchronized (mRouterChangeLock) {
                // Listeners run on the caller's thread while the lock is held; a listener that
                // adds or removes listeners from inside onAudioRouterChanged would modify the list
                // during this iteration.
                for (AudioRouterChangeReceiver routerChangeListener : routerChangeListeners) {
                    routerChangeListener.onAudioRouterChanged(output);
                }
            }
        }
    }

    /**
     * 切换输出通道
     * 
     * @param needSpeaker true 扬声器，false 听筒
     */
    public void changeAudioRouter(boolean needSpeaker)
    {
        // Reads the current route without changing it; the branches below either reapply it or
        // fall through to the toggle in changeAudioRouter().
        int output = getAudioRouter();
        LogUI.i(TAG, "changeAudioRouter : output === " + output + ", needSpeaker = " + needSpeaker);
        
        if (needSpeaker) {
            // Example: needSpeaker is true and the route is already speaker. The speaker route is
            // pushed to the hardware again and listeners are notified, instead of toggling away
            // from it.
            if (output == AudioRouterConstant.MODE_SPEAKER) {
                AudioRouteChangeWithMode(output);
                
                synchronized (mRouterChangeLock) {
                    for (AudioRouterChangeReceiver routerChangeListener : routerChangeListeners) {
                        routerChangeListener.onAudioRouterChanged(output);
                    }
                }
            } 
            else if (output != AudioRouterConstant.MODE_SPEAKER && output != AudioRouterConstant.MODE_NO_NEED_CHANGE) {
                // Any other real route, such as earpiece or headset, is left for AudioDirector to
                // toggle, which decides the resulting route.
                changeAudioRouter();
            } 
            else {
                LogUI.i(TAG, "changeAudioRouter : output === " + output + ", 逻辑异常");
            }
        } 
        else {
            // Example: needSpeaker is false and the route is headset. The call only logs, since
            // only a speaker route is toggled off here.
            if (output != AudioRouterConstant.MODE_SPEAKER && output != AudioRouterConstant.MODE_NO_NEED_CHANGE) {
                LogUI.i(TAG, "当前非外放状态，无需切换！！ ");
            } 
            else if (output == AudioRouterConstant.MODE_SPEAKER) {
                changeAudioRouter();
            } 
            else {
                LogUI.i(TAG, "changeAudioRouter : output === " + output + ", 逻辑异常");
            }
        }
    }


    /**
     * 判断耳机是否连接
     */
    public boolean isWireHeadSetConnected()
    {
        return mRouterChangeHelper.isWireHeadSetConnected();
    }


    /**
     * 判断蓝牙耳机是否连接
     */
    public boolean isBluetoothHeadSetConnected()
    {
        return mRouterChangeHelper.isBluetoothHeadSetConnected();
    }

    /**
     * 该函数已经过期，请使用  {@link #setInCall(int, boolean)}
     * 设置通话状态
     *
     * @param isInCall -- true 通话中，false 非通话状态
     */
    @Deprecated
    public void setInCall(boolean isInCall)
    {
        // Older form of setInCall(int, boolean); it behaves like netMode 0, always allowing the
        // Bluetooth SCO or A2DP switch.
        LogUI.i(TAG, "current setInCall status is : " + this.isInCall + ", now input setInCall status is : " + isInCall);

        // Repeated calls with the same state return here, so receivers are not registered twice
        // and mode and focus are not reapplied.
        if (this.isInCall == isInCall) {
            LogUI.i(TAG, "setInCall current setInCall status is same as input, so return!");
            return;
        }

        this.isInCall = isInCall;

        if (isInCall) {
            registerPhoneStateReceiver();
        } else {
            unregisterPhoneStateReceiver();
        }

        // Mode and focus are changed before the Bluetooth switch below, so SCO is enabled while
        // the communication mode is already set.
        setAudioMode(isInCall);   // 更新audio mode
        setAudioFocus(isInCall);  // 更新audio focus

        // Only when a Bluetooth headset is known to be connected and is the current route: a call
        // opens SCO through enableBluetooth(1), and leaving the call returns to A2DP.
        if (isBluetoothHeadSetConnected() && audioDirector.getAudioRouter() == AudioRouterConstant.MODE_BLUETOOTH) {
            if (isInCall) {
                mRouterChangeHelper.enableBluetooth(1);
            } else {
                mRouterChangeHelper.setBluetoothA2dpOn();
            }
        }
    }


    /**
     * 设置通话状态
     *
     * @param netMode -- 为0时，才对蓝牙输出做处理
     * @param isInCall -- true 通话中，false 非通话状态
     */
    public void setInCall(int netMode, boolean isInCall)
    {
        LogUI.i(TAG, "current setInCall status is : " + this.isInCall + ", now input setInCall status is : " + isInCall + ", input setInCall mode :" + netMode);

        // Same early return as the deprecated form; the netMode argument is ignored when the call
        // state does not change.
        if (this.isInCall == isInCall) {
            LogUI.i(TAG, "setInCall current setInCall status is same as input, so return!");
            return;
        }

        this.isInCall = isInCall;

        if (isInCall) {
            registerPhoneStateReceiver();
        } else {
            unregisterPhoneStateReceiver();
        }

        setAudioMode(isInCall);   // 更新audio mode
        setAudioFocus(isInCall);  // 更新audio focus

        // 当前输出为蓝牙时，通话中打开蓝牙通道，非通话切回A2DP
        if (netMode == 0 &&
                isBluetoothHeadSetConnected() && audioDirector.getAudioRouter() == AudioRouterConstant.MODE_BLUETOOTH) {
            if (isInCall) {
                mRouterChangeHelper.enableBluetooth(1);
            } else {
                mRouterChangeHelper.setBluetoothA2dpOn();
            }
        }
    }


    /**
     * 获取通话状态
     *
     * @return 当前通话状态
     * {@link #setInCall(boolean)}
     */
    public boolean getInCall()
    {
        // Reflects only what was last passed to setInCall; it is not read from the telephony
        // service.
        return isInCall;
    }


    /**
     * 设置Audio Mode
     *
     * @param isInCall -- true 通话模式，false 非通话模式
     */
    public void setAudioMode(boolean isInCall)
    {
        // Failures from setMode are logged and swallowed, so callers cannot tell whether the mode
        // changed.
        try {
            // 修改AudioManager的mode
            if (isInCall) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            LogUI.i(TAG, "setAudioMode failed : " + e.getLocalizedMessage());
        }
    }


    /**
     * app 前后切换时候，重新刷一遍audio输出
     */
    public void onForegroundChanged()
    {
        // Reapplies the route AudioDirector already holds without asking it for a new one, and
        // listeners are not notified.
        int output = audioDirector.getAudioRouter();
        LogUI.i(TAG, "onForegroundChanged, now calibration : output === " + output);

        AudioRouteChangeWithMode(output);
    }


    /**
     * 设置Audio Focus
     *
     * @param isInCall -- true 通话模式，false 非通话模式
     */
    public void setAudioFocus(boolean isInCall)
    {
        // Exceptions from focus calls are only logged.
        try {
            if (isInCall) {           // 通话状态，申请Audio Focus
                // Requests transient focus on the voice-call stream with a null listener, so
                // focus-loss events are not delivered to this class.
                int focusValue = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                if (focusValue == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    LogUI.i(TAG, " Rsequest AudioFocus failed!");
                }
            } else {  
                // 非通话，抛出Audio Focus
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {   // Android 4.0 以下版本
                    // On versions below API 14, focus is abandoned, requested again and abandoned
                    // again rather than abandoned once.
                    audioManager.abandonAudioFocus(null);
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    audioManager.abandonAudioFocus(null);
                }
                else if (Build.MODEL.contains("MI-ONE")) {
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    audioManager.abandonAudioFocus(null);
                }    // 其他手机直接抛出焦点
                else {
                    audioManager.abandonAudioFocus(null);
                }
            }
        } catch (Exception e) {
            LogUI.i(TAG, "setAudioFocus failed : " + e.getLocalizedMessage());
        }
    }


    /**
     * 监听相关广播后的处理
     */
    private BroadcastReceiver headsetAndBluetoothReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // The handler first rejects null intents and empty actions, then runs at most one
            // action branch. A branch that sets needPostNotify has listeners told the resulting
            // output at the end.
            if (intent == null) {
                LogUI.e(TAG, "intent is null return ");
                return;
            }
            LogUI.i(TAG, "headsetAndBluetoothReceiver : " + intent);

            // 解析动作
            int output = -1;   // 设置无效默认值
            boolean needPostNotify = false;

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                LogUI.e(TAG, "action is null or 0-length return ");
                return;
            }

            // 蓝牙开关状态监听
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // A missing extra reads as BluetoothAdapter.ERROR, which matches neither STATE_OFF
                // nor STATE_ON and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) // 蓝牙关闭后处理
                {
                    // Turning the adapter off forgets stored devices and clears the headset flag
                    // before AudioDirector is told the Bluetooth device was extracted. SCO is then
                    // closed, and the route it returns is applied unless no change is needed.
                    mBluetoothDeviceManager.clearBluetoothDevice();
                    needPostNotify = true;
                    mRouterChangeHelper.setBluetoothHeadSetConnected(false);
                    output = audioDirector.devicePlugForChange(AudioRouterConstant.MODE_BLUETOOTH, AudioRouterConstant.PLUGIN_EXTRACT);
                    LogUI.i(TAG, "audioLog: 蓝牙关闭 devicePlugForChange, output = " + output);
                    mRouterChangeHelper.enableBluetooth(0);      // 取消SCO通道
                    if (output != AudioRouterConstant.MODE_NO_NEED_CHANGE) {
                        AudioRouteChangeWithMode(output);
                    }
                    LogUI.i(TAG, "debug info 蓝牙关闭");
                } else if (state == BluetoothAdapter.STATE_ON) {
                    LogUI.i(TAG, "debug info 蓝牙打開");
                }
            }
            // 蓝牙耳机连接状态监听
            else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state reads as -1 and falls through both branches.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                LogUI.i(TAG, "ACTION_CONNECTION_STATE_CHANGED state = " + state);

                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    // Only below Android 9 does a disconnect change the route here; on Android 9
                    // and later the same removal arrives as ACTION_ACTIVE_DEVICE_CHANGED with no
                    // device.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        needPostNotify = true;
                        mRouterChangeHelper.setBluetoothHeadSetConnected(false);
                        // 切换输出通道
                        output = audioDirector.devicePlugForChange(AudioRouterConstant.MODE_BLUETOOTH, AudioRouterConstant.PLUGIN_EXTRACT);
                        LogUI.i(TAG, "audioLog: 蓝牙耳机断开 devicePlugForChange output = " + output);
                        mRouterChangeHelper.enableBluetooth(0);      // 取消SCO通道
                        if (output != AudioRouterConstant.MODE_NO_NEED_CHANGE) {
                            AudioRouteChangeWithMode(output);
                        }
                    }

                    if (bluetoothDevice == null) {
                        LogUI.i(TAG, "ACTION_CONNECTION_STATE_CHANGED 蓝牙耳机断开 !");
                    } else {
                        LogUI.i(TAG, "ACTION_CONNECTION_STATE_CHANGED 蓝牙耳机断开 ， 蓝牙设备地址 = " + bluetoothDevice.getAddress());
                    }

                } else if (state == BluetoothProfile.STATE_CONNECTED) {
                    LogUI.i(TAG, "ACTION_CONNECTION_STATE_CHANGED 蓝牙耳机连接,Android 版本是否小于9？ = " + (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) + " ， 蓝牙设备地址 = " + bluetoothDevice.getAddress());

                    // 这里只处理 Android 9 以下版本蓝牙耳机连接的广播
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        needPostNotify = false;
                        //记录蓝牙设备
                        mRouterChangeHelper.setBluetoothHeadSetConnected(true);
                        new BlueToothThread().start();
                    }
                }
            }
            // Android 9  以及上蓝牙激活状态监听
            else if (action.equals(ACTION_ACTIVE_DEVICE_CHANGED)) {
                // Below Android 9 the connection broadcast above is the only Bluetooth signal
                // used, so this one returns without notifying.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    LogUI.i(TAG, "ACTION_ACTIVE_DEVICE_CHANGED Android 9 以下版本，不需要关注");
                    return;
                }

                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // A non-null device means a headset became active, and the work goes to
                // BlueToothThread like the connect branch. A null device is treated as removal,
                // with the route switched before SCO is closed.
                if (bluetoothDevice != null) {  // 带上蓝牙耳机
                    needPostNotify = false;
                    // 记录蓝牙设备
                    mRouterChangeHelper.setBluetoothHeadSetConnected(true);
                    new BlueToothThread().start();
                    LogUI.i(TAG, "ACTION_ACTIVE_DEVICE_CHANGED 带上蓝牙耳机 address = " + bluetoothDevice.getAddress());
                } else {  // 摘除蓝牙耳机
                    needPostNotify = true;
                    mRouterChangeHelper.setBluetoothHeadSetConnected(false);
                    // 切换输出通道
                    output = audioDirector.devicePlugForChange(AudioRouterConstant.MODE_BLUETOOTH, AudioRouterConstant.PLUGIN_EXTRACT);
                    LogUI.i(TAG, "ACTION_ACTIVE_DEVICE_CHANGED 摘除蓝牙耳机 devicePlugForChange output = " + output);
                    if (output != AudioRouterConstant.MODE_NO_NEED_CHANGE) {
                        AudioRouteChangeWithMode(output);
                    }
                    mRouterChangeHelper.enableBluetooth(0);      // 取消SCO通道
                }
            }
            // 蓝牙音频连接状态监听
            else if (action.equals(AUDIO_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                LogUI.i(TAG, "AUDIO_STATE_CHANGED state ：" + state + ", needRestartBluetooth = " + needRestartBluetooth);
                // Only a disconnect is handled, and only when needRestartBluetooth is set. The
                // flag is cleared first so the route is reapplied once per request.
                if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    if (needRestartBluetooth) {
                        needRestartBluetooth = false;
                        output = audioDirector.getAudioRouter();
                        LogUI.i(TAG, "AUDIO_STATE_CHANGED 关闭蓝牙再次重启, getAudioRouter() output == " + output);

                        if (output != AudioRouterConstant.MODE_NO_NEED_CHANGE) {
                            AudioRouteChangeWithMode(output);
                        }
                    }
                }
            }
            // 耳机状态的监听
            else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing state reads as -1 and reaches the default case.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 1: {
                        needPostNotify = true;
                        // Example: a wired headset is plugged in while a Bluetooth headset is
                        // connected. SCO is closed first, then AudioDirector is told of the
                        // headset insert and its route is applied.
                        mRouterChangeHelper.setWireHeadSetConnected(true);
                        // 连上耳机，如果有蓝牙存在，需要断开蓝牙
                        if (mRouterChangeHelper.isBluetoothHeadSetConnected()) {
                            LogUI.i(TAG, "debug info 连上耳机，如果有蓝牙存在，需要断开蓝牙");
                            mRouterChangeHelper.enableBluetooth(0);      // 取消SCO通道
                        }

                        output = audioDirector.devicePlugForChange(AudioRouterConstant.MODE_HEADSET, AudioRouterConstant.PLUGIN_INSERT);
                        LogUI.i(TAG, "audioLog: 插入耳机devicePlugForChange" + output);

                        if (output != AudioRouterConstant.MODE_NO_NEED_CHANGE) {
                            AudioRouteChangeWithMode(output);
                        }
                        LogUI.i(TAG, "debug info 插入耳机");
                    }
                    break;
                    case 0: {
                        // An unplug broadcast while AudioManager still reports a wired headset
                        // returns without changing the flag, the route or the listeners.
                        if (audioManager.isWiredHeadsetOn()) {
                            LogUI.i(TAG, "audioLog: 拔出耳机,实际上耳机还连接，直接返回");
                            return;
                        }

                        needPostNotify = true;
                        mRouterChangeHelper.setWireHeadSetConnected(false);
                        // 拔出耳机后，切换输出为扬声器，或则蓝牙
                        output = audioDirector.devicePlugForChange(AudioRouterConstant.MODE_HEADSET, AudioRouterConstant.PLUGIN_EXTRACT);
                        if (output != AudioRouterConstant.MODE_NO_NEED_CHANGE) {
                            // 输出为蓝牙但不在会议中，不需要打开sco通道，不通知业务直接返回
                            if (output == AudioRouterConstant.MODE_BLUETOOTH && !isInCall) {
                                LogUI.i(TAG, "拔出耳机,但是并不再会议中，不需要打开sco通道，直接返回, output = " + output + ", isInCall = " + isInCall);
                                return;
                            }

                            AudioRouteChangeWithMode(output);
                        }
                        LogUI.i(TAG, "audioLog: 拔出耳机 devicePlugForChange = " + output);
                    }
                    break;
                    default:
                        break;
                }
            }

            // 通用广播通知业务
            if (needPostNotify) {
                LogUI.i(TAG, "Notify to business, output ===  " + output);
                // Listeners are called on the broadcast thread while the lock is held.
                synchronized (mRouterChangeLock) {
                    for (AudioRouterChangeReceiver routerChangeListener : routerChangeListeners) {
                        routerChangeListener.onAudioRouterChanged(output);
                    }
                }
            }
        }
    };


    /**
     * 只监听与当前需求相关的通话状态
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            LogUI.i(TAG, "on phone state receive");

            // Outgoing-call broadcasts are only logged; all state-based work happens on
            // CALL_STATE_IDLE.
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_NEW_OUTGOING_CALL)) {
                LogUI.i(TAG, "on call outgoing");

            } else {
                // The call state is read from TelephonyManager rather than from the intent extras.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch (tm.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        LogUI.i(TAG, "CallState -> CALL_STATE_RINGING");
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        LogUI.i(TAG, "CallState -> CALL_STATE_OFFHOOK");
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        LogUI.i(TAG, "CallState -> CALL_STATE_IDLE");

                        // Example: a call ends while isInCall is true and the route is Bluetooth.
                        // After 1000 ms the communication mode and SCO are restored.
                        if (isInCall) {
                            final int output = audioDirector.getAudioRouter();
                            if (output == AudioRouterConstant.MODE_BLUETOOTH) {
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask()
                                {
                                    public void run()
                                    {
                                        // 重启连接， 恢复audio mode
                                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                        mRouterChangeHelper.enableBluetooth(1);
                                        LogUI.i(TAG, "CallState -> CALL_STATE_IDLE，output == " + output + ", need to RestartRouter !!");
                                        // Cancelling the timer after its single run ends the
                                        // timer's own thread.
                                        timer.cancel();
                                    }
                                };

                                // Runs on the Timer's background thread, not on the broadcast
                                // thread.
                                timer.schedule(task, 1000);
                            } else if (output != AudioRouterConstant.MODE_NO_NEED_CHANGE && output != AudioRouterConstant.MODE_BLUETOOTH) {
                                // 重启连接， 恢复audio mode
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask()
                                {
                                    public void run()
                                    {
                                        AudioRouteChangeWithMode(output);
                                        LogUI.i(TAG, "CallState -> CALL_STATE_IDLE，output == " + output + ", need to RestartRouter !!");
                                        timer.cancel();
                                    }
                                };

                                // Non-Bluetooth routes are reapplied after 2000 ms;
                                // MODE_NO_NEED_CHANGE schedules nothing.
                                timer.schedule(task, 2000);
                            }
                        } else { // 非通话状态时，延时后重新设置输出通道
                            setInCall(false);

                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try {
                                        // An interruption only prints the stack trace and
                                        // continues, so the route is then reapplied early.
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    int output = audioDirector.getAudioRouter();
                                    LogUI.i(TAG, "CALL_STATE_IDLE, getAudioRouter() output == " + output);

                                    if (output != AudioRouterConstant.MODE_NO_NEED_CHANGE) {
                                        // Bluetooth routes are skipped here; only speaker,
                                        // earpiece or headset routes are pushed again.
                                        if (output != AudioRouterConstant.MODE_BLUETOOTH) {
                                            AudioRouteChangeWithMode(output);
                                        }
                                    }
                                }
                            }).start();
                        }

                        break;
                    default:
                        break;
                }
            }
        }
    };


    /**
     * 蓝牙耳机接入处理线程
     */
    private class BlueToothThread extends Thread
    {
        @Override
        public void run()
        {
            // Runs off the broadcast thread. AudioDirector is told of the Bluetooth insert, and
            // listeners hear the new route at once if it changed. The route itself is not applied
            // here, as the audio mode and channel are set after the delay below.
            int output = audioDirector.devicePlugForChange(AudioRouterConstant.MODE_BLUETOOTH, AudioRouterConstant.PLUGIN_INSERT);
            LogUI.i(TAG, "BlueToothThread output = " + output);
            if (output != AudioRouterConstant.MODE_NO_NEED_CHANGE) {
                synchronized (mRouterChangeLock) {
                    LogUI.i(TAG, "BlueToothThread notify to business, output = " + output + " , routerChangeListeners size = " + routerChangeListeners.size());
                    for (AudioRouterChangeReceiver routerChangeListener : routerChangeListeners) {
                        routerChangeListener.onAudioRouterChanged(output);
                    }
                }
            }

            try {
                // Waits 2000 ms before touching the audio mode. If interrupted, the catch below
                // skips the mode and channel switch entirely.
                Thread.sleep(2000);

                LogUI.i(TAG, "BlueToothThread isInCall = " + isInCall);
                if (isInCall) {
                    // 重启连接， 恢复audio mode
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    mRouterChangeHelper.enableBluetooth(1);
                } else {
                    // 重启连接， 恢复audio mode
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    mRouterChangeHelper.setBluetoothA2dpOn(); //force as A2DP
                }
            } catch (InterruptedException e) {
            }
        }
    }


    /**
     * 按输出通道切换底层路由
     *
     * @param output --输出通道
     */
    private void AudioRouteChangeWithMode(int output)
    {
        // Wraps the route and the shared helper in a command and hands it to the invoker
        // singleton, which decides when the hardware is switched. Every route change in this class
        // goes through here.
        LogUI.i(TAG, "AudioRouteChangeWithMode start. mode = " + output);
        DeviceReceiver receiver = new DeviceReceiver(output, mRouterChangeHelper);
        DeviceCommand command = new DeviceConcreteCommand(receiver);
        DeviceInvoker.getInstance().executeCommand(command);
    }


    /**
     * 实现初始化方法
     * (1) 注册感兴趣的广播
     * (2) 设置默认的输出通道
     */
    private void innerInit(Application application, int loudSpeakMode)
    {
        // The Application is stored as the context; it is also what init requires for lifecycle
        // callbacks.
        mContext = application;
        audioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        mRouterChangeHelper = new RouterChangeHelper(audioManager);
        audioDirector = new AudioDirector();
        mBluetoothDeviceManager = new BluetoothDeviceManager();

        // On Android 9 and later with a headset flagged as connected, the active device is looked
        // up asynchronously before the first route is chosen. In all other cases the route is
        // chosen immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {  // 判断是否是Android 9 (28) 以上的版本
            if (!mRouterChangeHelper.isBluetoothHeadSetConnected()) {
                setRouter(loudSpeakMode);
            } else {
                initRouter(loudSpeakMode);
            }
        } else {
            setRouter(loudSpeakMode);
        }

        // 注册对应的监听实现
        registerOutputDevicesChangeObserver();

        // 注册activity lifecycle 回调
        application.registerActivityLifecycleCallbacks(new HWAudioRouterLifecycleHandle());
    }


    /**
     * 参考协议
     * {@link BluetoothProfile}
     * 获取当前激活的蓝牙耳机后设置默认输出通道，用于Android 9 以上版本
     */
    public void initRouter(int loudSpeakMode)
    {
        LogUI.i(TAG, "initRouter start");

        // The headset profile proxy is delivered later through the listener, so setRouter runs on
        // that callback and not before initRouter returns.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener()
        {
            @Override
            public void onServiceDisconnected(int profile)
            {
                LogUI.i(TAG, "getProfileProxy, onServiceDisconnected ");
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy)
            {
                LogUI.i(TAG, "getProfileProxy, onServiceConnected ");

                if (proxy instanceof BluetoothHeadset) {
                    try {
                        // 通过反射调用 getActiveDevice
                        @SuppressLint("PrivateApi") Class<?> clazz = Class.forName("android.bluetooth.BluetoothHeadset");
                        Method method = clazz.getMethod("getActiveDevice");
                        LogUI.i(TAG, "getActiveDevice: ");
                        BluetoothDevice bluetoothDevice = (BluetoothDevice) method.invoke(proxy);

                        // Replaces the connection flag with whether a device is currently active,
                        // so a connected but inactive headset counts as not connected.
                        mRouterChangeHelper.setBluetoothHeadSetConnected(bluetoothDevice != null);

                        if (bluetoothDevice != null) {
                            String name = bluetoothDevice.getName();
                            LogUI.i(TAG, "active device name: " + name);
                        } else {
                            LogUI.i(TAG, "active device == null ");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUI.i(TAG, "initRouter error: " + e.getMessage());
                    }

                    setRouter(loudSpeakMode);
                    // The proxy is closed only after the first route has been set from it.
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                }
            }
        }, BluetoothProfile.HEADSET);
    }


    /**
     * 根据当前有线耳机和蓝牙耳机的连接状态，设置首次输出通道
     */
    private void setRouter(int loudSpeakMode)
    {
        // Both headset flags are read before the list is built; the list order is the preferred
        // mode first, then headset, then Bluetooth.
        final boolean hasLinkHeadset = mRouterChangeHelper.isWireHeadSetConnected();
        final boolean hasBluetoothHeadset = mRouterChangeHelper.isBluetoothHeadSetConnected();
        final ArrayList<Integer> commands = new ArrayList<>();

        // Values at or below MODE_AUTO are replaced by the current speakerphone state: speaker if
        // it is on, earpiece otherwise.
        if (loudSpeakMode <= AudioRouterConstant.MODE_AUTO) {
            boolean isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
            LogUI.i(TAG, "init : isSpeakerphoneOn == " + isSpeakerPhoneOn);

            // 如果当前为扬声器，取值为 0
            // 如果当前为听筒，取值为 1
            loudSpeakMode = isSpeakerPhoneOn ? AudioRouterConstant.MODE_SPEAKER : AudioRouterConstant.MODE_EARPIECE;
        }

        // Any value other than earpiece, including unknown ones, starts the list with speaker.
        if (loudSpeakMode == AudioRouterConstant.MODE_EARPIECE) {
            commands.add(AudioRouterConstant.MODE_EARPIECE);
        } else {
            commands.add(AudioRouterConstant.MODE_SPEAKER);
        }

        // Example: speakerphone off, wired headset connected and no Bluetooth give the list
        // earpiece, headset for AudioDirector.init.
        if (hasLinkHeadset) {
            commands.add(AudioRouterConstant.MODE_HEADSET);
        }

        if (hasBluetoothHeadset) {
            commands.add(AudioRouterConstant.MODE_BLUETOOTH);
        }

        int output = audioDirector.init(commands);

        LogUI.i(TAG, "init : output == " + output + " ,loudSpeakMode == " + loudSpeakMode);

        // Only speaker or earpiece results are applied here. Headset and Bluetooth results are
        // left to the system's own routing.
        if ((output == AudioRouterConstant.MODE_SPEAKER || output == AudioRouterConstant.MODE_EARPIECE) && loudSpeakMode != AudioRouterConstant.MODE_AUTO) {
            LogUI.i(TAG, "init : AudioRouteChangeWithMode ");
            AudioRouteChangeWithMode(output);
        }
    }
}
