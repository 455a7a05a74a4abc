/*
 * Kills app processes to free memory around activity launches and pauses, on devices with at most
 * 256 MiB of total memory, unless a system property turns it off. The activity manager calls in at
 * three points: after an adj change, when an activity pause times out, and before an activity
 * launch is scheduled. Apart from the forced-kill path, each hook filters candidates by package
 * prefix, memory figures or adj. It spares the pid returned by collectDependencyList and passes
 * the rest to kill. All limits are read from system properties once, when the class loads, so
 * later property changes do not take effect in this process.
 */
package com.mediatek.amsplus;

import android.content.Intent;
import android.os.SystemProperties;
import android.os.Trace;
import android.util.Log;

import com.mediatek.common.amsplus.IAmsPlus;
import com.mediatek.common.amsplus.IAmsPlusLaunchRecord;
import com.mediatek.common.amsplus.IAmsPlusProcessRecord;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ActivityStackPlus implements IAmsPlus {

    private static final String TAG = "LaunchTimeKiller";
    /**
     * 256 << 20 is 268,435,456 bytes (256 MiB). ENABLE_LTK compares it against total memory in
     * bytes with <=, so a device of exactly this size still qualifies.
     */
    private static final int LTK_THRESHOLD = (256 << 20);
    private static final int PERCEPTIBLE_APP_ADJ = 2;
    private static final int PREVIOUS_APP_ADJ   = 7;
    private static final int HIDDEN_APP_MIN_ADJ = 9;
    /**
     * Fixed at class load: true only when total memory is at or below LTK_THRESHOLD and
     * sys.ltk.disable is not 1. When it is false, every public hook returns 0 at once.
     */
    private static final boolean ENABLE_LTK = (android.os.Process.getTotalMemory() <= LTK_THRESHOLD)
            && (1 != SystemProperties.getInt("sys.ltk.disable", 0));
    private static final boolean DEBUG_LTK = (1 == SystemProperties.getInt("sys.ltk.debug", 0));
    private static final boolean FORCE_KILL_TIMEOUT
            = (1 == SystemProperties.getInt("sys.ltk.forcekill", 0));
    /**
     * The default 50 << 20 is 52,428,800. This one limit is compared against both getRswapRssSum
     * results and the pause-time memory figure. getInt yields an int, which is widened to long.
     */
    private static final long LTK_BG_APP_LIMIT
            = SystemProperties.getInt("sys.ltk.bgAppLimit", (50 << 20));
    private static final long LTK_3D_LIMIT
            = SystemProperties.getInt("sys.ltk.3dLimit", (50 << 20));
    static {
        Log.i(TAG, "[LTK] LTK Enable:" + ENABLE_LTK);
        Log.i(TAG, "[LTK] LTK Debug:" + DEBUG_LTK);
        Log.i(TAG, "[LTK] LTK Force Kill Timeout:" + FORCE_KILL_TIMEOUT);
        Log.i(TAG, "[LTK] LTK Bg App Limit:" + LTK_BG_APP_LIMIT);
        Log.i(TAG, "[LTK] LTK 3D Limit:" + LTK_3D_LIMIT);
    }

    @Override
    public boolean isEnabled() {
        return ENABLE_LTK;
    }

    @Override
    public int afterAdjAdjustment(IAmsPlusProcessRecord app, int fromAdj, int toAdj,
            IAmsPlusLaunchRecord topActivity) {
        if (!ENABLE_LTK) { return 0; }
        if (DEBUG_LTK) {
            Log.v(TAG, "[LTK] afterAdjAdjustment()");
        }

        // Condition for afterAdjAdjustment() to kill process
        // - adj lowered to previous/background level
        // - not Android or Mediatek default process
        // - memusage larger than threshold in low memory state
        // - not in dependency list
        if (toAdj > fromAdj && toAdj >= PREVIOUS_APP_ADJ) {
            // Reached only when adj rises and ends at PREVIOUS_APP_ADJ or higher: a move from 2 to
            // 9 qualifies, but 9 to 7 or 5 to 6 does not.
            boolean isAndroidDefault = isAndroidDefaultPackageName(app.getPackageName());
            if (!isAndroidDefault) {
                int pid = app.getPid();
                long rss = android.os.Process.getRswapRssSum(pid);
                // Both the size check and the low-memory flag must hold. The dependency list is
                // built only after they pass, and the pid waiting for an activity result is
                // spared.
                if (rss > LTK_BG_APP_LIMIT && app.isLowMemory()) {
                    ArrayList<Integer> whiteList = collectDependencyList(topActivity);
                    if (!whiteList.contains(pid)) {
                        Log.v(TAG, String.format("[LTK]Lowered app %d (%d->%d) too large, kill",
                                    pid, fromAdj, toAdj));
                        kill(app);
                    }
                }
            }
        }
        // Returns 0 whether or not a kill happened.
        return 0;
    }

    @Override
    public int onActivityPauseTimeout(IAmsPlusProcessRecord timeoutProcess,
            IAmsPlusLaunchRecord topActivity, boolean timeout) {
        if (!ENABLE_LTK) { return 0; }
        if (DEBUG_LTK) {
            Log.v(TAG, "[LTK] onActivityPauseTimeout()");
        }
        // With sys.ltk.forcekill set to 1, the process is killed without any package, dependency
        // or memory check, even when timeout is false.
        if (FORCE_KILL_TIMEOUT) {
            kill(timeoutProcess);
            return 1;
        }

        // Condition for onActivityPauseTimeout() to kill process
        // - not Android or Mediatek default process
        boolean isAndroidDefault = isAndroidDefaultPackageName(timeoutProcess.getPackageName());
        if (isAndroidDefault) {
            if (DEBUG_LTK) {
                Log.v(TAG, "[LTK] timeout process is system app, skip.");
            }
            return 0;
        }

        int timeoutPid = timeoutProcess.getPid();
        ArrayList<Integer> dependencyList = collectDependencyList(topActivity);

        // Condition for onActivityPauseTimeout() to kill process
        // - not in dependency list
        if (dependencyList.contains(timeoutPid)) {
            if (DEBUG_LTK) {
                Log.v(TAG, "[LTK] timeout process is dependent, skip.");
            }
            return 0;
        }

        // Condition for onActivityPauseTimeout() to kill process
        // - timed out and (low memory, large at pause or heavy 3D at pause), or
        // - still large now and (heavy 3D at pause or low memory)
        boolean isLargeApp = timeoutProcess.getPauseAppMemUsage() > LTK_BG_APP_LIMIT;
        boolean isHeavy3D = timeoutProcess.getPause3DUsage() > LTK_3D_LIMIT;
        boolean isLowMemory = timeoutProcess.isLowMemory();
        // The pause-time figures come from the record, but rss is read now, so stillLargeApp
        // describes the process after the pause. Example: timeout false, low memory true, heavy 3D
        // false and a current rss of 60 MiB take the second branch and kill; with 40 MiB nothing
        // is killed.
        long rss = android.os.Process.getRswapRssSum(timeoutPid);
        boolean stillLargeApp = rss > LTK_BG_APP_LIMIT;

        boolean shouldKill = false;
        if (timeout && (isLowMemory || isLargeApp || isHeavy3D)) {
            shouldKill = true;
        }
        else if (stillLargeApp && (isHeavy3D || isLowMemory)) {
            shouldKill = true;
        }

        if (DEBUG_LTK || shouldKill) {
            Log.v(TAG,
                    String.format(
                            "[LTK] timeout process %d, isTimeout=%b," +
                                    " isLarge=%b, isLowMem=%b, isHeavy3D=%b, stillLarge=%b",
                                    timeoutPid, timeout,
                                    isLargeApp, isLowMemory, isHeavy3D, stillLargeApp));
        }

        if (shouldKill) {
            kill(timeoutProcess);
        }
        // Returns 1 once the process has passed the package and dependency filters, whether or not
        // it was killed; the skip paths return 0.
        return 1;
    }

    @Override
    public int beforeScheduleLaunchActivity(IAmsPlusLaunchRecord record) {
        if (!ENABLE_LTK) { return 0; }
        if (DEBUG_LTK) {
            Log.v(TAG, "[LTK] beforeScheduleLaunchActivity()");
        }

        // Any exception from the record accessors or the checks is logged and swallowed, so the
        // method still returns 0.
        try {
            if (needTrigger(record)) {
                // The whitelist is built once per launch and consulted for each process from
                // getRecords.
                ArrayList<Integer> whiteList = collectDependencyList(record);
                ArrayList<IAmsPlusProcessRecord> procs = record.getRecords();
                for (IAmsPlusProcessRecord p : procs) {
                    int pid = p.getPid();
                    if (shouldKillProcess(p) && !whiteList.contains(pid))
                        kill(p);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "[LTK] Exception in beforeScheduleLaunchActivity():", ex);
        }
        return 0;
    }

    private void kill(IAmsPlusProcessRecord rec) {
        int pid = rec.getPid();
        Log.w(TAG, String.format("[LTK] LTK kill pid: %d", pid));
        try {
            android.os.Process.killProcessQuiet(pid);
            // The record is marked only if killProcessQuiet returned without throwing. writeFile
            // handles its own IOException, so a failed write never reaches the catch below.
            rec.setKilledLTK(true);
            writeFile("/sys/module/mlog/parameters/do_mlog", "4");
        } catch (Exception e) {
            Log.e(TAG, "Exception thrown during kill:", e);
        }
    }

    private boolean isAndroidDefaultPackageName(String name) {
        Trace.traceBegin(Trace.TRACE_TAG_ACTIVITY_MANAGER, "isAndroidDefaultPackageName");
        // String.matches requires the whole name to match, so com.android.settings and
        // android.process.media pass while com.androidx.foo does not. A null name throws
        // NullPointerException.
        boolean isAndroidDefault = name.matches("com\\.android\\..*")
                || name.matches("android\\..*")
                || name.matches("com\\.mediatek\\..*");
        Trace.traceEnd(Trace.TRACE_TAG_ACTIVITY_MANAGER);
        return isAndroidDefault;
    }

    private boolean needTrigger(IAmsPlusLaunchRecord record) {
        if (!ENABLE_LTK) {
            return false;
        }
        // Nothing is triggered unless the launched process reports low memory.
        IAmsPlusProcessRecord launchedProcess = record.getLaunchedProcess();
        if (!launchedProcess.isLowMemory()) {
            if (DEBUG_LTK) {
                Log.v(TAG, "[LTK] beforeScheduleLaunchActivity() skipped, not low memory state");
            }
            return false;
        }
        Intent launchIntent = record.getIntent();
        boolean isHomeActivity = record.isLaunchingHomeActivity();
        String launchedPackageName = launchedProcess.getPackageName();
        Log.v(TAG, "[LTK] intent:" + (launchIntent != null ? launchIntent.getAction() : null));
        boolean criterionMain = launchIntent != null
                && Intent.ACTION_MAIN.equals(launchIntent.getAction());
        boolean criterionPkg = !isAndroidDefaultPackageName(launchedPackageName);
        // Gallery packages also match the default-package prefix, so criterionPkg is false for
        // them; this separate check lets them trigger anyway. Example: com.android.gallery3d in a
        // non-home launch logs (false, x, true, true) and returns true.
        boolean criterionSp = launchedPackageName.matches("com\\.android\\.gallery3d.*");
        // The third logged value is negated, so it shows whether the package is a default one.
        Log.v(TAG, String.format("[LTK] criterion(%b, %b, %b, %b)",
                isHomeActivity, criterionMain,
                !criterionPkg, criterionSp));
        // Home and gallery launches trigger on their own; any other launch needs an ACTION_MAIN
        // intent and a non-default package.
        return (isHomeActivity || criterionSp || (criterionMain && criterionPkg));
    }


    private boolean shouldKillProcess(IAmsPlusProcessRecord p) {
        Trace.traceBegin(Trace.TRACE_TAG_ACTIVITY_MANAGER, "shouldKillProcess");
        final int adj = p.getAdj();
        boolean shouldKill = false;
        // Only processes at HIDDEN_APP_MIN_ADJ or higher are candidates, and unlike the other
        // hooks the package name is not checked.
        if (adj >= HIDDEN_APP_MIN_ADJ) {
            int pid = p.getPid();
            long rss = android.os.Process.getRswapRssSum(pid);
            shouldKill = rss > LTK_BG_APP_LIMIT;
            if (shouldKill || DEBUG_LTK) {
                // In debug mode the same message is logged even when the process stays under the
                // limit.
                Log.v(TAG, String.format("[LTK] hidden(%d) large process %d in low mem", adj, pid));
            }
        }
        Trace.traceEnd(Trace.TRACE_TAG_ACTIVITY_MANAGER);
        return shouldKill;
    }

    // Processes in the dependency list must not be killed; currently this is
    // the process waiting for an activity result.
    private ArrayList<Integer> collectDependencyList(IAmsPlusLaunchRecord record) {
        Trace.traceBegin(Trace.TRACE_TAG_ACTIVITY_MANAGER, "collectDependencyList");
        // Holds at most one pid; an empty list means no process is protected.
        ArrayList<Integer> ret = new ArrayList<Integer>();
        IAmsPlusProcessRecord waitProcess = record.getWaitProcess();
        if (waitProcess != null) {
            int pid = waitProcess.getPid();
            if (DEBUG_LTK) {
                Log.v(TAG, "[LTK] activity result expected, add to dependency list:" + pid);
            }
            ret.add(pid);
        }
        Trace.traceEnd(Trace.TRACE_TAG_ACTIVITY_MANAGER);
        return ret;
    }

    private void writeFile(String path, String data) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            // getBytes uses the platform default charset, which gives the same bytes for this
            // ASCII data.
            fos.write(data.getBytes());
        } catch (IOException e) {
            Log.w(TAG, "Unable to write " + path);
        } finally {
            if (fos != null) {
                try {
                    // Close failures are ignored; a failed write has already been logged above.
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
