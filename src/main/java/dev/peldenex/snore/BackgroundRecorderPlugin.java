/*
 * Exposes recording control to the web page. start checks the session id and starts
 * RecorderService in the foreground, passing the call's options as intent extras. stop asks the
 * service to stop and resolves only once the upload drain latch opens. isRecording reports the
 * service's static flag. load publishes this instance through RecorderService.pluginRef, which the
 * service side reads to send events to the page.
 */
package dev.peldenex.snore;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.CountDownLatch;

/**
 * 웹 페이지가 녹음을 시작·중지하는 플러그인. RecorderService는 pluginRef로 이벤트를 보낸다.
 */
@CapacitorPlugin(name = "BackgroundRecorder")
public class BackgroundRecorderPlugin extends Plugin {

    public static class PluginRef {
        public final BackgroundRecorderPlugin plugin;

        public PluginRef(BackgroundRecorderPlugin plugin) {
            this.plugin = plugin;
        }
    }

    @Override
    public void load() {
        RecorderService.pluginRef = new PluginRef(this);
    }

    @PluginMethod
    public void start(PluginCall call) {
        String sessionId = call.getString("sessionId");
        if (sessionId == null) {
            call.reject("sessionId is required");
            return;
        }
        Intent intent = new Intent(getContext(), RecorderService.class);
        intent.putExtra("sessionId", sessionId);
        // Defaults to 300 seconds when the page omits it; the cast unboxes the Integer returned by
        // getInt.
        intent.putExtra("segmentSeconds", (int) call.getInt("segmentSeconds", 300));
        ForegroundHelper.startService(getContext(), intent, call,
                "uploadBase", "uploadToken", "uploadRefresh", "uploadRefreshUrl", "detector");
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The latch is read before stopService so the waiting thread keeps the latch that was
        // current when stop was asked.
        CountDownLatch latch = RecorderService.uploadDrainLatch;
        getContext().stopService(new Intent(getContext(), RecorderService.class));
        // 이 세션의 마지막 업로드가 끝날 때까지 별도 스레드에서 기다린 뒤 resolve.
        new Thread(() -> {
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
            call.resolve();
        }, "snore-stop").start();
    }

    @PluginMethod
    public void isRecording(PluginCall call) {
        call.resolve(new JSObject().put("recording", RecorderService.isRecording));
    }
}
