/*
 * Runs a fixed list of environment checks, each a static method found by reflection on a class
 * whose name is joined from fragments. The list runs once on the caller's thread in start2, then
 * repeatedly on a single daemon scheduler thread. The first check that returns non-zero ends the
 * process through haltProcess. When none does, each check is called again, its raw value is XORed
 * into IntegrityState (seeded from SecretsProvider.getKeySeed), and the state is flagged, which
 * makes SecretsProvider.decodeText use the state's low byte.
 */
package io.weldaria.terminalsdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class TransactionMetrics {

    private TransactionMetrics() {
    }

    /**
     * Volatile because start2 writes it on the caller's thread while haltProcess may read it on
     * the scheduler thread. Each start2 call overwrites it, and haltProcess shuts down only the
     * executor held at that moment.
     */
    private static volatile ScheduledExecutorService scheduler;
    /**
     * Read on every scheduled run rather than captured, so a later start2 changes the context
     * those runs use.
     */
    private static final AtomicReference<Context> appContext = new AtomicReference<>(null);

    /**
     * A null context returns before any check or scheduling. When getApplicationContext returns
     * null, the given context itself is kept.
     */
    public static void start2(Context context) {
        if (context == null) {
            return;
        }
        Context appCtx = context.getApplicationContext();
        Context ctx = appCtx != null ? appCtx : context;

        // Published before the first run so the scheduled task sees it. That first runChecks is
        // synchronous, so if a check fires, haltProcess blocks and halts before any scheduler is
        // created.
        appContext.set(ctx);

        // Level 1: Immediate check
        runChecks(ctx);

        // Level 2: Continuous monitoring
        try {
            // Daemon threads do not keep the process alive by themselves. If creating or
            // scheduling the executor throws, the catch below swallows it and only the initial run
            // happens.
            scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            });

            // The first run comes 5 seconds after scheduling, then each later run 30 seconds after
            // the previous one ends, so a slow detector delays later runs instead of overlapping
            // them.
            scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    Context c = appContext.get();
                    if (c != null) {
                        runChecks(c);
                    }
                }
            }, 5, 30, TimeUnit.SECONDS);
        } catch (Throwable ignored) {
        }
    }

    // Each detector class name is assembled from parts at runtime.
    private static void runChecks(Context ctx) {
        // Order matters: the first detector that reports non-zero halts and returns, so later
        // detectors are not invoked in that run.
        if (runDetection(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".HookD", "etecto", ""),
                "isApplicationHooked", true)) {
            haltProcess();
            return;
        }
        if (runDetection(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".RootD", "etecto", ""),
                "isDeviceRooted", true)) {
            haltProcess();
            return;
        }
        if (runDetection(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".Debug", "Detect", ""),
                "isDebuggable", true)) {
            haltProcess();
            return;
        }
        // withContext false selects the no-argument method through getMethod(methodName), so the
        // null context is never passed to the detector.
        if (runDetection(null,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".Debug", "Detect", ""),
                "isDebuggerConnected", false)) {
            haltProcess();
            return;
        }
        if (runDetection(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".Emula", "", "ector"),
                "isRunningInEmulator", true)) {
            haltProcess();
            return;
        }
        if (runDetection(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".Virtu", "alEnvi", "ronmen", "tDetec", ""),
                "isRunningInVirtualEnvironment", true)) {
            haltProcess();
            return;
        }
        if (runDetection(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".ApkTa", "mperDe", "tector"),
                "checkApk", true)) {
            haltProcess();
            return;
        }
        if (runDetection(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".Certi", "ficat", "eCheck", ""),
                "checkCertificate", true)) {
            haltProcess();
            return;
        }

        // Seed integrity state then record raw detection values.
        IntegrityState.setState(SecretsProvider.getKeySeed());

        // Detection values are mixed into the state.
        IntegrityState.mixState(0, runDetectionValue(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".HookD", "etecto", ""),
                "isApplicationHooked", true));
        // Reaching the mixing step means every first-pass check read zero or failed, and a failed
        // call here also yields 0. Unless a detector's result changes between the two calls, each
        // mixState XORs MUL[index] * 0 = 0, leaving the state at the seed 0x2D587C81.
        IntegrityState.mixState(1, runDetectionValue(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".RootD", "etecto", ""),
                "isDeviceRooted", true));
        IntegrityState.mixState(2, runDetectionValue(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".Debug", "Detect", ""),
                "isDebuggable", true));
        IntegrityState.mixState(3, runDetectionValue(null,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".Debug", "Detect", ""),
                "isDebuggerConnected", false));
        IntegrityState.mixState(4, runDetectionValue(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".Emula", "", "ector"),
                "isRunningInEmulator", true));
        IntegrityState.mixState(5, runDetectionValue(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".Virtu", "alEnvi", "ronmen", "tDetec", ""),
                "isRunningInVirtualEnvironment", true));
        IntegrityState.mixState(6, runDetectionValue(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".ApkTa", "mperDe", "tector"),
                "checkApk", true));
        // With the state still at the seed, flagging makes decodeText use 0x2D587C81 & 0xFF =
        // 0x81, the same byte it uses unflagged. Between setState, which clears the flag, and
        // flagTamper, decodeText uses the fixed 0x81.
        IntegrityState.mixState(7, runDetectionValue(ctx,
                concatParts("", "ardsqu", "are.de", "xguard", ".runti", "", "ection", ".Certi", "ficat", "eCheck", ""),
                "checkCertificate", true));

        // Flags the state once all values are mixed in.
        IntegrityState.flagTamper();
    }

    /**
     * Concatenates parts at runtime.
     */
    private static String concatParts(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(p);
        }
        return sb.toString();
    }

    /**
     * Runs a detection method via reflection and reports whether it returned a non-zero value.
     */
    private static boolean runDetection(
            Context ctx,
            String className,
            String methodName,
            boolean withContext) {
        // Returns true only when the static method returns a non-zero Integer. A missing class or
        // method, an instance method invoked with a null receiver, a null or non-Integer return,
        // or an exception inside the detector all give false, so none of them halts the process.
        try {
            Class<?> cls = Class.forName(className);
            Method method;
            if (withContext) {
                method = cls.getMethod(methodName, Context.class);
                return ((Integer) method.invoke(null, ctx)) != 0;
            } else {
                method = cls.getMethod(methodName);
                return ((Integer) method.invoke(null)) != 0;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs a detection method via reflection and returns its raw integer value.
     * Returns 0 when the detection method cannot be invoked.
     */
    private static int runDetectionValue(
            Context ctx,
            String className,
            String methodName,
            boolean withContext) {
        // Uses the same lookup as runDetection but keeps the raw value, so a detector returning 5
        // mixes 5 rather than 1. A null return fails unboxing and gives 0.
        try {
            Class<?> cls = Class.forName(className);
            Method method;
            if (withContext) {
                method = cls.getMethod(methodName, Context.class);
                return (Integer) method.invoke(null, ctx);
            } else {
                method = cls.getMethod(methodName);
                return (Integer) method.invoke(null);
            }
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * shutdownNow interrupts the running scheduled task. When haltProcess runs on the scheduler
     * thread itself, its interrupt flag is set, so the final Thread.sleep(300) throws at once and
     * halt(1) follows without waiting.
     */
    private static void haltProcess() {
        try {
            if (scheduler != null) {
                scheduler.shutdownNow();
            }
        } catch (Throwable ignored) {
        }

        // Thread 1: Runtime halt via reflection
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The four threads wait 50, 100, 150 and 200 ms, so the earliest path that
                    // succeeds ends the process and the rest never run.
                    Thread.sleep(50);
                } catch (Throwable ignored) {
                }
                try {
                    // halt ends the process with status 0 without running shutdown hooks, unlike
                    // the System.exit path.
                    Method m = Runtime.class.getMethod("halt", int.class);
                    m.invoke(Runtime.getRuntime(), 0);
                } catch (Throwable ignored) {
                }
            }
        }).start();

        // Thread 2: Process.killProcess via reflection
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (Throwable ignored) {
                }
                try {
                    // The pid comes from myPid. The one-int-argument method of android.os.Process
                    // that receives it is named by the character array below.
                    Class<?> processClass = Class.forName("android.os.Process");
                    Method myPid = processClass.getMethod("myPid");
                    int pid = (Integer) myPid.invoke(null);
                    Method kill = processClass.getMethod(
                            new String(new char[]{
                                    (char) 0x6b, (char) 0x69, (char) 0x6c,
                                    (char) 0x6c, (char) 0x50, (char) 0x72,
                                    (char) 0x6f, (char) 0x63, (char) 0x65,
                                    (char) 0x73, (char) 0x73
                            }),
                            int.class);
                    kill.invoke(null, pid);
                } catch (Throwable ignored) {
                }
            }
        }).start();

        // Thread 3: System.exit
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(150);
                } catch (Throwable ignored) {
                }
                try {
                    System.exit(0);
                } catch (Throwable ignored) {
                }
            }
        }).start();

        // Thread 4: Unsafe memory corruption path
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (Throwable ignored) {
                }
                try {
                    // The class and field are named by character codes. The static field's value
                    // is then passed to putInt with arguments 0L and 0, and any failure is
                    // swallowed like the other paths.
                    Class<?> unsafeClass = Class.forName(
                            new String(new char[]{
                                    (char) 0x73, (char) 0x75, (char) 0x6e,
                                    (char) 0x2e, (char) 0x6d, (char) 0x69,
                                    (char) 0x73, (char) 0x63, (char) 0x2e,
                                    (char) 0x55, (char) 0x6e, (char) 0x73,
                                    (char) 0x61, (char) 0x66, (char) 0x65
                            }));
                    Field theUnsafe = unsafeClass.getDeclaredField(
                            new String(new char[]{
                                    (char) 0x74, (char) 0x68, (char) 0x65,
                                    (char) 0x55, (char) 0x6e, (char) 0x73,
                                    (char) 0x61, (char) 0x66, (char) 0x65
                            }));
                    theUnsafe.setAccessible(true);
                    Object unsafe = theUnsafe.get(null);
                    Method putInt = unsafeClass.getMethod(
                            "putInt",
                            long.class, int.class);
                    putInt.invoke(unsafe, 0L, 0);
                } catch (Throwable ignored) {
                }
            }
        }).start();

        // Posts a StackOverflowError to the main thread
        try {
            // The Runnable runs later on the main thread, where the thrown Error reaches that
            // thread's uncaught-exception handler.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    throw new StackOverflowError();
                }
            });
        } catch (Throwable ignored) {
        }

        // Blocks briefly then forces hard halt
        try {
            // 300 ms outlasts every thread's delay. halt(1) then runs unconditionally, so if no
            // earlier path ended the process, it exits with status 1 and haltProcess never returns
            // normally.
            Thread.sleep(300);
        } catch (Throwable ignored) {
        }
        Runtime.getRuntime().halt(1);
    }
}
