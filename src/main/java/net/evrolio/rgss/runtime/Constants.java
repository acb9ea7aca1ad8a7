/*
 * Holds the log tag passed to every Log call in the runtime.
 */
package net.evrolio.rgss.runtime;

public class Constants {
    public static final String TAG = "rgss.runtime";
}
