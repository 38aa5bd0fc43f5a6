// Stand-in for the native media engine (pjsua), which can't be had here. It moves no audio or
// video: it keeps what it is given and answers from that.
package org.welrivel.jni;

@SuppressWarnings("unused")
public class pjsua {
    private static long protectCallback, unprotectCallback, recordProcessing, playbackProcessing;

    public static synchronized void set_media_protection_callback(long protect, long unprotect) {
        protectCallback = protect;
        unprotectCallback = unprotect;
    }

    public static synchronized void set_media_record_processing(long callback) {
        recordProcessing = callback;
    }

    public static synchronized void set_media_playback_processing(long callback) {
        playbackProcessing = callback;
    }
}
