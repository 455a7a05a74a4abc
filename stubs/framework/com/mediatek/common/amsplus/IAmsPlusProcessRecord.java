// Stand-in for the platform framework's plug-in API: the activity manager's view of a process.
package com.mediatek.common.amsplus;

public interface IAmsPlusProcessRecord {
    String getPackageName();
    int getPid();
    int getAdj();
    boolean isLowMemory();
    long getPauseAppMemUsage();
    long getPause3DUsage();
    void setKilledLTK(boolean killed);
}
