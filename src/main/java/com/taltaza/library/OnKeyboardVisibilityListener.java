/*
 * Callback reporting that the on-screen keyboard has become visible or hidden.
 */
package com.taltaza.library;

public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
