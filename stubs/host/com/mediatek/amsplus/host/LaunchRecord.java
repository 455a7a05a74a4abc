// Plain stand-in for the activity manager's launch record: the activity being launched, its
// process, the process waiting for its result and the running processes.
package com.mediatek.amsplus.host;

import android.content.Intent;

import com.mediatek.common.amsplus.IAmsPlusLaunchRecord;
import com.mediatek.common.amsplus.IAmsPlusProcessRecord;

import java.util.ArrayList;
import java.util.Arrays;

public class LaunchRecord implements IAmsPlusLaunchRecord {
    public final ProcessRecord launchedProcess;
    public final Intent intent;
    public boolean homeActivity;
    public ProcessRecord waitProcess;
    public ArrayList<IAmsPlusProcessRecord> records;

    public LaunchRecord(ProcessRecord launchedProcess, Intent intent,
            IAmsPlusProcessRecord... records) {
        this.launchedProcess = launchedProcess;
        this.intent = intent;
        this.records = new ArrayList<>(Arrays.asList(records));
    }

    @Override public IAmsPlusProcessRecord getLaunchedProcess() { return launchedProcess; }
    @Override public IAmsPlusProcessRecord getWaitProcess() { return waitProcess; }
    @Override public ArrayList<IAmsPlusProcessRecord> getRecords() { return records; }
    @Override public Intent getIntent() { return intent; }
    @Override public boolean isLaunchingHomeActivity() { return homeActivity; }
}
