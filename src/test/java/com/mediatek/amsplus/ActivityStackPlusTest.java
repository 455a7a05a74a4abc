/*
 * Drives ActivityStackPlus's three hooks with hand-built process and launch records. It checks
 * which processes are killed and which are spared through each record's killedLTK flag, the hook
 * return codes and the LaunchTimeKiller log. Sizes come from real processes: large() records use
 * this JVM's pid and small() records use a sleep started once per class, so the 50 MiB default
 * limits split them. @BeforeClass must run before any instance exists, because the noWait field
 * already builds a small() record from that sleep's pid.
 */
package com.mediatek.amsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mediatek.amsplus.host.LaunchRecord;
import com.mediatek.amsplus.host.ProcessRecord;
import com.mediatek.common.amsplus.IAmsPlus;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(DeviceRunner.class)
public class ActivityStackPlusTest {
    private static final String APP = "com.example.app";
    private static final String TOP = "com.example.top";
    /**
     * Package-private so DisabledTest and SettingsTest can import it.
     */
    static final Intent MAIN = new Intent(Intent.ACTION_MAIN);
    /**
     * Holds the settings lines logged by the first construction, kept apart from whatever later
     * tests log.
     */
    private static List<String> classLoadLog;
    private static java.lang.Process sleep;
    private final IAmsPlus plus = new ActivityStackPlus();
    /**
     * A launch with no wait process and no running records, so each hook judges only the process
     * passed to it. It is rebuilt for every test instance.
     */
    private final LaunchRecord noWait = new LaunchRecord(small(TOP, true), MAIN);

    @BeforeClass
    public static void startSmallProcess() throws Exception {
        // Constructing once here loads the class, so the five settings lines it logs are captured
        // before any test adds its own.
        new ActivityStackPlus();
        classLoadLog = log();
        // 600 seconds outlives the whole class, and stopSmallProcess destroys it.
        sleep = new ProcessBuilder("sleep", "600").start();
    }

    @AfterClass
    public static void stopSmallProcess() {
        sleep.destroy();
    }

