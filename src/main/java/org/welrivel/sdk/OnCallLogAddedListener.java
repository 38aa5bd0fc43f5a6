/*
 * Callback for a newly added call log row, given its id.
 */
package org.welrivel.sdk;

public interface OnCallLogAddedListener {
    void onCallLogAdded(long callLogId);
}
