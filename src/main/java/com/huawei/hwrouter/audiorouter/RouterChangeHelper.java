/*
 * Turns route mode codes into AudioManager calls. AudioRouteChangeWithMode dispatches a mode:
 * bluetooth starts SCO, the headset and speaker handlers stop SCO before setting the speakerphone,
 * and earpiece only turns the speakerphone off. SCO is started only while HWAudioManager reports a
 * call in progress. The wired and bluetooth flags are read once at construction and afterwards
 * change only through their setters.
 */
package com.huawei.hwrouter.audiorouter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.media.AudioManager;

public class RouterChangeHelper {

    private static String TAG = "RouterChangeHelper ";

    // 耳机是否连接
    private boolean isWireHeadSetConnected;

    // 蓝牙是否连接
    private boolean isBluetoothHeadSetConnected;

    /** 是否打开蓝牙 链路true为打开状态*/
    private boolean                   _startSco       = false;

    private AudioManager audioManager;


    public RouterChangeHelper(AudioManager audioManager){
        this.audioManager = audioManager;
        // 初始化的时候赋值操作
        try{
            isWireHeadSetConnected = audioManager.isWiredHeadsetOn();
            // Any profile state other than STATE_DISCONNECTED counts as connected, including the
            // connecting state.
            isBluetoothHeadSetConnected = (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothHeadset.HEADSET)!= BluetoothHeadset.STATE_DISCONNECTED);

        }catch (Exception e){
            LogUI.e(TAG,"getProfileConnectionState error: "+e.getMessage());
            isBluetoothHeadSetConnected = false;
            isWireHeadSetConnected = false;
        }
        LogUI.i(TAG,"isWireHeadSetConnected : " + isWireHeadSetConnected);
        LogUI.i(TAG,"isBluetoothHeadSetConnected : " + isBluetoothHeadSetConnected);

    }

    public void AudioRouteChangeWithMode(int mode) {
        LogUI.i(TAG,"AudioRouteChangeWithMode : mode = " + mode);
        // Codes outside the four route modes, such as MODE_AUTO, match no case and change nothing.
        switch (mode){
            case AudioRouterConstant.MODE_BLUETOOTH:
                changeToBlueTooth();
                break;
            case AudioRouterConstant.MODE_HEADSET:
                changeToHeadsetMode();
                break;
            case AudioRouterConstant.MODE_SPEAKER:
                changeToSpeakerMode();
                break;
            case AudioRouterConstant.MODE_EARPIECE:
                changeSpeakerPhone();
                break;
        }
    }

    /**
     * setSpeakerphoneOn(false)时
     * 多媒体播放和通话都进听筒
     */
    public void changeSpeakerPhone(){
        // Unlike the speaker and headset handlers, this path leaves SCO as it is.
        LogUI.i(TAG, "changeSpeakerPhone create ");
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * setSpeakerphoneOn(true)时
     * 多媒体播放和通话都进扬声器
     */
    public void changeToSpeakerMode(){
        LogUI.i(TAG, "changeToSpeakerMode create ");
        enableBluetooth(0);
        audioManager.setSpeakerphoneOn(true);
        LogUI.i(TAG, "changeToHeadsetMode setSpeakerphoneOn done ");
    }

    /**
     * 关闭蓝牙SCO并调用setSpeakerphoneOn(false),
     * 由系统把声音路由到已连接的耳机设备
     */
    public void changeToHeadsetMode(){
        LogUI.i(TAG, "changeToHeadsetMode create ");
        enableBluetooth(0);
        audioManager.setSpeakerphoneOn(false);
        LogUI.i(TAG, "changeToHeadsetMode setSpeakerphoneOff done ");
    }

    // 切换到蓝牙模式
    public void changeToBlueTooth() {
        LogUI.i(TAG, "changeToBlueTooth!!");
        enableBluetooth(1);
    }

    /**
     * 开启/关闭蓝牙
     * @param flag  1：打开 0：关闭
     */
    public int enableBluetooth(int flag) {
        LogUI.i(TAG, "====>enableBluetooth mode: " + flag);
        // Always returns 0 because setBluetoothScoService does, so the value carries no success
        // information.
        return setBluetoothScoService(flag);
    }

    /**
     * 开启/关闭蓝牙
     * @param flag  1：打开 0：关闭
     */
    public int setBluetoothScoService(int flag){
        // A flag of 1 outside a call, or any flag other than 0 or 1, does nothing and still
        // returns 0.
        if (flag == 1 && HWAudioManager.getInstance().getInCall()){
            audioManager.startBluetoothSco();
            LogUI.i(TAG, "setBluetoothScoService 启动蓝牙 ");
            return 0;
        } else if (flag == 0){
            audioManager.stopBluetoothSco();
            LogUI.i(TAG, "setBluetoothScoService 关闭蓝牙 ");
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * 是否启用蓝牙
     *
     * @param flag 是否打开：1：打开; 0: 关闭
     */
    public void enableBluetoothSco(int flag) {
        // Only sets the SCO routing flag without starting or stopping the SCO link; flag values
        // other than 0 or 1 are ignored.
        if (flag == 0) {
            audioManager.setBluetoothScoOn(false);
        } else if (flag == 1) {
            audioManager.setBluetoothScoOn(true);
        }
    }

    // 将通话的设备强制改为A2dp
    public void setBluetoothA2dpOn() {
        LogUI.i(TAG, "setBluetoothA2dpOn ");
        // Clears SCO, waits 500 ms while blocking the calling thread, then routes normal mode to
        // A2DP with the SCO route as the mask. An interrupt skips setRouting and restores the
        // thread's interrupt status.
        try {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            LogUI.i(TAG, "setBluetoothA2dpOn isBluetoothScoOn = " + audioManager.isBluetoothScoOn());
            Thread.sleep(500);
            audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_BLUETOOTH_A2DP, AudioManager.ROUTE_BLUETOOTH_SCO);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public boolean isWireHeadSetConnected() {
        return isWireHeadSetConnected;
    }

    public void setWireHeadSetConnected(boolean wireHeadSetConnected) {
        isWireHeadSetConnected = wireHeadSetConnected;
    }

    public boolean isBluetoothHeadSetConnected() {
        return isBluetoothHeadSetConnected;
    }

    public void setBluetoothHeadSetConnected(boolean bluetoothHeadSetConnected) {
        isBluetoothHeadSetConnected = bluetoothHeadSetConnected;
    }

    private int isHeadSetOrBluetoothConnect(){

        // A wired headset takes precedence, so with both flags true the result is
        // HEADSET_CONNECTED.
        if (isWireHeadSetConnected){
            // 插入了耳机
            return AudioRouterConstant.HEADSET_CONNECTED;
        }else {
            // 是否插入了蓝牙
            return isBluetoothHeadSetConnected ? AudioRouterConstant.BLUETOOTH_CONNECTED:AudioRouterConstant.NO_PLUGIN_CONNECTED;
        }
    }

}
