/*
 * Callback contract that reports whether a background job succeeded or failed.
 */
package net.evrolio.rgss.sample;

/**
 * Called with the result of a background job, such as MainActivity's install.
 */
public interface ResultRunnable {
    void run(boolean success);
}
