/*
 * Stand-in for the host's framework (the compliance client), which no registry serves: its
 * logging calls, handed on to java.util.logging, one logger per class name.
 */
package com.ibm.jac.utils;

import com.ibm.log.Level;

import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Trace and message logging for the host's classes.
 */
public class CommonLog {
    /**
     * Logs the entry into a method.
     */
    public static void entry(String className, String methodName) {
        Logger.getLogger(className).entering(className, methodName);
    }

    /**
     * Logs the exit from a method.
     */
    public static void exit(String className, String methodName) {
        Logger.getLogger(className).exiting(className, methodName);
    }

    /**
     * Logs the entry into and the exit from a method that only returns a value.
     */
    public static void entryExit(String className, String methodName) {
        entry(className, methodName);
        exit(className, methodName);
    }

    /**
     * Logs a throwable with its stack trace, as an error.
     */
    public static void stackTrace(Throwable t, String className, String methodName) {
        Logger.getLogger(className).logp(Level.ERROR, className, methodName, t.toString(), t);
    }

    /**
     * Logs a trace message: the text under the key in the named bundle, with the arguments.
     */
    public static void traceMessage(Level level, String className, String methodName, String key,
                                    String bundleName, Object[] args) {
        logMessage(level, className, methodName, key, bundleName, args);
    }

    /**
     * Logs a message: the text under the key in the named bundle, with the arguments.
     */
    public static void logMessage(Level level, String className, String methodName, String key,
                                  String bundleName, Object[] args) {
        Logger.getLogger(className).logrb(level, className, methodName,
                                          ResourceBundle.getBundle(bundleName), key, args);
    }
}
