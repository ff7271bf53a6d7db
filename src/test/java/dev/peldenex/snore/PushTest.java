/*
 * Exercises PushBridgePlugin and PushFallbackService against a local ApiServer under Robolectric.
 * Each test starts the fallback as the page would, has the server push messages, drop sockets or
 * expire tokens, and checks the service's notifications, stored credentials, reconnect delay and
 * sockets. setUp builds MainActivity so the plugin is loaded. startFallback plays the system by
 * building the service from the plugin's intent, and tearDown destroys the service only if it is
 * still running.
 */
package dev.peldenex.snore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final ApiServer server = new ApiServer();
    private Application app;
    private ActivityController<MainActivity> activity;
    private PushBridgePlugin plugin;
    private ServiceController<PushFallbackService> controller;
    private PushFallbackService service;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        plugin = activity.get().getPlugin(PushBridgePlugin.class);
    }

    @After
    public void tearDown() throws Exception {
        // A test may already have destroyed or stopped the service; the stopped flag avoids
        // destroying it twice.
        if (service != null && !service.stopped) controller.destroy();
        server.stop();
    }

    /** The web page calls startFallback; the system runs the service from the plugin's intent. */
    private void startFallback() {
        PluginCall call = new PluginCall(new JSObject().put("wsUrl", server.wsUrl())
                .put("refreshUrl", server.url("/api/auth/refresh"))
                .put("accessToken", server.accessToken()).put("refreshToken", server.refreshToken()));
        plugin.startFallback(call);
        // A non-null result means the plugin resolved the call.
        assertNotNull(call.getResult());
        controller = Robolectric.buildService(PushFallbackService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        service = controller.get();
        // Every test that uses this helper begins with exactly one socket open.
        Wait.until(() -> server.openSockets() == 1);
    }

    /**
     * Only analysis_ready notifications count; the ongoing foreground notification sits on the
     * push_fallback channel.
     */
    private List<Notification> results() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> "analysis_ready".equals(n.getChannelId())).collect(Collectors.toList());
    }

    /**
     * Builds a result message. For example, result("s1", "first") carries result_id s1 and url
     * /results/s1, the url a tap later opens.
     */
    private static String result(String resultId, String body) {
        return "{\"result_id\":\"" + resultId + "\",\"title\":\"분석 완료\",\"body\":\"" + body
                + "\",\"url\":\"/results/" + resultId + "\"}";
    }

    private SharedPreferences prefs() {
        // The preferences file in which the service keeps its credentials across restarts.
        return app.getSharedPreferences("push_fallback", Context.MODE_PRIVATE);
    }

    @Test
    public void startFallbackConnectsWithStoredCredentials() {
        startFallback();

        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("push_fallback", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The refresh token was persisted at start, and the server saw one socket opened with the
        // initial access token.
        assertEquals(server.refreshToken(), prefs().getString("refreshToken", null));
        assertEquals(List.of(server.accessToken()), server.socketTokens);
    }

    @Test
    public void messagesShowResultNotificationsThatRepeatsReplace() {
        startFallback();

        server.push(result("s1", "first"));
        Wait.until(() -> results().size() == 1);
        // A ping and a non-JSON message must add no notification, and the repeated result_id s1
        // replaces the first notification instead of adding a second.
        server.push("{\"type\":\"ping\"}");
        server.push("not json");
        server.push(result("s1", "second"));
        // Waits on the text because the replacement keeps the count at one.
        Wait.until(() -> "second".equals(results().get(0).extras.getString(Notification.EXTRA_TEXT)));

        assertEquals(1, results().size());
        assertEquals("분석 완료", results().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tappingEachResultOpensItsOwnUrl() {
        startFallback();
        server.push(result("s1", "one"));
        server.push(result("s2", "two"));
        Wait.until(() -> results().size() == 2);

        List<String> opened = new ArrayList<>();
        for (Notification notification : results()) {
            // Each notification's content intent is launched as a fresh MainActivity. Its plugin's
            // load finds pushUrl, and the retained event reaches the listener added after setup.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            PushBridgePlugin opener = Robolectric.buildActivity(MainActivity.class, tap).setup().get()
                    .getPlugin(PushBridgePlugin.class);
            opener.addListener("pushOpened", data -> opened.add(data.optString("url")));
        }
        // Sorted so the assertion does not depend on the order of the notifications.
        opened.sort(null);
        assertEquals(List.of("/results/s1", "/results/s2"), opened);
    }

    @Test
    public void newIntentWithPushUrlReachesTheWebPage() {
        List<String> opened = new ArrayList<>();
        plugin.addListener("pushOpened", data -> opened.add(data.optString("url")));

        // newIntent goes through handleOnNewIntent while the listener is already registered.
        activity.newIntent(new Intent(app, MainActivity.class).putExtra("pushUrl", "/results/s9"));

        assertEquals(List.of("/results/s9"), opened);
    }

    @Test
    public void dropReconnectsWithDoublingBackoffResetOnOpen() {
        startFallback();

        server.closeSockets(1001, "going away");
        // A drop schedules a reconnect after the current 2 s delay and doubles the delay to 4.
        Wait.until(() -> service.reconnectDelaySec == 4);
        // At 1.9 s no second socket exists. The next 0.1 s reaches the 2 s mark, and the new open
        // resets the delay to 2.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(1, server.socketTokens.size());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Wait.until(() -> server.openSockets() == 1 && service.reconnectDelaySec == 2);
        assertEquals(2, server.socketTokens.size());
    }

    @Test
    public void regainedNetworkConnectsAtOnce() {
        startFallback();
        server.closeSockets(1001, "going away");
        Wait.until(() -> service.reconnectDelaySec == 4);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls the registered network callbacks as the system would when a network comes back;
        // the reconnect happens without waiting out the 2 s backoff.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }

        Wait.until(() -> server.openSockets() == 1);
        assertEquals(2, server.socketTokens.size());
        assertEquals(2, service.reconnectDelaySec);
    }

    @Test
    public void expiredTokenIsRefreshedStoredAndUsed() {
        startFallback();

        // The server rejects the current token, so the service refreshes, reconnects with access-2
        // and stores both new tokens.
        server.expireAccessToken();

        Wait.until(() -> server.socketTokens.size() == 2 && server.openSockets() == 1);
        assertEquals("access-2", server.socketTokens.get(1));
        assertEquals("access-2", prefs().getString("accessToken", null));
        assertEquals("refresh-2", prefs().getString("refreshToken", null));
    }

    @Test
    public void failedRefreshWaitsOutTheBackoff() {
        startFallback();
        // An unknown refresh token makes the refresh fail, so the service falls back to the
        // doubling backoff instead of reconnecting at once.
        service.refreshToken = "refresh-unknown";

        server.expireAccessToken();
        Wait.until(() -> service.reconnectDelaySec == 4);

        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(1, server.socketTokens.size());
    }

    @Test
    public void systemRestartRestoresFromPrefs() {
        startFallback();
        controller.destroy();
        Wait.until(() -> server.openSockets() == 0);

        // A system restart creates the service anew and delivers a null intent. Credentials come
        // from preferences, so the second socket uses the same access token.
        controller = Robolectric.buildService(PushFallbackService.class).create();
        service = controller.get();
        // START_STICKY asks the system to restart the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));

        Wait.until(() -> server.openSockets() == 1);
        assertEquals(List.of(server.accessToken(), server.accessToken()), server.socketTokens);
    }

    @Test
    public void startWithoutRefreshTokenStopsAndIsNotSticky() {
        controller = Robolectric.buildService(PushFallbackService.class).create();
        service = controller.get();
        // Only wsUrl is given. Without a refresh token the service stops itself, asks not to be
        // restarted and opens no socket.
        Intent intent = new Intent(app, PushFallbackService.class).putExtra("wsUrl", server.wsUrl());

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.webSocket);
    }

    @Test
    public void stopFallbackEndsSocketAndNetworkCallback() {
        startFallback();

        PluginCall call = new PluginCall(new JSObject());
        plugin.stopFallback(call);
        assertNotNull(call.getResult());
        assertNotNull(shadowOf(app).getNextStoppedService());
        // destroy must close the socket and unregister the network callback.
        controller.destroy();

        Wait.until(() -> server.openSockets() == 0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
