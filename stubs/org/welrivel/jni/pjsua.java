// Stand-in for the native media engine (pjsua), which can't be had here. It moves no audio or
// video: it keeps what it is given, answers from that and logs what it can't show otherwise
// (tag "pjsua"). Recorded files hold silence; players only read the WAV header and report the end
// after the file's duration.
package org.welrivel.jni;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welrivel.api.AbtoPhoneMediaQuality;

@SuppressWarnings("unused")
public class pjsua {
    /** Port 0 of the conference is the sound device; window 0 is the camera's capture window. */
    public static final int SOUND_PORT = 0, CAPTURE_WINDOW = 0;
    private static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 480;
    private static long protectCallback, unprotectCallback, recordProcessing, playbackProcessing;

    /** What the engine keeps for a call's media. */
    private static class CallMedia {
        String localSdp, remoteSdp;
        int confPort, renderWindow = -1, localRotation, remoteRotation;
        boolean sendingAudio = true, sendingVideo = true, videoMuted, sasVerified;
    }

    private static final Map<Integer, float[]> levels = new HashMap<>();
    private static final Set<String> connections = new HashSet<>();
    private static final Map<Integer, CallMedia> calls = new HashMap<>();
    private static final Map<Integer, Surface> surfaces = new HashMap<>();
    private static final Map<Integer, Object[]> recorders = new HashMap<>();
    private static final Map<Integer, TimerTask> players = new HashMap<>();
    private static final Timer timer = new Timer("pjsua-player", true);
    private static int nextPort = 1, nextWindow = 1, nextId = 1, capturerRotation;
    private static boolean previewing, frontCamera, hasFrontCamera, hasBackCamera;

    public static synchronized void set_media_protection_callback(long protect, long unprotect) {
        protectCallback = protect;
        unprotectCallback = unprotect;
        Log.d("pjsua", String.format("media protection 0x%X 0x%X", protect, unprotect));
    }

    public static synchronized void set_media_record_processing(long callback) {
        recordProcessing = callback;
        Log.d("pjsua", String.format("record processing 0x%X", callback));
    }

    public static synchronized void set_media_playback_processing(long callback) {
        playbackProcessing = callback;
        Log.d("pjsua", String.format("playback processing 0x%X", callback));
    }

    /** Drops every call, connection, level, window, recorder and player, as the engine's end does. */
    public static synchronized void destroy() {
        for (Integer recorder : recorders.keySet().toArray(new Integer[0])) {
            try {
                recorder_destroy(recorder);
            } catch (IOException ignored) {
                // the file stays as far as it was written
            }
        }
        for (TimerTask player : players.values()) player.cancel();
        players.clear();
        levels.clear();
        connections.clear();
        calls.clear();
        surfaces.clear();
        previewing = false;
        capturerRotation = 0;
        protectCallback = unprotectCallback = recordProcessing = playbackProcessing = 0;
        nextPort = nextWindow = 1;
    }

    // ************************* Conference *************************

    private static float[] levels(int port) {
        float[] level = levels.get(port);
        if (level == null) levels.put(port, level = new float[]{1f, 1f});
        return level;
    }

    public static synchronized void conf_adjust_tx_level(int port, float level) {
        levels(port)[0] = level;
    }

    public static synchronized void conf_adjust_rx_level(int port, float level) {
        levels(port)[1] = level;
    }

    public static synchronized float conf_get_tx_level(int port) {
        return levels(port)[0];
    }

    public static synchronized float conf_get_rx_level(int port) {
        return levels(port)[1];
    }

    public static synchronized void conf_connect(int source, int sink) {
        if (connections.add(source + ">" + sink)) Log.d("pjsua", "port " + source + " transmitting to port " + sink);
    }

    // ************************* Calls *************************

    /** The call's negotiated session: its media runs from here on, on a port of its own. */
    public static synchronized void call_set_media(int callId, String localSdp, String remoteSdp) {
        CallMedia media = calls.get(callId);
        if (media == null) {
            calls.put(callId, media = new CallMedia());
            media.confPort = nextPort++;
        }
        media.localSdp = localSdp;
        media.remoteSdp = remoteSdp;
        boolean video = stream(localSdp, "video") != null && stream(remoteSdp, "video") != null;
        if (video && media.renderWindow < 0) media.renderWindow = nextWindow++;
        if (!video) media.renderWindow = -1;
    }

    public static synchronized void call_media_stop(int callId) {
        CallMedia media = calls.remove(callId);
        if (media == null) return;
        connections.removeIf(c -> c.startsWith(media.confPort + ">") || c.endsWith(">" + media.confPort));
        surfaces.remove(media.renderWindow);
    }

    public static synchronized int call_get_conf_port(int callId) {
        CallMedia media = calls.get(callId);
        return media == null ? -1 : media.confPort;
    }

