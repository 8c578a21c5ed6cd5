/*
 * Installs the app's crash handler with fixed version details and a callback, lets a background
 * thread die with an exception that has a cause, then reads the one crash log from the crash
 * folder and checks its version line, both exceptions of the chain and that the callback ran.
 */
package com.video.chat.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Captured before the test so that restore() can put back the process-wide handler that init
     * replaces.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void anUncaughtExceptionIsWrittenUnderTheCrashFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean[] after = {false};
        // as BaseApplication installs it at start
        CrashHandler.getInstance().init(app, "1.4.0", "6", "1.4.0.1", "google", () -> after[0] = true);

        // Throwing on a separate thread makes the exception uncaught without failing the test
        // thread; join() returns only after that thread's handler has finished.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom", new RuntimeException("root cause"));
        });
        thread.start();
        thread.join();

        // The crash folder is a sibling of the external cache dir; e.g. files such as crash-…
        // under <app external dir>/crash.
        File[] logs = new File(app.getExternalCacheDir().getParentFile(), "crash").listFiles((dir, name) -> name.startsWith("crash-"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("versionName=1.4.0\n"));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
        assertTrue(log.contains("java.lang.RuntimeException: root cause"));
        // The last init argument must have been called while the crash was handled.
        assertTrue(after[0]);
    }
}
