/*
 * Checks Config before and after init under Robolectric. Until init runs, getContext throws a
 * NullPointerException with a fixed message. Given an activity, init keeps the application
 * context, and it places the sticker paths under the app's external files directory. The OpenGL ES
 * 3 flag follows whatever reqGlEsVersion the ActivityManager reports at each init.
 */
package com.draviria.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.draviria.tracker.common.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Makes the shadowed ActivityManager report version as reqGlEsVersion, which Config reads when
     * it is next initialised.
     */
    private static void reportGlEs(Application app, int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    @Test
    public void initKeepsTheAppContextPathsAndGlesVersion() throws Exception {
        // Robolectric reuses its sandbox, and so Config's statics, across test classes: clear the
        // context an earlier test's init left, to see Config as it is before init.
        Field context = Config.class.getDeclaredField("context");
        context.setAccessible(true);
        // The field is static, so set takes a null receiver.
        context.set(null, null);
        try {
            Config.getContext();
            fail("getContext before init");
        } catch (NullPointerException expected) {
            assertEquals("u should init first", expected.getMessage());
        }

        Application app = RuntimeEnvironment.getApplication();
        Config.init(Robolectric.buildActivity(Activity.class).create().get());
        assertSame(app, Config.getContext());
        String base = app.getExternalFilesDir(null) + File.separator;
        assertEquals(base + "sticker" + File.separator, Config.getStickerPath());
        assertEquals(base + "stickers.json", Config.getStickerConfigPath());
        assertFalse(Config.isSupportGlesV3());

        // 0x30000 sets the flag and 0x20000 clears it again, so each init reads the version afresh
        // instead of keeping its first answer.
        reportGlEs(app, 0x30000);
        Config.init(app);
        assertTrue(Config.isSupportGlesV3());
        reportGlEs(app, 0x20000);
        Config.init(app);
        assertFalse(Config.isSupportGlesV3());
    }
}
