/*
 * Robolectric tests of audio routing and levels, recording and playback, video sending, windows
 * and rotation, camera switching, negotiated media quality, ZRTP and processing settings. Setup
 * enables video, registers listeners that append event strings, starts the phone and adds an
 * account. Video checks read the raw local or remote frame, where an empty Rect means no frame.
 * Several checks count lines captured from the Android log.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.example.ExampleFlow;
import org.welrivel.utils.PreferencesWrapper;

public class MediaTest extends SdkTestBase {
    /**
     * Shares its store with the phone, so stored levels can be read back here.
     */
    private PreferencesWrapper settings;
    private long account;

    @Before
    public void startStack() {
        settings = new PreferencesWrapper(app);
        settings.setPreferenceBooleanValue("video_call_enabled", true);
        phone.setPlayFinishedListener(() -> events.add("played"));
        phone.setVideoEventListener((id, width, height) -> events.add("render " + id + " " + width + "x" + height));
        phone.setZrtpEventListener(new OnZRTPEventListener() {
            public void onZrtpSas(int id, String sas, boolean verified) {
                events.add("sas " + id + " " + sas + " " + verified);
            }

            public void onZrtpError(int id, int code, int subcode) {
            }

            public void onZrtpSecureState(int id, boolean secure) {
                events.add("secure " + id + " " + secure);
            }
        });
        start(phone::initialize);
        account = addAccount("", 0);
    }

    /**
     * Places a video or audio call to 100 and returns its id once the connected event for that id
     * has arrived.
     */
    private int call(boolean video) throws Exception {
        int callId = video ? phone.startVideoCall("100", account) : phone.startCall("100", account);
        awaitEvent("connected " + callId);
        return callId;
    }

    /**
     * Counts captured lines of the tag that contain the text, so a check can require exactly one
     * or two occurrences.
     */
    private static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    private Rect frame(int callId, boolean incoming) {
        // A buffer of 640 * 480 * 4 = 1,228,800 bytes fits a 640x480 frame at four bytes per
        // pixel.
        return phone.getRawVideoFrame(callId, incoming, 640 * 480 * 4, 0);
    }

    @Test
    public void routingIsTheAudioManagers() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        phone.setSpeakerphoneOn(true);
        phone.setMicrophoneMute(true);
        phone.setBluetoothOn(true);
        // Speaker and mute are read back from the shadowed AudioManager, while the Bluetooth state
        // is read from the phone.
        assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute() && phone.isBluetoothConnected());
        phone.setBluetoothOn(false);
        assertFalse(phone.isBluetoothConnected());
    }

    @Test
    public void levelsAreKeptPerRouteAndAppliedAtStart() throws Exception {
        phone.setSpeakerLevel(0.5f);
        phone.setMicrophoneLevel(0.25f);
        assertEquals(0.5f, phone.getSpeakerLevel(), 0);
        phone.setBluetoothOn(true);
        // With Bluetooth on, the level goes to the Bluetooth key and the 0.5 set earlier stays for
        // the other route; the default of 1f makes a missing key fail the check.
        phone.setSpeakerLevel(0.8f);
        assertEquals(0.8f, settings.getPreferenceFloatValue("snd_bt_speaker_level", 1f), 0);
        phone.setBluetoothOn(false);
        // After the restart, the levels set before Bluetooth was switched on are the ones
        // reported.
        phone.restartSip();
        awaitEvent("init SUCCESS");
        assertEquals(0.5f, phone.getSpeakerLevel(), 0);
        assertEquals(0.25f, phone.getMicrophoneLevel(), 0);
    }

    @Test
    public void recordingWritesAWavFileOfItsTime() throws Exception {
        int callId = call(false);
        File file = new File(app.getCacheDir(), "call.wav");
        phone.startRecording(callId, file.getPath());
        Thread.sleep(300);
        phone.stopRecording(callId);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // The RIFF size at byte 4 is the file length minus 8, and the data size at byte 40 is the
        // length minus the 44-byte header.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        // 300 ms of sleep at 16 bytes per millisecond gives a lower bound of 4800 bytes.
        assertTrue(wav.getInt(40) >= 300 * 16);
    }

    @Test
    public void playbackEndsAfterTheFilesDuration() throws Exception {
        File file = new File(app.getCacheDir(), "tone.wav");
        // Builds a 44-byte PCM header: 1 channel, 8000 Hz, 16000 bytes per second, block align 2,
        // 16 bits and 3200 data bytes. The RIFF size is therefore 36 + 3200, and the sound lasts
        // 3200 / 16000 = 0.2 s.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + 3200).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(3200);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[3200]);
        }
        int callId = call(false);
        // Neither the missing file nor the stopped remote playback may raise played. Exactly one
        // played event is expected, from the local playback with call -1. It must come after at
        // least the file's 200 ms, with none more within 500 ms.
        phone.playFile(callId, new File(app.getCacheDir(), "missing.wav").getPath(), AbtoPhone.PlayFileWay.BOTH);
        phone.playFile(callId, file.getPath(), AbtoPhone.PlayFileWay.REMOTE);
        phone.stopPlayback(callId);
        long started = System.currentTimeMillis();
        phone.playFile(-1, file.getPath(), AbtoPhone.PlayFileWay.LOCAL);
        awaitEvent("played");
        assertTrue(System.currentTimeMillis() - started >= 200);
        assertFalse(ExampleFlow.idleUntil(() -> events.contains("played"), 500));
    }

    @Test
    public void sendingIsKeptPerCall() throws Exception {
        // Set before the call, so that the call starts with the memory renderer.
        settings.setPreferenceBooleanValue("useMemoryVideoRenderer", true);
        int callId = call(true);
        assertEquals(640, frame(callId, false).width());
        phone.setSendingRtpVideo(callId, false);
        assertTrue(frame(callId, false).isEmpty());
        phone.setSendingRtpVideo(callId, true);
        phone.muteLocalVideo(callId, true);
        // Muting the local video empties the frame even after RTP video sending is turned back on.
        assertTrue(frame(callId, false).isEmpty());
        phone.setSendingRtpAudio(callId, false);
        // Audio sending is checked only through the single pjsua log line it writes.
        assertEquals(1, logged("pjsua", "call " + callId + " audio sending false"));
    }

    @Test
    public void videoWindowsFollowTheirViews() throws Exception {
        int callId = call(true);
        assertEquals("render 1 640x480", awaitEvent("render"));
        TextureView preview = new TextureView(app);
        phone.setVideoWindows(callId, preview, new TextureView(app));
        // A TextureView whose surface is not yet available gives no local frame. Calling
        // onSurfaceTextureAvailable by hand with a 640x480 texture makes the frame appear.
        assertTrue(frame(callId, false).isEmpty());
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        assertEquals(480, frame(callId, false).height());
        SurfaceView surface = new SurfaceView(app);
        phone.setVideoWindows(callId, surface, new SurfaceView(app));
        assertTrue(frame(callId, false).isEmpty());
        SurfaceHolder holder = surface.getHolder();
        // The shadow's fake holder keeps the registered callbacks, and each one is told the
        // surface exists, which brings the frame back.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(640, frame(callId, false).width());
    }

    @Test
    public void rotationsTurnTheRawFrame() throws Exception {
        int callId = call(true);
        phone.rotateCapturer(callId, AbtoPhone.Rotation.ROTATION_90);
        assertEquals(new Rect(0, 0, 480, 640), phone.getRawVideoFrameSize(callId, false));
        phone.rotateLocalVideo(callId, AbtoPhone.Rotation.ROTATION_270);
        // Capturer and local rotations add up, 90 + 270 = 360 degrees, so the frame is back to
        // 640x480.
        assertEquals(new Rect(0, 0, 640, 480), phone.getRawVideoFrameSize(callId, false));
        phone.rotateRemoteVideo(callId, AbtoPhone.Rotation.ROTATION_90);
        assertEquals(new Rect(0, 0, 480, 640), phone.getRawVideoFrameSize(callId, true));
    }

    @Test
    public void camerasAreReadAgainOnInitialize() throws Exception {
        int callId = call(true);
        phone.switchCameraToFront(callId, true);
        // With no front camera registered, the switch fails and logs once. After a front camera is
        // added and initialize runs again, the switch succeeds.
        assertEquals(1, logged("AbtoPhone", "switch error"));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        phone.initialize();
        phone.switchCameraToFront(callId, true);
        assertEquals(1, logged("AbtoPhone", "camera switched"));
    }

    @Test
    public void qualityIsWhatTheSdpNegotiated() throws Exception {
        int callId = call(true);
        AbtoPhoneMediaQuality audio = phone.readCallMediaQuality(callId, false);
        // Codec, clock rate, remote address and port are the ones negotiated with the peer's SDP
        // for each stream.
        assertEquals("PCMU 8000 127.0.0.1 6000", audio.codec + " " + audio.clockRate + " " + audio.remoteAddress
                + " " + audio.remotePort);
        AbtoPhoneMediaQuality video = phone.readCallMediaQuality(callId, true);
        assertEquals("H264 90000 6002", video.codec + " " + video.clockRate + " " + video.remotePort);
    }

    @Test
    public void zrtpSasIsShownAndItsValidityKept() throws Exception {
        int callId = call(false);
        String shown = awaitEvent("sas " + callId);
        // The SAS event carries the call id, a four-character SAS and its validity, which starts
        // as false.
        assertTrue(shown, shown.matches("sas \\d+ \\w{4} false"));
        assertEquals("secure " + callId + " true", awaitEvent("secure " + callId));
        phone.setCallSasValidity(callId, true);
        // Each validity change raises the SAS event again with the same SAS and the new flag.
        assertEquals(shown.replace("false", "true"), awaitEvent("sas " + callId));
        phone.setCallSasValidity(callId, false);
        assertEquals(shown, awaitEvent("sas " + callId));
    }

    @Test
    public void processingCallbacksAreAppliedAgainAfterInitialization() throws Exception {
        phone.setPlaybackProcessing(0x1234);
        assertEquals(1, logged("pjsua", "playback processing 0x1234"));
        phone.restartSip();
        awaitEvent("init SUCCESS");
        // A second identical log line after the restart shows that the stored value is applied
        // again on initialization.
        assertEquals(2, logged("pjsua", "playback processing 0x1234"));
    }
}
