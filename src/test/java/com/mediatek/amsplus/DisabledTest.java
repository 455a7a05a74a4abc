/*
 * Sets sys.ltk.disable to 1 before this class builds its first ActivityStackPlus. It then expects
 * isEnabled() to be false and every hook to return 0, sparing a record that would otherwise be
 * killed: large, low on memory, at adj 9 and listed among the launch's running records.
 */
package com.mediatek.amsplus;

import static com.mediatek.amsplus.ActivityStackPlusTest.MAIN;
import static com.mediatek.amsplus.ActivityStackPlusTest.large;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemProperties;

import com.mediatek.amsplus.host.LaunchRecord;
import com.mediatek.amsplus.host.ProcessRecord;
import com.mediatek.common.amsplus.IAmsPlus;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class DisabledTest {
    @Test
    public void disabledKillerDoesNothing() {
        SystemProperties.set("sys.ltk.disable", "1");
        IAmsPlus plus = new ActivityStackPlus();
        assertFalse(plus.isEnabled());
        ProcessRecord app = large("com.example.app", 9, true);
        LaunchRecord record = new LaunchRecord(app, MAIN, app);
        assertEquals(0, plus.afterAdjAdjustment(app, 2, 9, record));
        assertEquals(0, plus.onActivityPauseTimeout(app, record, true));
        assertEquals(0, plus.beforeScheduleLaunchActivity(record));
        assertFalse(app.killedLTK);
    }
}
