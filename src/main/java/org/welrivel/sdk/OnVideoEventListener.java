/*
 * Callback for a change in a video renderer's resolution.
 */
package org.welrivel.sdk;

public interface OnVideoEventListener {
    void onRenderResolutionChanged(int rendererId, int width, int height);
}
