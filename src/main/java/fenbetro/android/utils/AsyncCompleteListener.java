/*
 * Receives the outcome of asynchronous work as a success flag plus a message.
 */
package fenbetro.android.utils;

public interface AsyncCompleteListener {
	public void onComplete(boolean ok, String message);
}
