/*
 * Logs the calling class and method as a verbose entry, and does nothing unless ASCore reports
 * debug mode.
 */
package com.bririmex.core;

/**
 * Traces the calling method while debug is on.
 */
public final class Logger {
    private Logger() {
    }

    public static void logCall() {
        if (!ASCore.isDebug()) {
            return;
        }
        // [0] is getStackTrace, [1] this method, [2] the caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The length check keeps a short stack from causing an index error.
        if (stack.length > 2) {
            ASCore.logV("Logger", stack[2].getClassName() + "." + stack[2].getMethodName());
        }
    }
}
