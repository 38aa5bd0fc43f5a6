package org.welrivel.sdk;

import android.content.ContentProvider;

/**
 * Implemented by the application that hosts the SDK: it hands out the SDK's DBProvider.
 */
public interface AbtoApplicationInterface {
    ContentProvider getContentProvider();
}
