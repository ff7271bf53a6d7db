/*
 * Lets the web page start and stop PushFallbackService, and forwards the pushUrl extra of the
 * activity's intents as pushOpened events. load covers the intent that launched the activity, and
 * handleOnNewIntent covers intents delivered to it later. ensureChannels creates the
 * high-importance analysis_ready channel that result notifications use.
 */
package dev.peldenex.snore;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 웹 페이지가 푸시 대체 연결(PushFallbackService)을 켜고 끄는 플러그인.
 * 결과 알림을 눌러 앱이 열리면 pushOpened 이벤트로 url을 넘긴다.
 */
@CapacitorPlugin(name = "PushBridge")
public class PushBridgePlugin extends Plugin {

    public static void ensureChannels(Context context) {
        // Notification channels exist only from API 26; below that, notifications need none.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel("analysis_ready",
                context.getString(R.string.analysis_channel), NotificationManager.IMPORTANCE_HIGH);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public void load() {
        notifyPushOpened(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        notifyPushOpened(intent);
    }

    // 웹 페이지는 플러그인이 load된 뒤에야 듣기 시작하므로, 들을 때까지 이벤트를 남겨 둔다.
    private void notifyPushOpened(Intent intent) {
        // A null intent, or one without pushUrl, sends nothing.
        String url = intent == null ? null : intent.getStringExtra("pushUrl");
        if (url != null) {
            notifyListeners("pushOpened", new JSObject().put("url", url), true);
        }
    }

    @PluginMethod
    public void startFallback(PluginCall call) {
        // Credentials travel as intent extras. The call resolves as soon as the start is
        // requested, before the service connects.
        ForegroundHelper.startService(getContext(), new Intent(getContext(), PushFallbackService.class), call,
                "wsUrl", "refreshUrl", "accessToken", "refreshToken");
        call.resolve();
    }

    @PluginMethod
    public void stopFallback(PluginCall call) {
        getContext().stopService(new Intent(getContext(), PushFallbackService.class));
        call.resolve();
    }
}