    public static synchronized void call_set_sending(int callId, boolean video, boolean active) {
        CallMedia media = calls.get(callId);
        if (media == null) return;
        if (video) media.sendingVideo = active;
        else media.sendingAudio = active;
        Log.d("pjsua", "call " + callId + (video ? " video" : " audio") + " sending " + active);
    }

    public static synchronized void call_set_vid_mute(int callId, boolean mute) {
        CallMedia media = calls.get(callId);
        if (media != null) media.videoMuted = mute;
    }

    /** The m= section of the SDP for that media with a port other than 0, or null. */
    private static String stream(String sdp, String type) {
        if (sdp == null) return null;
        Matcher m = Pattern.compile("(?s)m=" + type + " [1-9].*?(?=\r?\nm=|$)").matcher(sdp);
        return m.find() ? m.group() : null;
    }

    /** What the negotiated SDP tells of the call's audio stream, or video with video set. */
    public static synchronized AbtoPhoneMediaQuality call_get_stream_info(int callId, boolean video) {
        AbtoPhoneMediaQuality quality = new AbtoPhoneMediaQuality();
        CallMedia media = calls.get(callId);
        String local = media == null ? null : stream(media.localSdp, video ? "video" : "audio");
        String remote = media == null ? null : stream(media.remoteSdp, video ? "video" : "audio");
        if (local == null || remote == null) return quality;
        String[] remoteLine = remote.split("\r?\n")[0].split(" ");
        String[] localFormats = local.split("\r?\n")[0].split(" ");
        quality.remotePort = Integer.parseInt(remoteLine[1]);
        // the first of the remote formats this side has too
        for (int i = 3; i < remoteLine.length && quality.codec == null; i++) {
            for (int j = 3; j < localFormats.length; j++) {
                if (!remoteLine[i].equals(localFormats[j])) continue;
                Matcher rtpmap = Pattern.compile("a=rtpmap:" + remoteLine[i] + " ([^/\\s]+)/(\\d+)").matcher(remote + local);
                if (rtpmap.find()) {
                    quality.codec = rtpmap.group(1);
                    quality.clockRate = Integer.parseInt(rtpmap.group(2));
                }
            }
        }
        Matcher address = Pattern.compile("c=IN IP[46] (\\S+)").matcher(remote);
        if (!address.find()) address = Pattern.compile("c=IN IP[46] (\\S+)").matcher(media.remoteSdp);
        quality.remoteAddress = address.find() ? address.group(1) : null;
        return quality;
    }

    // ************************* Recorder and player *************************

