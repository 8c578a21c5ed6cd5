package com.video.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yikt.tc.stub.server.ApiStubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command (mvn -B -Pstart test): starts the API stand-in on 127.0.0.1 (which points
 * vc.api.url at itself), lets Robolectric create the manifest's App, starts the launcher activity as a
 * launcher does, follows the app to the screen it reaches and prints that screen's activity and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startApiServer() throws Exception {
        ApiStubServer.start();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("app: " + app.getClass().getName() + ", API stand-in: " + ApiStubServer.getUrl());
        Activity screen = null;
        // each started activity is built in turn until the app stops moving on
        for (int hop = 0; intent != null && hop < 10; hop++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("start: " + cls.getSimpleName());
            screen = Robolectric.buildActivity(cls, intent).setup().get();
            // Two seconds of looper time let the splash's delayed hand-on fall due before the next
            // intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(app).getNextStartedActivity();
        }
        // screen is still null here, and this throws, if the package has no launch intent.
        System.out.println("screen: " + screen.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        for (String text : texts) {
            System.out.println("  text: " + text);
        }
    }

    private static void collectTexts(View view, List<String> out) {
        // A hidden view and all its children are skipped, so only texts actually on screen are
        // printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
