/*
 * Checks that TimeFormat patterns loaded from resources format a timestamp with all their fields.
 */
package com.video.chat.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {

    @Test
    public void patternsFromResourcesKeepTheirFields() {
        // Patterns are read from resources, so init runs before any getTime call.
        TimeFormat.Pattern.init(RuntimeEnvironment.getApplication().getResources());
        // 1,700,000,007 seconds leaves 27 after dividing by 60, which the ss pattern must show.
        long time = 1_700_000_007_000L;
        assertEquals("27", TimeFormat.getTime(time, TimeFormat.Pattern.ss));
        assertEquals(new SimpleDateFormat("MM-dd-yyyy HH:mm", Locale.getDefault()).format(new Date(time)),
                TimeFormat.getTime(time, TimeFormat.Pattern.MM_DD_YYYY_HH_MM));
    }
}