    private static void writeWavHeader(RandomAccessFile file, int dataSize) throws IOException {
        int[] littleEndian = {36 + dataSize, 16, 1 | 1 << 16, 8000, 16000, 2 | 16 << 16, dataSize};
        file.seek(0);
        file.writeBytes("RIFF");
        file.writeInt(Integer.reverseBytes(littleEndian[0]));
        file.writeBytes("WAVEfmt ");
        for (int i = 1; i < 6; i++) file.writeInt(Integer.reverseBytes(littleEndian[i]));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(littleEndian[6]));
    }

    /** Opens a WAV file (8 kHz, 16 bit, mono) at path; fails when it can't be written. */
    public static synchronized int recorder_create(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        writeWavHeader(file, 0);
        recorders.put(nextId, new Object[]{file, System.currentTimeMillis()});
        return nextId++;
    }

    /** Closes the recorder's file, which then holds silence for the time it ran. */
    public static synchronized void recorder_destroy(int recorderId) throws IOException {
        Object[] recorder = recorders.remove(recorderId);
        if (recorder == null) return;
        try (RandomAccessFile file = (RandomAccessFile) recorder[0]) {
            int dataSize = (int) (System.currentTimeMillis() - (Long) recorder[1]) * 16;
            file.setLength(44 + dataSize);
            writeWavHeader(file, dataSize);
        }
    }

    /**
     * Reads the WAV header at path and runs onEnd once the file's duration has passed; fails on a
     * missing file or one that isn't WAV.
     */
    public static synchronized int player_create(String path, Runnable onEnd) throws IOException {
        long byteRate = 0, dataSize = -1;
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] tag = new byte[4];
            in.readFully(tag);
            in.readInt();
            byte[] wave = new byte[4];
            in.readFully(wave);
            if (!"RIFF".equals(new String(tag)) || !"WAVE".equals(new String(wave))) throw new IOException("not WAV: " + path);
            while (dataSize < 0) {
                in.readFully(tag);
                int size = Integer.reverseBytes(in.readInt());
                if ("fmt ".equals(new String(tag))) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    in.skipBytes(size - 12);
                } else if ("data".equals(new String(tag))) {
                    dataSize = size & 0xffffffffL;
                } else {
                    in.skipBytes(size);
                }
            }
        }
        if (byteRate == 0) throw new IOException("no format in " + path);
        final int playerId = nextId++;
        TimerTask end = new TimerTask() {
            @Override
            public void run() {
                synchronized (pjsua.class) {
                    if (players.remove(playerId) == null) return;
                }
                onEnd.run();
            }
        };
        players.put(playerId, end);
        timer.schedule(end, dataSize * 1000 / byteRate);
        return playerId;
    }

    public static synchronized void player_destroy(int playerId) {
        TimerTask player = players.remove(playerId);
        if (player != null) player.cancel();
    }

    // ************************* Video *************************

    /** The call's capture window (the camera's, shared) or its own render window; -1 without video. */
    public static synchronized int call_get_vid_win(int callId, boolean remote) {
        CallMedia media = calls.get(callId);
        if (media == null || media.renderWindow < 0) return -1;
        return remote ? media.renderWindow : CAPTURE_WINDOW;
    }

    /** Reads the cameras again: which sides there are. */
    public static synchronized void vid_dev_refresh() {
        hasFrontCamera = false;
        hasBackCamera = false;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) hasFrontCamera = true;
            else hasBackCamera = true;
        }
    }

    /** Turns the capture window to the front or back camera; false when there is no such camera. */
    public static synchronized boolean vid_dev_set_front(int wndId, boolean front) {
        if (wndId != CAPTURE_WINDOW || !(front ? hasFrontCamera : hasBackCamera)) return false;
        frontCamera = front;
        return true;
    }

    public static synchronized void vid_preview_start(int wndId, boolean start, Surface surface) {
        if (wndId != CAPTURE_WINDOW) return;
        previewing = start;
        surfaces.put(wndId, surface);
    }

    public static synchronized void vid_win_set_surface(int wndId, Surface surface) {
        surfaces.put(wndId, surface);
    }

    public static synchronized void vid_capturer_rotate(int degrees) {
        capturerRotation = degrees;
    }

    public static synchronized void call_vid_rotate(int callId, boolean remote, int degrees) {
        CallMedia media = calls.get(callId);
        if (media == null) return;
        if (remote) media.remoteRotation = degrees;
        else media.localRotation = degrees;
    }

    /**
     * The size of the call's decoded (incoming) or sent frame; it turns with the rotations. Empty
     * without video.
     */
    public static synchronized Rect call_get_vid_frame_size(int callId, boolean incoming) {
        CallMedia media = calls.get(callId);
        if (media == null || media.renderWindow < 0) return new Rect();
        int rotation = incoming ? media.remoteRotation : capturerRotation + media.localRotation;
        return rotation % 180 == 0 ? new Rect(0, 0, FRAME_WIDTH, FRAME_HEIGHT) : new Rect(0, 0, FRAME_HEIGHT, FRAME_WIDTH);
    }

    /** The frame there is now: a sent one only while the camera previews and the call sends video. */
    public static synchronized Rect call_get_vid_frame(int callId, boolean incoming) {
        CallMedia media = calls.get(callId);
        if (!incoming && !(previewing && media != null && media.sendingVideo && !media.videoMuted)) return new Rect();
        return call_get_vid_frame_size(callId, incoming);
    }

    // ************************* ZRTP *************************

    /** The short authentication string both ends derive from the two SDP origins. */
    public static synchronized String zrtp_get_sas(int callId) {
        CallMedia media = calls.get(callId);
        if (media == null) return "";
        String[] origins = {origin(media.localSdp), origin(media.remoteSdp)};
        java.util.Arrays.sort(origins);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((origins[0] + "|" + origins[1]).getBytes("UTF-8"));
            String alphabet = "ybndrfg8ejkmcpqxot1uwisza345h769";
            int bits = (hash[0] & 0xff) << 12 | (hash[1] & 0xff) << 4 | (hash[2] & 0xff) >> 4;
            StringBuilder sas = new StringBuilder();
            for (int i = 3; i >= 0; i--) sas.append(alphabet.charAt(bits >> (5 * i) & 31));
            return sas.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The o= line without its version, which changes with each offer. */
    private static String origin(String sdp) {
        Matcher m = Pattern.compile("o=(\\S+ \\S+) \\S+ (.*)").matcher(sdp == null ? "" : sdp);
        return m.find() ? m.group(1) + " " + m.group(2).trim() : "";
    }

    public static synchronized void zrtp_set_verified(int callId, boolean verified) {
        CallMedia media = calls.get(callId);
        if (media != null) media.sasVerified = verified;
    }

    public static synchronized boolean zrtp_is_verified(int callId) {
        CallMedia media = calls.get(callId);
        return media != null && media.sasVerified;
    }
}
