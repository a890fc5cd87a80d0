/*
 * Stateless static helpers for hash chaining, string building, null-argument failures, resource
 * closing and whole-string regex matching. Value classes such as TelemetryField, AccentColors and
 * StepResult build their hashCode from the hash helpers.
 */
package app.installer;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

public abstract class CoreUtilsKt {
    /**
     * One step of a 31-multiplier hash chain: b, the running value, is added to a's hash and the
     * sum is scaled by c. For example, a=2, b=31, c=31 gives (2+31)*31 = 1023. int overflow wraps
     * silently.
     */
    public static int hashCombineInt(int a, int b, int c) {
        return (Integer.hashCode(a) + b) * c;
    }

    /**
     * Same step for a String; value must be non-null, or hashCode throws NullPointerException.
     */
    public static int hashCombineString(String value, int seed1, int seed2) {
        return (value.hashCode() + seed1) * seed2;
    }

    /**
     * Produces prefix, a, suffix, b in that order; for example, (3, 4, "x=", ",y=") gives
     * "x=3,y=4".
     */
    public static String concatMixed(int a, int b, String prefix, String suffix) {
        return new StringBuilder(prefix).append(a).append(suffix).append(b).toString();
    }

    public static String concatWithInt(int a, String prefix, String suffix) {
        return new StringBuilder(prefix).append(a).append(suffix).toString();
    }

    public static String concatLong(long value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concatStrings(String a, String b) {
        return a + b;
    }

    public static String concatThreeStrings(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /**
     * Throws only when javaSource is 0; any other value returns without effect.
     */
    public static void throwNullPointer(int javaSource) {
        if (javaSource == 0) {
            NullPointerException ex = new NullPointerException();
            throw ex;
        }
    }

    /**
     * When javaSource is 0, it names the caller in the message by walking the current stack. It
     * skips frames up to the first CoreUtilsKt frame, then past all consecutive CoreUtilsKt frames,
     * and takes the next frame as the method that received the null.
     */
    public static void checkParameterNotNull(int javaSource, String parameterName) {
        if (javaSource == 0) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String className = CoreUtilsKt.class.getName();
            int index = 0;
            while (!stack[index].getClassName().equals(className)) {
                index++;
            }
            while (stack[index].getClassName().equals(className)) {
                index++;
            }
            StackTraceElement elem = stack[index];
            String msg = "Parameter specified as non-null is null: method " + elem.getClassName() + "." + elem.getMethodName() + ", parameter " + parameterName;
            NullPointerException ex = new NullPointerException(msg);
            throw ex;
        }
    }

    /**
     * A null resource fails every instanceof test and ends in IllegalArgumentException; any
     * non-null argument is closed by the first branch and returns.
     */
    public static void closeResource(AutoCloseable resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            resource.close();
            return;
        }
        if (resource instanceof ExecutorService) {
            ExecutorService executor = (ExecutorService) resource;
            if (executor == ForkJoinPool.commonPool()) {
                return;
            }
            boolean terminated = executor.isTerminated();
            if (terminated) {
                return;
            }
            ((ExecutorService) resource).shutdown();
            boolean interrupted = false;

            while (true) {
                try {
                    if (((ExecutorService) resource).awaitTermination(1L, TimeUnit.DAYS)) {
                        break;
                    }
                } catch (InterruptedException e) {
                    if (!interrupted) {
                        ((ExecutorService) resource).shutdownNow();
                        interrupted = true;
                    }
                }
            }

            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        } else {
            if (resource instanceof TypedArray) {
                ((TypedArray) resource).recycle();
                return;
            }
            if (resource instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) resource).release();
                return;
            }
            if (resource instanceof MediaDrm) {
                ((MediaDrm) resource).release();
                return;
            }

            throw new IllegalArgumentException();
        }
    }

    /**
     * matches() requires the whole input to fit the pattern, not just a substring, and the pattern
     * is compiled anew on every call. description is only the label used by the not-null check.
     */
    public static boolean matchesRegex(String pattern, String description, String input) {
        Pattern compiled = Pattern.compile(pattern);
        Intrinsics.checkNotNullExpressionValue(compiled, description);
        return compiled.matcher(input).matches();
    }

    public static String joinTwo(String a, String b) {
        return new StringBuilder(a).append(b).toString();
    }
}
