package org.welrivel.api;

/**
 * The audio routing as Android's AudioManager reports it.
 */
public class MediaState {
    public boolean isBluetoothScoOn;
    public boolean isSpeakerphoneOn;
    public boolean isMicrophoneMute;
}
