/*
 * Robolectric tests of HWAudioManager used as an app uses it. Each test resets the singleton and
 * the LogUI logger, then calls init with the application and a loud-speak mode. It registers a
 * listener that queues every route it hears, then sends system broadcasts or drives activity
 * lifecycles. The checks read the route, the shadow AudioManager's speakerphone, SCO, mode and
 * focus, and the queued routes. Callbacks may come after the triggering call returns, so reads
 * poll the queue with a timeout. A short poll that returns null means nothing was told. Route
 * values: 0 speaker, 1 earpiece, 2 wired headset, 3 Bluetooth headset.
 */
package com.huawei.hwrouter.audiorouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The library as an app runs it: through HWAudioManager, with broadcasts sent as the system sends
 * them, read back from the app's AudioManager and an app listener.
 */
@RunWith(RobolectricTestRunner.class)
public class HWAudioManagerTest {

    /**
     * Broadcast action for a new active headset device, spelled out as a string.
     */
    private static final String ACTION_ACTIVE_DEVICE_CHANGED = "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED";

    private Application mApp;
    private AudioManager mAudioManager;
    private ShadowAudioManager mShadowAudioManager;
    private HWAudioManager mManager;
    /**
     * Routes the listener hears, in arrival order; a blocking queue lets a test wait for a
     * callback that comes later.
     */
    private final LinkedBlockingQueue<Integer> mHeard = new LinkedBlockingQueue<>();
    /**
     * Kept in one field so the same instance that was added can be removed again.
     */
    private final AudioRouterChangeReceiver mListener = mHeard::add;

    @Before
    public void setUp() {
        // The library's singletons outlive a test: start each from a fresh manager and no logger.
        ReflectionHelpers.setStaticField(HWAudioManager.class, "mHWAudioManager", null);
        LogUI.init(null);
        mApp = RuntimeEnvironment.getApplication();
        mAudioManager = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        mShadowAudioManager = shadowOf(mAudioManager);
        // After the reset, getInstance builds a new manager; init is left to each test so it can
        // choose the mode.
        mManager = HWAudioManager.getInstance();
    }

    private void start(int loudSpeakMode) {
        // The listener is added only after init, so init's own route never lands in the queue;
        // forcedSwitch relies on this when it polls an empty queue.
        mManager.init(mApp, loudSpeakMode);
        mManager.addRouterChangeListener(mListener);
    }

    private void send(Intent intent) {
        mApp.sendBroadcast(intent, Manifest.permission.BLUETOOTH);
        // Idling the main looper delivers the broadcast to the registered receivers before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void plugWired(int state) {
        // The plug broadcast carries state 1 for inserted and 0 for removed.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    private Integer heard() throws InterruptedException {
        // Waits up to three seconds for the next heard route and returns null if none came.
        return mHeard.poll(3, TimeUnit.SECONDS);
    }

    private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Checks every 100 ms, at most 50 times (about five seconds), for work that finishes off
        // the test thread; the final value is returned either way.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    private BluetoothDevice headsetDevice() {
        // Only a device object from the default adapter; nothing here connects it.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    /** A Bluetooth headset connected before init, and the headset proxy that answers for it. */
    private void connectHeadsetBeforeInit(BluetoothDevice active) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Marks the headset profile connected, so the library's connection check at init sees it.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The proxy reports this device as active; passing null gives a connected headset with no
        // active device.
        headset.setActiveDevice(active);
        // Registering the proxy hands this headset to the library's profile-proxy request.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    @Test
    public void initPushesTheFirstRouteOnceOnly() {
        start(0);
        assertEquals(0, mManager.getAudioRouter());
        // Mode 0 pushes speaker to AudioManager during init.
        assertTrue(mAudioManager.isSpeakerphoneOn());

        // A second init is ignored.
        mManager.init(mApp, 1);
        assertEquals(0, mManager.getAudioRouter());
        assertTrue(mAudioManager.isSpeakerphoneOn());
    }

