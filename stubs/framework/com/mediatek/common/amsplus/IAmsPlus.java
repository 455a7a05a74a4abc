// Stand-in for the platform framework's plug-in API: the hooks that the activity manager calls.
package com.mediatek.common.amsplus;

public interface IAmsPlus {
    boolean isEnabled();

    int afterAdjAdjustment(IAmsPlusProcessRecord app, int fromAdj, int toAdj,
            IAmsPlusLaunchRecord topActivity);

    int onActivityPauseTimeout(IAmsPlusProcessRecord timeoutProcess,
            IAmsPlusLaunchRecord topActivity, boolean timeout);

    int beforeScheduleLaunchActivity(IAmsPlusLaunchRecord record);
}
