// Stand-in for the platform framework's plug-in API: the activity manager's view of a launch.
package com.mediatek.common.amsplus;

import android.content.Intent;

import java.util.ArrayList;

public interface IAmsPlusLaunchRecord {
    IAmsPlusProcessRecord getLaunchedProcess();
    IAmsPlusProcessRecord getWaitProcess();
    ArrayList<IAmsPlusProcessRecord> getRecords();
    Intent getIntent();
    boolean isLaunchingHomeActivity();
}
