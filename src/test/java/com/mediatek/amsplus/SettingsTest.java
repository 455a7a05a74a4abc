/*
 * Gives every sys.ltk.* setting a non-default value, constructs the class once and captures the
 * settings it logs. The tests then check those logged values and how force kill and a raised
 * background-app limit change the hooks' decisions.
 */
package com.mediatek.amsplus;

import static com.mediatek.amsplus.ActivityStackPlusTest.MAIN;
import static com.mediatek.amsplus.ActivityStackPlusTest.large;
import static com.mediatek.amsplus.ActivityStackPlusTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.mediatek.amsplus.host.LaunchRecord;
import com.mediatek.amsplus.host.ProcessRecord;
import com.mediatek.common.amsplus.IAmsPlus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

// The sys.ltk.* properties are read once, so they are set before the class loads.
@RunWith(DeviceRunner.class)
public class SettingsTest {
    private static List<String> classLoadLog;
    private final IAmsPlus plus = new ActivityStackPlus();

    @BeforeClass
    public static void setProperties() {
        SystemProperties.set("sys.ltk.debug", "1");
        SystemProperties.set("sys.ltk.forcekill", "1");
        // 2000000000 bytes is far above the 52428800 default, so the large() record that
        // ActivityStackPlusTest sees killed is spared here.
        SystemProperties.set("sys.ltk.bgAppLimit", "2000000000");
        SystemProperties.set("sys.ltk.3dLimit", "1234567");
        new ActivityStackPlus();
        classLoadLog = log();
    }

    @Test
    public void settingsLoggedAsSet() {
        assertEquals(List.of("[LTK] LTK Enable:true", "[LTK] LTK Debug:true",
                "[LTK] LTK Force Kill Timeout:true", "[LTK] LTK Bg App Limit:2000000000",
                "[LTK] LTK 3D Limit:1234567"), classLoadLog);
    }

    @Test
    public void forceKillKillsDefaultPackageAtOnce() {
        ProcessRecord system = large("com.android.phone", 0, false);
        // The record has no timeout, memory not low and adj 0, yet with force kill on the
        // com.android.phone record is killed and 1 returned. With the default setting,
        // ActivityStackPlusTest gets 0 for a com.android. package.
        assertEquals(1, plus.onActivityPauseTimeout(system, new LaunchRecord(system, MAIN), false));
        assertTrue(system.killedLTK);
    }

    @Test
    public void raisedBgAppLimitSparesLargeProcess() {
        ProcessRecord app = large("com.example.app", 2, true);
        plus.afterAdjAdjustment(app, 2, 9, new LaunchRecord(app, MAIN));
        assertFalse(app.killedLTK);
        // With debug on, the hook logs its own name, which shows it ran although nothing was
        // killed.
        assertTrue(log().contains("[LTK] afterAdjAdjustment()"));
    }
}
