/*
 * Shows the order an app follows at start-up. It sets the logger first so init's lines are
 * printed, then inits with -1 to follow the current speakerphone state. It adds a listener and
 * switches the route once. Each log line prints its level letter and the tag without its trailing
 * space.
 */
package com.huawei.hwrouter.audiorouter.example;

import android.app.Application;

import com.huawei.hwrouter.audiorouter.HWAudioManager;
import com.huawei.hwrouter.audiorouter.IAudioRouterLogger;

/**
 * Example: an app's part. It prints the library's log lines and each route it hears, and switches
 * the route once, as a tap on a speaker button would.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HWAudioManager audioManager = HWAudioManager.getInstance();
        audioManager.setLogger(new IAudioRouterLogger() {
            // trim drops the trailing space the library's tags carry.
            public void d(String tag, String msg) { System.out.println("D/" + tag.trim() + ": " + msg); }
            public void e(String tag, String msg) { System.out.println("E/" + tag.trim() + ": " + msg); }
            public void i(String tag, String msg) { System.out.println("I/" + tag.trim() + ": " + msg); }
            public void v(String tag, String msg) { System.out.println("V/" + tag.trim() + ": " + msg); }
            public void w(String tag, String msg) { System.out.println("W/" + tag.trim() + ": " + msg); }
        });
        audioManager.init(this, -1);
        audioManager.addRouterChangeListener(output -> System.out.println("route heard: " + output));
        // The listener was added before this switch, so it hears the new route.
        audioManager.changeAudioRouter();
    }
}
