/*
 * Callback for connectivity changes, with the active network's type name.
 */
package org.welrivel.sdk;

public interface OnNetworkEventListener {
    void onNetworkStateChanged(boolean connected, String networkType);
}
