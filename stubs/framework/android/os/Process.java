// Compile-time stand-in for the device framework's android.os.Process, which adds
// getRswapRssSum. Only the members that ActivityStackPlus calls; at run time Robolectric
// serves android-all's Process and DeviceRunner answers getRswapRssSum.
package android.os;

public class Process {
    public static native long getTotalMemory();
    public static native long getRswapRssSum(int pid);
    public static native void killProcessQuiet(int pid);
}
