/*
 * Drives the whole app against a local ApiServer. It starts the push fallback and a recording
 * session, writes fake segment audio, stops recording, and prints the events, manifest, stored
 * uploads and notifications. Robolectric does not run services by itself, so after each plugin
 * call the next started intent is fetched and the service is built and started from it. Each stop
 * request is consumed before the service is destroyed.
 */
package dev.peldenex.snore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import server.ApiServer;

/**
 * Runs the app under Robolectric, its host here: plays the web page (plugin calls and listeners)
 * and the system (runs each service the plugins start), then prints what came back. It asserts
 * nothing and is no test: `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        ApiServer server = new ApiServer();
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackgroundRecorderPlugin recorder = activity.getPlugin(BackgroundRecorderPlugin.class);
        PushBridgePlugin push = activity.getPlugin(PushBridgePlugin.class);
        for (String name : new String[] {"segmentReady", "error", "batteryLow"}) {
            recorder.addListener(name, data -> System.out.println("event " + name + " " + data));
        }

        push.startFallback(new PluginCall(new JSObject().put("wsUrl", server.wsUrl())
                .put("refreshUrl", server.url("/api/auth/refresh"))
                .put("accessToken", server.accessToken()).put("refreshToken", server.refreshToken())));
        ServiceController<PushFallbackService> pushService = Robolectric.buildService(PushFallbackService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Proceeds only after the fallback socket is open on the server.
        Wait.until(() -> server.openSockets() == 1);

        // Five-second segments match the five-second idles below, so each idle closes one segment.
        recorder.start(new PluginCall(new JSObject().put("sessionId", "night-" + System.currentTimeMillis())
                .put("segmentSeconds", 5).put("uploadBase", server.url("")).put("uploadToken", server.accessToken())
                .put("uploadRefresh", server.refreshToken()).put("uploadRefreshUrl", server.url("/api/auth/refresh"))));
        ServiceController<RecorderService> recording = Robolectric.buildService(RecorderService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        File sessionDir = recording.get().sessionDir;
        // Segments 0 and 1 are closed by rotation; segment 2 stays open until the stop.
        for (int i = 0; i < 3; i++) {
            Files.write(new File(sessionDir, "seg-" + i + ".m4a").toPath(), ("audio of segment " + i).getBytes());
            if (i < 2) ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        PluginCall stop = new PluginCall(new JSObject());
        recorder.stop(stop);
        // Consumes the stop request; destroy then runs the service's teardown as the system would.
        shadowOf(app).getNextStoppedService();
        recording.destroy();
        // await blocks up to ten seconds for the stop call, which resolves only after pending
        // uploads drain.
        System.out.println("stop resolved: " + stop.await(10000));
        System.out.println("session.json: " + new String(Files.readAllBytes(new File(sessionDir, "session.json").toPath())));
        server.segments.forEach(s -> System.out.println("server kept " + s.getPath() + " (" + s.getBodySize() + " bytes)"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The result notification comes from the fallback connection, so this waits until one is
        // posted on analysis_ready.
        Wait.until(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "analysis_ready".equals(n.getChannelId())));
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Stops the fallback the same way, then shuts the server.
        push.stopFallback(new PluginCall(new JSObject()));
        shadowOf(app).getNextStoppedService();
        pushService.destroy();
        server.stop();
    }
}