    @Test
    public void initRules() {
        // -1 follows the current speakerphone state; 5 counts as speaker.
        mAudioManager.setSpeakerphoneOn(true);
        mManager.init(mApp, -1);
        assertEquals(0, mManager.getAudioRouter());

        // On API 28+ a connected headset counts only once the proxy names an active device.
        ReflectionHelpers.setStaticField(HWAudioManager.class, "mHWAudioManager", null);
        connectHeadsetBeforeInit(null);
        HWAudioManager.getInstance().init(mApp, 5);
        // Mode 5 is taken as speaker, and a connected profile without an active device does not
        // count as Bluetooth.
        assertEquals(0, HWAudioManager.getInstance().getAudioRouter());
        assertFalse(HWAudioManager.getInstance().isBluetoothHeadSetConnected());

        ReflectionHelpers.setStaticField(HWAudioManager.class, "mHWAudioManager", null);
        connectHeadsetBeforeInit(headsetDevice());
        HWAudioManager.getInstance().init(mApp, 1);
        // With an active device, Bluetooth 3 wins over the requested earpiece mode 1.
        assertEquals(3, HWAudioManager.getInstance().getAudioRouter());
        assertTrue(HWAudioManager.getInstance().isBluetoothHeadSetConnected());
    }

    /** A headset proxy whose hidden active-device lookup fails, as a device may make it. */
    @Implements(BluetoothHeadset.class)
    public static class ShadowFailingHeadset extends ShadowBluetoothHeadset {
        @Implementation
        @Override
        protected BluetoothDevice getActiveDevice() {
            // Stands in for the real lookup on every call, so init meets a thrown exception.
            throw new SecurityException("getActiveDevice");
        }
    }

    @Test
    @Config(shadows = ShadowFailingHeadset.class)
    public void initSetsTheFirstRouteWhenTheActiveDeviceLookupFails() {
        connectHeadsetBeforeInit(headsetDevice());
        mManager.init(mApp, 1);
        // Despite the failed lookup, init still settles on the Bluetooth route 3.
        assertEquals(3, mManager.getAudioRouter());
    }

    @Test
    public void loggerReceivesTheLibraryLines() {
        final List<String> lines = new ArrayList<>();
        mManager.setLogger(new IAudioRouterLogger() {
            // Each line records the level letter, then tag and message joined directly, so the
            // tag's trailing space separates them.
            public void d(String tag, String msg) { lines.add("d " + tag + msg); }
            public void e(String tag, String msg) { lines.add("e " + tag + msg); }
            public void i(String tag, String msg) { lines.add("i " + tag + msg); }
            public void v(String tag, String msg) { lines.add("v " + tag + msg); }
            public void w(String tag, String msg) { lines.add("w " + tag + msg); }
        });
        // A null logger is ignored and keeps the app's one.
        mManager.setLogger(null);
        // The logger is set before init, so init's own lines are captured.
        start(0);
        assertTrue(lines.contains("i HWAudioManager init : loudSpeakMode == 0"));
        assertTrue(lines.contains("i RouterChangeHelper changeToSpeakerMode create "));
    }

