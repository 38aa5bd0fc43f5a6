package org.welrivel.api;

/**
 * What the negotiated SDP tells of one media stream of a call.
 */
public class AbtoPhoneMediaQuality {
    public String codec;
    public int clockRate;
    public String remoteAddress;
    public int remotePort;
}
