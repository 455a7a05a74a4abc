// Stand-in for the device's framework: Robolectric's runner, with android.os.Process.getRswapRssSum
// (which android-all lacks) answered from /proc/<pid>/status.
package com.mediatek.amsplus;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

public class DeviceRunner extends RobolectricTestRunner {
    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new RswapRssInterceptor());
        return interceptors;
    }

    // VmRSS plus VmSwap, in bytes; 0 when the pid is gone.
    public static long getRswapRssSum(int pid) {
        long kb = 0;
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/" + pid + "/status"))) {
                if (line.startsWith("VmRSS:") || line.startsWith("VmSwap:")) {
                    kb += Long.parseLong(line.replaceAll("\\D", ""));
                }
            }
        } catch (IOException e) {
            return 0;
        }
        return kb << 10;
    }

    public static class RswapRssInterceptor extends Interceptor {
        public RswapRssInterceptor() {
            super(new MethodRef("android.os.Process", "getRswapRssSum"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> getRswapRssSum((Integer) params[0]);
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(DeviceRunner.class, methodName, type);
        }
    }
}
