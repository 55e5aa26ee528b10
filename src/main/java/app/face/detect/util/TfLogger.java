/*
 * Logger whose prefix is the simple name of the class that constructed it, found by walking the
 * constructing thread's stack past the VM, Thread and TfLogger frames. info, verbose and warn test
 * their level against minLevel or against android.util.Log's setting for the "tensorflow" tag,
 * then build the prefixed text through formatMessage.
 */
package app.face.detect.util;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class TfLogger{
    public static final Set<String> ignoredClassNames = new HashSet<>(3);
    public final String tag;
    public final String prefix;
    /**
     * Compared with android.util.Log levels (2 verbose, 3 debug, 4 info, 5 warn). At 3, info and
     * warn always pass, and verbose passes only when Log.isLoggable enables it for the tag.
     */
    public int minLevel = 3;

    public TfLogger() {
        this.tag = "tensorflow";
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String callingClassName = TfLogger.class.getSimpleName();

        // 取调用方的类名作为前缀。
        for (StackTraceElement ste : stackTraceElements) {
            String className = ste.getClassName();
            if (!ignoredClassNames.contains(className)) {
                String[] parts = className.split("\\.");
                callingClassName = parts[parts.length - 1];
                break;
            }
        }

        // For example, a logger created in TfFaceDetector's static initializer gets
        // "TfFaceDetector: ". An empty name gets no separator.
        this.prefix = callingClassName.length() > 0 ? callingClassName + ": " : callingClassName;
    }

    public void info(String message, Object... args) {
        if (this.isLoggable(4)) {
            this.formatMessage(message, args);
        }

    }

    public void verbose(String message, Object... args) {
        if (this.isLoggable(2)) {
            this.formatMessage(message, args);
        }

    }

    public void warn(String message, Object... args) {
        if (this.isLoggable(5)) {
            this.formatMessage(message, args);
        }

    }

    public final String formatMessage(String message, Object... args) {
        // String.format runs only when arguments are given. A message with none may therefore hold
        // '%' freely, as the face-location text passed with an empty array does.
        message = args.length > 0 ? String.format(message, args) : message;
        message = this.prefix + message;
        return message;
    }

    public boolean isLoggable(int level) {
        return level >= this.minLevel || Log.isLoggable(this.tag, level);
    }

    static {
        ignoredClassNames.add("dalvik.system.VMStack");
        ignoredClassNames.add("java.lang.Thread");
        ignoredClassNames.add(TfLogger.class.getCanonicalName());
    }
}