    /**
     * Only the message texts, in logging order, of the entries under the LaunchTimeKiller tag.
     */
    static List<String> log() {
        return ShadowLog.getLogsForTag("LaunchTimeKiller").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    // This JVM is far over the 50 MiB limit, a sleep process far under it.
    static ProcessRecord large(String packageName, int adj, boolean lowMemory) {
        return new ProcessRecord(packageName, (int) ProcessHandle.current().pid(), adj, lowMemory);
    }

    private static ProcessRecord small(String packageName, boolean lowMemory) {
        // Every small record sits at adj 9, so only its package and low-memory flag vary.
        return new ProcessRecord(packageName, (int) sleep.pid(), 9, lowMemory);
    }

    @Test
    public void settingsLoggedAtClassLoadAndEnabled() {
        // 52428800 is 50 × 1048576, the 50 MiB default for both the background-app limit and the
        // 3D limit.
        assertEquals(List.of("[LTK] LTK Enable:true", "[LTK] LTK Debug:false",
                "[LTK] LTK Force Kill Timeout:false", "[LTK] LTK Bg App Limit:52428800",
                "[LTK] LTK 3D Limit:52428800"), classLoadLog);
        assertTrue(plus.isEnabled());
    }

    @Test
    public void afterAdjAdjustmentKillsLargeLoweredApp() {
        ProcessRecord app = large("androidx.core", 2, true);
        // The adj moves from 2 to 7. androidx.core does not start with "android." so, unlike
        // android.a below, it is not exempt. The hook returns 0 even though it kills.
        assertEquals(0, plus.afterAdjAdjustment(app, 2, 7, noWait));
        assertTrue(app.killedLTK);
    }

    @Test
    public void onActivityPauseTimeoutKillsTimedOutLargeApp() {
        ProcessRecord app = small(APP, false);
        // 60 << 20 is 62914560 bytes, above the 52428800 default, so the recorded pause memory,
        // not the small live size, decides the kill. The hook then returns 1.
        app.pauseAppMemUsage = 60 << 20;
        assertEquals(1, plus.onActivityPauseTimeout(app, noWait, true));
        assertTrue(app.killedLTK);
    }

    @Test
    public void beforeScheduleLaunchActivityKillsLargeHiddenProcessAtMainLaunch() {
        ProcessRecord hidden = large("com.example.hidden", 9, true);
        ProcessRecord light = small("com.example.light", true);
        ProcessRecord previous = large("com.example.previous", 8, true);
        // Of the three running records only hidden, large and at adj 9, is killed: light is under
        // the limit and previous sits at adj 8.
        assertEquals(0, plus.beforeScheduleLaunchActivity(new LaunchRecord(
                small(TOP, true), MAIN, hidden, light, previous)));
        assertEquals(List.of(true, false, false),
                List.of(hidden.killedLTK, light.killedLTK, previous.killedLTK));
    }

    @Test
    public void killMarksRecordAndLogsFailedMlogWrite() {
        ProcessRecord app = small(APP, true);
        plus.onActivityPauseTimeout(app, noWait, true);
        assertTrue(app.killedLTK);
        List<String> log = log();
        // The message right after this pid's kill line must be the failed mlog write, logged while
        // the record is still marked killed.
        assertEquals("Unable to write /sys/module/mlog/parameters/do_mlog",
                log.get(log.indexOf("[LTK] LTK kill pid: " + app.pid) + 1));
    }

    @Test
    public void afterAdjAdjustmentSparesUnlessRaisedToPreviousLargeAndLowOnMemory() {
        // Each call changes one condition from the killing case (large, low memory, adj moved from
        // 2 to 9): no move, a move only to 6, a small process, memory not low, then packages under
        // com.android., android. and com.mediatek.
        plus.afterAdjAdjustment(large(APP, 9, true), 9, 9, noWait);
        plus.afterAdjAdjustment(large(APP, 2, true), 2, 6, noWait);
        plus.afterAdjAdjustment(small(APP, true), 2, 9, noWait);
        plus.afterAdjAdjustment(large(APP, 2, false), 2, 9, noWait);
        for (String name : new String[] {"com.android.a", "android.a", "com.mediatek.a"}) {
            plus.afterAdjAdjustment(large(name, 2, true), 2, 9, noWait);
        }
        assertFalse(log().stream().anyMatch(line -> line.contains("kill pid")));
    }

    @Test
    public void waitingProcessSparedInAllHooks() {
        ProcessRecord app = large(APP, 9, true);
        LaunchRecord waiting = new LaunchRecord(small(TOP, true), MAIN, app);
        // app is both a running record at adj 9 and the process waiting on the launch; each hook
        // kills such a record when it is not the waiting one, as the other tests show.
        waiting.waitProcess = app;
        plus.afterAdjAdjustment(app, 2, 9, waiting);
        assertEquals(0, plus.onActivityPauseTimeout(app, waiting, true));
        plus.beforeScheduleLaunchActivity(waiting);
        assertFalse(app.killedLTK);
    }

    @Test
    public void launchTriggersOnlyInLowMemoryForHomeGalleryOrMainOfOtherPackage() {
        // Each row launches one process, with hidden (large, adj 9) as the only record. Memory not
        // low blocks even a MAIN launch; home and the gallery package trigger with no intent; a
        // MAIN launch of com.android.settings and an intentless, non-home launch of TOP do not.
        assertEquals(List.of(false, true, true, false, false), List.of(
                trigger(small(TOP, false), MAIN, false),
                trigger(small("com.android.launcher", true), null, true),
                trigger(small("com.android.gallery3d", true), null, false),
                trigger(small("com.android.settings", true), MAIN, false),
                trigger(small(TOP, true), null, false)));
    }

    private boolean trigger(ProcessRecord launched, Intent intent, boolean home) {
        ProcessRecord hidden = large("com.example.hidden", 9, true);
        LaunchRecord record = new LaunchRecord(launched, intent, hidden);
        record.homeActivity = home;
        plus.beforeScheduleLaunchActivity(record);
        return hidden.killedLTK;
    }

    @Test
    public void pauseTimeoutRule() {
        // A com.android. package gets 0 back, while every row below gets 1.
        assertEquals(0, plus.onActivityPauseTimeout(large("com.android.a", 9, true), noWait, true));
        // 3D usage of 60 MiB kills with or without a timeout and low memory. Low memory alone
        // kills. Zero 3D usage with memory not low spares both a large app without a timeout and a
        // small one with it.
        assertEquals(List.of(true, true, true, false, false), List.of(
                pause(small(APP, false), 60 << 20, true),
                pause(large(APP, 9, false), 60 << 20, false),
                pause(large(APP, 9, true), 0, false),
                pause(large(APP, 9, false), 0, false),
                pause(small(APP, false), 0, true)));
    }

    private boolean pause(ProcessRecord app, long pause3DUsage, boolean timeout) {
        app.pause3DUsage = pause3DUsage;
        assertEquals(1, plus.onActivityPauseTimeout(app, noWait, timeout));
        return app.killedLTK;
    }

    @Test
    public void launchExceptionLoggedAndSwallowed() {
        // noWait is a per-instance field, so nulling its records affects only this test.
        noWait.records = null;
        // The failure is caught and logged, and 0 is returned instead of an exception.
        assertEquals(0, plus.beforeScheduleLaunchActivity(noWait));
        assertTrue(log().contains("[LTK] Exception in beforeScheduleLaunchActivity():"));
    }
}