    @Test
    public void removedListenerHearsNothingMore() throws InterruptedException {
        start(1);
        // Adding null must neither throw nor disturb delivery to the real listener, which hears
        // exactly one route below.
        mManager.addRouterChangeListener(null);
        mManager.changeAudioRouter();
        // From earpiece 1, a user switch goes to speaker 0.
        assertEquals(Integer.valueOf(0), heard());

        mManager.removeRouterChangeListener(mListener);
        mManager.changeAudioRouter();
        // The route still changes, but the removed listener is told nothing within the short poll.
        assertNull(mHeard.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void readsStateOfAWiredHeadsetAtInit() {
        // Both are set before init; the wired headset wins over speakerphone and over the
        // requested mode 1, giving route 2.
        mAudioManager.setWiredHeadsetOn(true);
        mAudioManager.setSpeakerphoneOn(true);
        start(1);
        assertEquals(2, mManager.getAudioRouter());
        assertTrue(mManager.isWireHeadSetConnected());
        assertFalse(mManager.isBluetoothHeadSetConnected());
        assertFalse(mManager.getInCall());
        // A headset route found at init is not pushed.
        assertTrue(mAudioManager.isSpeakerphoneOn());

        mManager.setInCall(0, true);
        assertTrue(mManager.getInCall());
    }

    @Test
    public void userSwitchTogglesSpeakerAndEarpiece() throws InterruptedException {
        start(1);
        // Mode 1 at init turns speakerphone off.
        assertFalse(mAudioManager.isSpeakerphoneOn());

        mManager.changeAudioRouter();
        assertTrue(mAudioManager.isSpeakerphoneOn());
        assertEquals(0, mManager.getAudioRouter());
        assertEquals(Integer.valueOf(0), heard());

        mManager.changeAudioRouter();
        assertFalse(mAudioManager.isSpeakerphoneOn());
        assertEquals(Integer.valueOf(1), heard());
    }

    @Test
    public void forcedSwitch() throws InterruptedException {
        start(1);
        // Not speaker already: nothing changes.
        mManager.changeAudioRouter(false);
        assertNull(mHeard.poll(200, TimeUnit.MILLISECONDS));

        // Forced on from earpiece: speaker is applied and reported.
        mManager.changeAudioRouter(true);
        assertTrue(mAudioManager.isSpeakerphoneOn());
        assertEquals(Integer.valueOf(0), heard());

        // Speaker already: applied and told again.
        mAudioManager.setSpeakerphoneOn(false);
        mManager.changeAudioRouter(true);
        assertTrue(mAudioManager.isSpeakerphoneOn());
        assertEquals(Integer.valueOf(0), heard());

        // Forcing off from speaker returns to earpiece 1 and reports it.
        mManager.changeAudioRouter(false);
        assertFalse(mAudioManager.isSpeakerphoneOn());
        assertEquals(1, mManager.getAudioRouter());
        assertEquals(Integer.valueOf(1), heard());
    }

    @Test
    public void wiredHeadsetPlugAndUnplug() throws InterruptedException {
        start(0);
        // Inserting a wired headset moves the route to 2 and turns speakerphone off.
        plugWired(1);
        assertEquals(Integer.valueOf(2), heard());
        assertTrue(mManager.isWireHeadSetConnected());
        assertFalse(mAudioManager.isSpeakerphoneOn());

        // An unplug broadcast while AudioManager still reports the headset is ignored.
        mAudioManager.setWiredHeadsetOn(true);
        plugWired(0);
        assertNull(mHeard.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(2, mManager.getAudioRouter());

        mAudioManager.setWiredHeadsetOn(false);
        // Once AudioManager agrees the headset is gone, the unplug falls back to speaker 0 and
        // turns speakerphone back on.
        plugWired(0);
        assertEquals(Integer.valueOf(0), heard());
        assertFalse(mManager.isWireHeadSetConnected());
        assertTrue(mAudioManager.isSpeakerphoneOn());
    }

    @Test
    public void bluetoothHeadsetBecomesActiveAndGoesAway() throws InterruptedException {
        start(0);
        // An active-device broadcast that names a device switches to Bluetooth 3.
        send(new Intent(ACTION_ACTIVE_DEVICE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, headsetDevice()));
        assertEquals(Integer.valueOf(3), heard());
        assertTrue(mManager.isBluetoothHeadSetConnected());

        // SCO audio disconnected: nothing asked for a restart, so the route stays.
        send(new Intent(AudioRouterConstant.ACTION_BLUETOOTH_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED));
        assertNull(mHeard.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(3, mManager.getAudioRouter());

        // Speakerphone is turned off first, so the final check proves the fallback turned it back
        // on.
        mAudioManager.setSpeakerphoneOn(false);
        // An active-device broadcast with no device means the headset is gone.
        send(new Intent(ACTION_ACTIVE_DEVICE_CHANGED));
        assertEquals(Integer.valueOf(0), heard());
        assertFalse(mManager.isBluetoothHeadSetConnected());
        assertTrue(mAudioManager.isSpeakerphoneOn());
    }

    @Test
    public void bluetoothHeadsetBelowApi28FollowsConnectionState() throws InterruptedException {
        start(1);
        // The SDK level is lowered to 27 for the broadcasts below; finally puts the field back to
        // 35 even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, headsetDevice()));
            // Below API 28, a CONNECTED connection-state broadcast alone selects Bluetooth 3.
            assertEquals(Integer.valueOf(3), heard());

            // There the active-device broadcast is ignored.
            send(new Intent(ACTION_ACTIVE_DEVICE_CHANGED));
            assertNull(mHeard.poll(200, TimeUnit.MILLISECONDS));

            send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
            // Disconnected falls back to earpiece 1.
            assertEquals(Integer.valueOf(1), heard());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void bluetoothAdapterSwitchedOff() throws InterruptedException {
        connectHeadsetBeforeInit(headsetDevice());
        start(1);
        // The headset was connected and active before init, so the starting route is Bluetooth 3.
        assertEquals(3, mManager.getAudioRouter());

        // Switching the adapter off drops Bluetooth, and the route falls back to earpiece 1.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(Integer.valueOf(1), heard());
        assertEquals(1, mManager.getAudioRouter());
        assertFalse(mManager.isBluetoothHeadSetConnected());
    }

    @Test
    public void callStateSetsModeAndFocus() {
        start(0);
        // Leaving a call that never started is ignored.
        mManager.setInCall(0, false);

        mManager.setInCall(0, true);
        assertTrue(mManager.getInCall());
        // Entering a call sets communication mode and requests transient focus on the voice-call
        // stream.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudioManager.getMode());
        assertEquals(AudioManager.STREAM_VOICE_CALL, mShadowAudioManager.getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, mShadowAudioManager.getLastAudioFocusRequest().durationHint);

        mManager.setInCall(0, false);
        assertFalse(mManager.getInCall());
        // Leaving the call restores normal mode.
        assertEquals(AudioManager.MODE_NORMAL, mAudioManager.getMode());
    }

    @Test
    public void callEndOnBluetoothReturnsToA2dpOnlyForNetModeZero() {
        connectHeadsetBeforeInit(headsetDevice());
        // The starting route is Bluetooth 3, the case in which the net mode decides SCO at call
        // end.
        start(1);

        // Net mode 1: SCO that was turned on during the call stays on after it.
        mManager.setInCall(1, true);
        mAudioManager.setBluetoothScoOn(true);
        mManager.setInCall(1, false);
        assertTrue(mAudioManager.isBluetoothScoOn());

        // Net mode 0: ending the call turns SCO off.
        mManager.setInCall(0, true);
        mManager.setInCall(0, false);
        assertFalse(mAudioManager.isBluetoothScoOn());

        // The deprecated form takes no net mode.
        mManager.setInCall(true);
        mAudioManager.setBluetoothScoOn(true);
        mManager.setInCall(false);
        // Behaves like net mode 0, so SCO is turned off.
        assertFalse(mAudioManager.isBluetoothScoOn());
    }

    @Test
    public void phoneCallEndingReappliesTheRoute() throws InterruptedException {
        start(0);
        mManager.setInCall(0, true);
        // The phone call took the speaker away.
        mAudioManager.setSpeakerphoneOn(false);

        TelephonyManager telephonyManager = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Idle call state after a call: the library is expected to reapply the stored route.
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        // Not yet on right after the broadcast, so the reapply happens later than the broadcast
        // itself.
        assertFalse(mAudioManager.isSpeakerphoneOn());
        // The speaker comes back within the wait.
        assertTrue(waitUntil(mAudioManager::isSpeakerphoneOn));
    }

    @Test
    public void comingToForegroundReappliesTheRoute() {
        start(0);
        mAudioManager.setSpeakerphoneOn(false);
        // The first activity to start brings the app to the foreground, and the route is pushed
        // again.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(mAudioManager.isSpeakerphoneOn());

        // A second activity started meanwhile is no foreground change.
        mAudioManager.setSpeakerphoneOn(false);
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(mAudioManager.isSpeakerphoneOn());
    }

    @Test
    public void backgroundThenForegroundReappliesTheRoute() {
        start(0);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the only activity leaves no started activity.
        activity.pause().stop();
        // The delayed pause check marks the app as in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        mAudioManager.setSpeakerphoneOn(false);
        // Back to the foreground: speaker is reapplied.
        activity.start().resume();
        assertTrue(mAudioManager.isSpeakerphoneOn());
    }
}
