/*
 * Callback for when a played sound file finishes.
 */
package org.welrivel.sdk;

public interface OnPlayFinishedListener {
    void onPlayFinished();
}
