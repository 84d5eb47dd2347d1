/*
 * Single test whose only job is to start the example: the config builds ExampleApplication, and
 * setting up one activity brings the app to the foreground.
 */
package com.huawei.hwrouter.audiorouter.example;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example: Robolectric, the Android host here, boots ExampleApplication and brings one
 * plain Activity to the foreground, so the library's lifecycle hook runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    @Test
    public void run() {
        // Nothing is asserted; the result is the printed lines.
        Robolectric.buildActivity(Activity.class).setup();
    }
}
