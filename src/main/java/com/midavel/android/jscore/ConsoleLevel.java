/*
 * Severity levels a script context uses when printing console messages.
 */
package com.midavel.android.jscore;

public enum ConsoleLevel {
    log, warn, error
}
