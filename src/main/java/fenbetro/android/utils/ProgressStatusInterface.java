/*
 * Single-method hook that accepts an integer progress value from whatever reports it.
 */
package fenbetro.android.utils;

public interface ProgressStatusInterface {
    public void setProgress(int value);
}
