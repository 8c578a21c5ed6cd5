/*
 * Checks that okhttp's default user agent, with any override reset through Version.userAgent(null)
 * before and after, names the upper-cased Android release and ends with the Video/4.9.0 token.
 */
package okhttp3.internal;

import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    @Before
    @After
    public void reset() {
        Version.userAgent(null);
    }

    @Test
    public void defaultUserAgentNamesDeviceAndVideoPrefix() {
        String ua = Version.INSTANCE.userAgent();
        assertTrue(ua, ua.contains("Android " + Build.VERSION.RELEASE.toUpperCase()));
        assertTrue(ua, ua.endsWith("Video/4.9.0)") || ua.endsWith("Video/4.9.0"));
    }
}
