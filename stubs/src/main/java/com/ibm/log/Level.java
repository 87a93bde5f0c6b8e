/*
 * Stand-in for the logging toolkit, which no registry serves: its levels, handed on to
 * java.util.logging, where INFO and ERROR show by default and DEBUG_MIN does not.
 */
package com.ibm.log;

/**
 * Logging levels, as java.util.logging levels.
 */
public class Level extends java.util.logging.Level {
    /**
     * Debug detail, as java.util.logging's FINE.
     */
    public static final Level DEBUG_MIN = new Level("DEBUG_MIN", FINE.intValue());

    /**
     * Information, as java.util.logging's INFO.
     */
    public static final Level INFO = new Level("INFO", java.util.logging.Level.INFO.intValue());

    /**
     * Errors, as java.util.logging's SEVERE.
     */
    public static final Level ERROR = new Level("ERROR", SEVERE.intValue());

    private Level(String name, int value) {
        super(name, value);
    }
}
