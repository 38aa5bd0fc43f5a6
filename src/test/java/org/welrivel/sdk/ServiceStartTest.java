/*
 * Covers starting the SDK's service: plain, sticky and foreground initialize, restart, stop,
 * destroy, a port conflict and the executor thread. Each test hosts the service through start(),
 * then checks the phone's activity, the service shadow's state or the local UDP port 5160.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.welrivel.utils.PreferencesWrapper;

public class ServiceStartTest extends SdkTestBase {

    @Test
    public void initializeStartsTheStackOnTheSettings() throws Exception {
        assertEquals("init SUCCESS Initialization success", start(phone::initialize));
        assertTrue(phone.isActive());
        // Calling onStartCommand again on the live service exposes its return mode, which is not
        // sticky after plain initialize.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(service.getIntent(), 0, 2));
        // the port is taken by the stack now
        try (DatagramSocket socket = new DatagramSocket(SDK_PORT, InetAddress.getByName("127.0.0.1"))) {
            throw new AssertionError("port free");
        } catch (java.net.BindException expected) {
        }
    }

    @Test
    public void aTakenPortGivesFail() throws Exception {
        // The socket holds the port for the whole start, so initialize reports FAIL and names the
        // address.
        try (DatagramSocket socket = new DatagramSocket(SDK_PORT, InetAddress.getByName("127.0.0.1"))) {
            String event = start(phone::initialize);
            assertTrue(event, event.startsWith("init FAIL") && event.contains("127.0.0.1:" + SDK_PORT));
        }
        // Checked after the socket is closed: the phone stays inactive even once the port is free.
        assertFalse(phone.isActive());
    }

    @Test
    public void stickyInitializeKeepsTheServiceSticky() {
        start(() -> phone.initialize(true));
        assertEquals(Service.START_STICKY, service.get().onStartCommand(service.getIntent(), 0, 2));
        // With has_been_quit set, a start with a null intent, as Android delivers to a restarted
        // sticky service, makes the service stop itself.
        new PreferencesWrapper(app).setPreferenceBooleanValue("has_been_quit", true);
        service.get().onStartCommand(null, 0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void initializeForegroundShowsTheNotification() {
        Notification given = new Notification();
        start(() -> phone.initializeForeground(given));
        // assertSame shows that the given Notification object itself is shown, not a copy.
        assertSame(given, shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(phone.isActive());
    }

    @Test
    public void initializeForegroundBuildsANotificationWhenNoneIsGiven() {
        start(() -> phone.initializeForeground(null));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void restartSipStopsAndStartsTheStack() {
        start(phone::initialize);
        phone.restartSip();
        // Restarting produces a second init event, which is consumed here.
        assertTrue(awaitEvent("init ").startsWith("init SUCCESS"));
        assertTrue(phone.isActive());
    }

    @Test
    public void stopForegroundRemovesTheNotificationAndStops() throws Exception {
        start(() -> phone.initializeForeground(null));
        phone.stopForeground();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(phone.isActive());
    }

    @Test
    public void destroyStopsTheStackAndUnbinds() throws Exception {
        start(phone::initialize);
        phone.destroy();
        assertFalse(phone.isActive());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Exactly one service connection has been unbound after destroy.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void executorRunsTasksOnItsThread() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        String[] thread = new String[1];
        // The task runs off the test thread, so the latch waits up to 5 s before its thread name
        // is checked.
        phone.getExecutor().execute(() -> {
            thread[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("SipService.Executor", thread[0]);
    }
}
