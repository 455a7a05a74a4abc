// Plain stand-in for the activity manager's process record, as handed to the plug-in.
package com.mediatek.amsplus.host;

import com.mediatek.common.amsplus.IAmsPlusProcessRecord;

public class ProcessRecord implements IAmsPlusProcessRecord {
    public final String packageName;
    public final int pid;
    public final int adj;
    public final boolean lowMemory;
    public long pauseAppMemUsage;
    public long pause3DUsage;
    public boolean killedLTK;

    public ProcessRecord(String packageName, int pid, int adj, boolean lowMemory) {
        this.packageName = packageName;
        this.pid = pid;
        this.adj = adj;
        this.lowMemory = lowMemory;
    }

    @Override public String getPackageName() { return packageName; }
    @Override public int getPid() { return pid; }
    @Override public int getAdj() { return adj; }
    @Override public boolean isLowMemory() { return lowMemory; }
    @Override public long getPauseAppMemUsage() { return pauseAppMemUsage; }
    @Override public long getPause3DUsage() { return pause3DUsage; }
    @Override public void setKilledLTK(boolean killed) { killedLTK = killed; }
}
