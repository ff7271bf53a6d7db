/*
 * Exercises BackgroundRecorderPlugin and RecorderService under Robolectric with a local ApiServer.
 * Tests start a session as the page would, write segment files in place of the microphone, and
 * advance the main looper by the segment length to rotate. They then check events, the
 * session.json manifest, uploads and the stop handshake. Events from the three listeners collect
 * in events as "name data" strings. start(false) records without upload options; start(true) adds
 * the server's base, tokens and refresh URL.
 */
package dev.peldenex.snore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * A fixed session id lets upload paths and manifest values be asserted exactly.
     */
    private static final String SESSION = "night-1700000000000";

    private final ApiServer server = new ApiServer();
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private BackgroundRecorderPlugin plugin;
    private ServiceController<RecorderService> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = activity.getPlugin(BackgroundRecorderPlugin.class);
        for (String name : new String[] {"segmentReady", "error", "batteryLow"}) {
            plugin.addListener(name, data -> events.add(name + " " + data));
        }
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the service only if a test left it recording.
        if (RecorderService.isRecording) controller.destroy();
        server.stop();
    }

    /** The web page calls start; the system runs the service from the plugin's intent. */
    private RecorderService start(boolean upload) {
        // Two-second segments, so idling the looper two seconds closes one segment.
        JSObject options = new JSObject().put("sessionId", SESSION).put("segmentSeconds", 2).put("detector", "yamnet");
        if (upload) {
            options.put("uploadBase", server.url("")).put("uploadToken", server.accessToken())
                    .put("uploadRefresh", server.refreshToken()).put("uploadRefreshUrl", server.url("/api/auth/refresh"));
        }
        PluginCall call = new PluginCall(options);
        plugin.start(call);
        assertNotNull(call.getResult());
        // Plays the system: builds and starts the service from the intent the plugin asked to
        // start.
        controller = Robolectric.buildService(RecorderService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return controller.get();
    }

    /** Writes audio to the current segment as the microphone would, then lets it rotate. */
    private void recordAndRotate(RecorderService service, int bytes) throws Exception {
        // segmentIndex names the segment currently open, so the write lands in the file the next
        // rotation closes.
        Files.write(new File(service.sessionDir, "seg-" + service.segmentIndex + ".m4a").toPath(), new byte[bytes]);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private JSONObject manifest(RecorderService service) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(service.sessionDir, "session.json").toPath())));
    }

    private boolean recording() throws Exception {
        PluginCall call = new PluginCall(new JSObject());
        plugin.isRecording(call);
        return call.getResult().getBoolean("recording");
    }

    private void stop() throws Exception {
        PluginCall call = new PluginCall(new JSObject());
        plugin.stop(call);
        assertNotNull(shadowOf(app).getNextStoppedService());
        controller.destroy();
        // stop resolves only after the drain latch opens, so this waits up to ten seconds for the
        // last upload.
        assertTrue(call.await(10000));
    }

    @Test
    public void mainActivityOpensWithBothPlugins() {
        assertNotNull(activity.getPlugin(PushBridgePlugin.class));
        // load put this very plugin instance into RecorderService.pluginRef.
        assertSame(plugin, RecorderService.pluginRef.plugin);
    }

    @Test
    public void startRecordsRotatingSegmentsAndAnnouncesThem() throws Exception {
        RecorderService service = start(false);
        // Recording runs in the foreground on the recording channel and holds a wake lock.
        assertEquals("recording", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        recordAndRotate(service, 100);

        // Without upload options the closed segment is announced to the page as segmentReady
        // naming seg-0.m4a, and the manifest lists it with its 100 bytes.
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("segmentReady") && events.get(0).contains("seg-0.m4a"));
        JSONObject manifest = manifest(service);
        assertEquals(SESSION, manifest.getString("sessionId"));
        assertEquals("android", manifest.getString("platform"));
        assertEquals(2, manifest.getInt("segmentSeconds"));
        assertEquals("recording", manifest.getString("state"));
        assertEquals(100, manifest.getJSONArray("segments").getJSONObject(0).getLong("bytes"));
    }

    @Test
    public void closedSegmentIsUploadedWithQueryAndToken() throws Exception {
        recordAndRotate(start(true), 300);

        Wait.until(() -> server.segments.size() == 1);
        HttpUrl url = server.segments.get(0).getRequestUrl();
        assertEquals("/api/snore/sessions/" + SESSION + "/segment", url.encodedPath());
        assertEquals("0", url.queryParameter("index"));
        assertEquals("yamnet", url.queryParameter("detector"));
        assertEquals("2023-11-14T22:13:20Z", url.queryParameter("recorded_at"));
        assertEquals(300, server.segments.get(0).getBodySize());
        // With upload options the segment goes to the server with index, detector and recorded_at
        // in the query and its 300 bytes as the body, and no event reaches the page.
        assertTrue(events.isEmpty());
    }

    @Test
    public void stopResolvesAfterTheLastSegmentIsUploaded() throws Exception {
        RecorderService service = start(true);
        // Segment 0 is never rotated; stopping closes it, and the stop call resolves only after it
        // is uploaded.
        Files.write(new File(service.sessionDir, "seg-0.m4a").toPath(), new byte[50]);

        stop();

        assertEquals(1, server.segments.size());
        // Afterwards the manifest says stopped and the wake lock is released.
        assertEquals("stopped", manifest(service).getString("state"));
        assertFalse(service.wakeLock.isHeld());
    }

    @Test
    public void isRecordingFollowsTheService() throws Exception {
        assertFalse(recording());
        start(false);
        assertTrue(recording());
        stop();
        assertFalse(recording());
    }

    @Test
    public void unwritableSessionFolderRaisesErrorAndStops() throws Exception {
        File sessions = new File(app.getFilesDir(), "rec-sessions");
        sessions.mkdirs();
        // A plain file takes the session folder's name, so the folder cannot be created and start
        // fails.
        Files.write(new File(sessions, SESSION).toPath(), new byte[1]);

        RecorderService service = start(false);

        assertTrue(events.get(0), events.get(0).startsWith("error") && events.get(0).contains("start failed"));
        // The failure comes back as an error event, the service stops itself, and isRecording
        // turns false.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(RecorderService.isRecording);
    }

    @Test
    public void reportedFailureLeavesErrorStateAfterTheServiceEnds() throws Exception {
        RecorderService service = start(false);
        service.reportError("rotate failed: microphone lost");
        // A reported error leaves state error in the manifest, instead of stopped, even after the
        // service ends.
        controller.destroy();

        assertEquals("error", manifest(service).getString("state"));
    }

    @Test
    public void batteryLowIsToldOnlyWhenItChanges() {
        start(false);
        // Level 10 unplugged turns low on and is reported; 12 unplugged keeps low and sends
        // nothing; 10 on AC turns low off.
        for (int[] battery : new int[][] {{10, 0}, {12, 0}, {10, BatteryManager.BATTERY_PLUGGED_AC}}) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, battery[0])
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, battery[1]));
            // Broadcast delivery runs on the main looper.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of("batteryLow {\"low\":true,\"level\":10}", "batteryLow {\"low\":false,\"level\":10}"), events);
    }

    @Test
    public void unauthorizedUploadRefreshesTokensAndRetries() throws Exception {
        RecorderService service = start(true);
        // The expired token makes the upload fail as unauthorized; the service refreshes, retries
        // and keeps the new access token.
        server.expireAccessToken();
        recordAndRotate(service, 80);

        Wait.until(() -> server.segments.size() == 1);
        assertEquals(server.accessToken(), service.uploadToken);
    }

    @Test
    public void failedUploadStaysQueuedAndGoesFirstAtTheNextDrain() throws Exception {
        RecorderService service = start(true);
        server.unavailable = true;
        recordAndRotate(service, 10);
        // The failed upload keeps segment 0 in the pending queue.
        Wait.until(() -> service.pendingSegments.size() == 1);

        server.unavailable = false;
        // The next rotation queues segment 1 behind it and drains from the front, so 0 is uploaded
        // before 1.
        recordAndRotate(service, 20);

        Wait.until(() -> server.segments.size() == 2);
        assertEquals("0", server.segments.get(0).getRequestUrl().queryParameter("index"));
        assertEquals("1", server.segments.get(1).getRequestUrl().queryParameter("index"));
    }

    @Test
    public void startWithoutSessionIdIsRejected() {
        PluginCall call = new PluginCall(new JSObject());
        plugin.start(call);
        assertNotNull(call.getErrorMessage());
        // Without sessionId the call is rejected and no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
