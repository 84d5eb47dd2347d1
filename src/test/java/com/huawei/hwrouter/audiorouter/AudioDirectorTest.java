/*
 * Plain JUnit tests of AudioDirector's routing rules. Each test first resets the director through
 * init with a list of device modes. It then drives plug, unplug and user-switch events and checks
 * the returned route against getAudioRouter. A return of -1 means the event left the active route
 * as it was. Route values seen here: 0 speaker, 1 earpiece, 2 wired headset, 3 Bluetooth headset.
 */
package com.huawei.hwrouter.audiorouter;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/**
 * The routing rules: plugged devices, the last one active, and the speaker/earpiece fallback.
 */
public class AudioDirectorTest {

    private AudioDirector mDirector;

    @Before
    public void setUp() {
        mDirector = new AudioDirector();
    }

    private int plug(int mode) {
        return mDirector.devicePlugForChange(mode, AudioRouterConstant.PLUGIN_INSERT);
    }

    private int unplug(int mode) {
        return mDirector.devicePlugForChange(mode, AudioRouterConstant.PLUGIN_EXTRACT);
    }

    @Test
    public void initOrderAndFallback() {
        // With no device list, init settles on earpiece 1.
        assertEquals(1, mDirector.init(null));
        assertEquals(0, mDirector.init(Arrays.asList(0)));
        // A later speaker/earpiece input overwrites an earlier one.
        assertEquals(0, mDirector.init(Arrays.asList(1, 0)));
        // With several plugged devices, the last one listed, 3, is active.
        assertEquals(3, mDirector.init(Arrays.asList(0, 2, 3)));
        // A wired headset last swaps with the device before it.
        assertEquals(3, mDirector.init(Arrays.asList(1, 3, 2)));
        // init starts over, dropping the devices of an earlier one.
        assertEquals(1, mDirector.init(Arrays.asList(1)));
        // A user click from earpiece 1 goes to speaker 0.
        assertEquals(0, mDirector.userClickForChange());
    }

    @Test
    public void pluggingAModeAgainMakesItActive() {
        mDirector.init(Arrays.asList(0));
        assertEquals(2, plug(2));
        assertEquals(3, plug(3));
        assertEquals(2, plug(2));
        assertEquals(2, mDirector.getAudioRouter());
        // Unplugging the active one hands the route to the one before it.
        assertEquals(3, unplug(2));
        assertEquals(3, mDirector.getAudioRouter());
        // Unplugging the only one hands it to the fallback.
        assertEquals(0, unplug(3));
        assertEquals(0, mDirector.getAudioRouter());
    }

    @Test
    public void unpluggingTheFirstOfSeveralKeepsTheActiveOne() {
        mDirector.init(Arrays.asList(1, 2, 3));
        // Unplugging 2 while 3 is active changes nothing, so the call returns -1.
        assertEquals(-1, unplug(2));
        assertEquals(3, mDirector.getAudioRouter());
        // The fallback was toggled from earpiece to the headset's own fallback, speaker.
        assertEquals(0, unplug(3));
    }

    @Test
    public void unpluggingADeviceSwitchedToSpeakerKeepsTheSpeaker() {
        mDirector.init(Arrays.asList(1, 2, 3));
        assertEquals(0, mDirector.userClickForChange());
        // The user moved from headset 3 to speaker, so unplugging 3 keeps speaker and reports no
        // change.
        assertEquals(-1, unplug(3));
        assertEquals(0, mDirector.getAudioRouter());

        mDirector.init(Arrays.asList(1, 2));
        assertEquals(0, mDirector.userClickForChange());
        assertEquals(-1, unplug(2));
        assertEquals(0, mDirector.getAudioRouter());
    }

    @Test
    public void aModeNeverPluggedOrAnUnknownTypeChangesNothing() {
        mDirector.init(Arrays.asList(0, 2));
        assertEquals(-1, unplug(3));
        // 5 is neither insert nor extract, so the event is ignored.
        assertEquals(-1, mDirector.devicePlugForChange(3, 5));
        assertEquals(2, mDirector.getAudioRouter());
    }
}
