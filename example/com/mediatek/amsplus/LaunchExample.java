// The activity manager's part: creates the plug-in, hands it records of real processes (this JVM
// as a large one, a spawned sleep as a small one) and calls its hooks.
package com.mediatek.amsplus;

import android.content.Intent;

import com.mediatek.amsplus.host.LaunchRecord;
import com.mediatek.amsplus.host.ProcessRecord;
import com.mediatek.common.amsplus.IAmsPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(DeviceRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        // Sends Robolectric's log to standard output, so the LaunchTimeKiller lines print
        // alongside the results.
        ShadowLog.stream = System.out;
        IAmsPlus plus = new ActivityStackPlus();
        // A real, small process for the small record; it must outlive the calls below and is
        // destroyed at the end.
        java.lang.Process sleep = new ProcessBuilder("sleep", "60").start();
        int self = (int) ProcessHandle.current().pid();
        ProcessRecord large = new ProcessRecord("com.example.large", self, 9, true);
        ProcessRecord small = new ProcessRecord("com.example.small", (int) sleep.pid(), 9, true);
        // Same pid as large, but package com.android.phone at adj 2.
        ProcessRecord system = new ProcessRecord("com.android.phone", self, 2, true);
        // The launch runs small's process with MAIN; large and small are its running records, and
        // system is not.
        LaunchRecord launch = new LaunchRecord(small, new Intent(Intent.ACTION_MAIN), large, small);

        System.out.println("isEnabled: " + plus.isEnabled());
        plus.beforeScheduleLaunchActivity(launch);
        plus.afterAdjAdjustment(small, 2, 9, launch);
        plus.afterAdjAdjustment(system, 2, 9, launch);
        plus.onActivityPauseTimeout(system, launch, true);
        for (ProcessRecord p : new ProcessRecord[] {large, small, system}) {
            // killedLTK shows which records the hooks marked; the processes themselves are not
            // checked.
            System.out.println(p.packageName + " pid:" + p.pid + " killed:" + p.killedLTK);
        }
        sleep.destroy();
    }
}
