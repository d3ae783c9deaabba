/*
 * Checks helper code under Robolectric: filtering by log level, converting between dp and pixels,
 * colour math, file paths and text, and date parsing. Robolectric supplies the application
 * context, the screen set by qualifiers and the log capture in ShadowLog.
 */
package com.admixer.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.admixer.common.Logger;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loggerDropsMessagesMoreVerboseThanItsLevel() {
        // At Warn, the Error and Warn messages pass and the Info message is dropped, which is why
        // two entries are expected.
        Logger.setLogLevel(Logger.LogLevel.Warn);
        // Clears log output left by earlier tests, so only the entries written here are counted.
        ShadowLog.clear();
        Logger.writeLog(Logger.LogLevel.Error, "e");
        Logger.writeLog(Logger.LogLevel.Warn, "w");
        Logger.writeLog(Logger.LogLevel.Info, "i");
        assertEquals(2, ShadowLog.getLogsForTag("AdMixer").size());

        // None drops even Error, so the count stays at two.
        Logger.setLogLevel(Logger.LogLevel.None);
        Logger.writeLog(Logger.LogLevel.Error, "e");
        assertEquals(2, ShadowLog.getLogsForTag("AdMixer").size());
        // Puts the level back, because it is set on the Logger class and other tests read it too.
        Logger.setLogLevel(Logger.LogLevel.Warn);
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-land-hdpi")
    public void displayUtilConverts() {
        // 3 dp is 4.5 px, and the expected 4 shows the fraction is dropped. Going the other way, 3
        // px is 2 dp.
        assertEquals(4, DisplayUtil.dpToPx(context, 3));
        assertEquals(2f, DisplayUtil.pxToDp(context, 3), 0);
        // In landscape the plain width is expected to be 720 px (480 dp). With the flag set, width
        // is expected to be 480 px (320 dp) and height 720 px.
        assertEquals(480 * 1.5, DisplayUtil.getScreenWidth(context), 1);
        assertEquals(320 * 1.5, DisplayUtil.getScreenWidth(context, true), 1);
        assertEquals(480 * 1.5, DisplayUtil.getScreenHeight(context, true), 1);
        // Each channel of GRAY times 4 goes past 255 and is held at 255, which gives white. In the
        // next check, 128 times 0.5 gives 64.
        assertEquals(Color.WHITE, DisplayUtil.darkenColor(Color.GRAY, 4f));
        assertEquals(Color.rgb(64, 64, 64), DisplayUtil.darkenColor(Color.rgb(128, 128, 128), 0.5f));
        assertEquals(1.0, DisplayUtil.getLuminance(Color.WHITE), 0.001);
        // White giving 1.0 and pure red giving 0.3 means the red channel counts for 0.3 of the
        // luminance.
        assertEquals(0.3, DisplayUtil.getLuminance(Color.RED), 0.001);
    }

    @Test
    public void fileUtilPathsAndText() throws Exception {
        assertEquals("a/b", FileUtil.getParentPath("a/b/c.txt"));
        // A bare file name has an empty parent, not null.
        assertEquals("", FileUtil.getParentPath("c.txt"));

        String dir = context.getFilesDir() + "/x/y";
        assertTrue(FileUtil.makeDirs(dir));
        assertTrue(FileUtil.fileExists(dir));
        File file = new File(dir, "t.txt");
        // The bytes are written directly as UTF-8 with non-ASCII text, so readFileText is checked
        // on decoding multi-byte characters.
        java.nio.file.Files.write(file.toPath(), "한글 text".getBytes("UTF-8"));
        assertEquals("한글 text", FileUtil.readFileText(file.getPath()));
        // A missing file gives null rather than an exception.
        assertNull(FileUtil.readFileText(dir + "/missing"));
        assertFalse(FileUtil.fileExists(dir + "/missing"));
    }

    @Test
    public void dateTimeParsesAndCompares() {
        DateTime date = new DateTime("20240305");
        // The month is expected to be 2 for the third month, so it is counted from zero.
        assertEquals(2, date.getTime().month);
        DateTime later = new DateTime("20240306120000");
        assertEquals("20240306120000", later.toString());
        // From midnight of the day-only date to noon of the next day is one day plus 12 hours.
        // Reversing the order gives the same value negated.
        assertEquals(DateTime.millisPerDay + 12 * 3600 * 1000L, later.differenceMillis(date));
        assertEquals(-DateTime.millisPerDay - 12 * 3600 * 1000L, date.differenceMillis(later));
    }
}
