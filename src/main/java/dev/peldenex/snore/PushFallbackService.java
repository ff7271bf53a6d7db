/*
 * Keeps one WebSocket to the server open from a foreground service and turns each non-ping JSON
 * message into a local system notification. onStartCommand takes the URLs and tokens from the
 * start intent, or from the "push_fallback" preferences when the intent has no wsUrl. It then
 * posts the ongoing notification, registers the network watcher if none is registered yet, and
 * calls connect. connect bumps connectionGeneration so that callbacks from a replaced socket are
 * ignored. Failures and closes schedule connect again on the main-thread handler with a doubling
 * delay. onDestroy sets stopped so that no further reconnect opens a socket.
 */
package dev.peldenex.snore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * 포그라운드 서비스로 서버와의 WebSocket을 상시 유지하고, 결과 메시지가 오면 로컬 시스템 알림을 띄운다.
 *
 * - 연결이 끊기면 2초부터 두 배씩(최대 300초) 늘려 가며 재연결.
 * - 4401(토큰 만료) 수신 시 refresh 1회 시도 후 재연결.
 */
public class PushFallbackService extends Service {

    public static final int defaultNotificationId = 0;

    public OkHttpClient httpClient;
    public Handler handler;
    public WebSocket webSocket;
    public String wsUrl;
    public String refreshUrl;
    public volatile String refreshToken;
    public volatile String accessToken;
    /**
     * Seconds to wait before the next reconnect. It is reset to 2 on each successful open and
     * doubled up to 300 after each failure or close, so the waits run 2, 4, 8, 16, 32, 64, 128,
     * 256, 300, 300.
     */
    public int reconnectDelaySec = 2;
    /**
     * Incremented by every connect call. Each listener captures the value current at its creation
     * and ignores failure and close events once a newer socket exists, so a replaced socket cannot
     * schedule an extra reconnect.
     */
    public int connectionGeneration = 0;
    /**
     * Set only in onDestroy. Once it is true, connect and scheduleReconnect return without doing
     * anything.
     */
    public boolean stopped = false;
    public NetworkWatcher networkCallback;
    /**
     * Next id for notifications whose payload has no result_id. Each such notification takes the
     * current value and increments it.
     */
    public int nextNotificationId = 1;

    @Override
    public void onCreate() {
        // Every posted or delayed connect runs through this main-looper handler, so reconnects
        // never run on OkHttp's callback threads.
        handler = new Handler(Looper.getMainLooper());
        // 4분 간격 ping으로 연결 유지.
        httpClient = new OkHttpClient.Builder()
                .pingInterval(4L, TimeUnit.MINUTES)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The settings are persisted so that a start without them, such as a system restart with a
        // null intent, can resume. apply writes them asynchronously.
        SharedPreferences prefs = getSharedPreferences("push_fallback", MODE_PRIVATE);
        // An intent carrying wsUrl counts as a fresh start. All four values are taken from it,
        // even null ones, and stored with active set to true.
        if (intent != null && intent.getStringExtra("wsUrl") != null) {
            wsUrl = intent.getStringExtra("wsUrl");
            refreshUrl = intent.getStringExtra("refreshUrl");
            accessToken = intent.getStringExtra("accessToken");
            refreshToken = intent.getStringExtra("refreshToken");
            prefs.edit()
                    .putString("wsUrl", wsUrl)
                    .putString("refreshUrl", refreshUrl)
                    .putString("accessToken", accessToken)
                    .putString("refreshToken", refreshToken)
                    .putBoolean("active", true)
                    .apply();
        } else {
            // 시스템이 자동 재시작한 경우(intent null) prefs에서 복원.
            wsUrl = prefs.getString("wsUrl", null);
            refreshUrl = prefs.getString("refreshUrl", null);
            accessToken = prefs.getString("accessToken", null);
            refreshToken = prefs.getString("refreshToken", null);
        }
        // Without a socket URL or a refresh token the service can neither connect nor recover from
        // an expired token, so it stops and asks not to be restarted.
        if (wsUrl == null || refreshToken == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // API 34 and later get the remote-messaging foreground type. Older releases pass 0.
        int fgsType = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING : 0;

        // 연결 유지용 포그라운드 알림(ongoing). 결과 알림은 별도로 뜬다.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. Low importance keeps the ongoing connection
        // notification quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            com.capacitorjs.plugins.pushnotifications.m_2.c();
            nm.createNotificationChannel(new NotificationChannel("push_fallback",
                    getString(R.string.push_conn_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the ongoing notification opens MainActivity. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated starts.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "push_fallback");
        builder.setSmallIcon(getApplicationInfo().icon);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.push_conn_body));
        builder.setOngoing(true);
        builder.setContentIntent(contentIntent);
        // The fixed id 40532 means each repeated start updates the same ongoing notification
        // rather than adding another.
        ServiceCompat.startForeground(this, 40532, builder.build(), fgsType);

        // 기본 네트워크 변화 감시 콜백 등록.
        if (networkCallback == null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            networkCallback = new NetworkWatcher(this);
            // If registration throws, the field is cleared so that a later start tries again and
            // onDestroy does not unregister a callback that was never registered.
            try {
                cm.registerDefaultNetworkCallback(networkCallback);
            } catch (Exception e) {
                networkCallback = null;
            }
        }

        // Drops any pending reconnect before connecting now, so a repeated start command cannot
        // leave an old timer that would open a second socket later.
        handler.removeCallbacksAndMessages(null);
        connect();
        return START_STICKY; // 시스템이 서비스를 되살리면 prefs로 복원해 재연결
    }

    public void connect() {
        if (stopped || wsUrl == null) return;
        final int generation = ++connectionGeneration;
        // Cancelling the previous socket makes its listener fire with an older generation, which
        // the checks below ignore.
        if (webSocket != null) {
            webSocket.cancel();
        }
        // Adds the access token as a query parameter, with & when the URL already has a query. For
        // example, a base ending in /ws becomes /ws?token=T, while /ws?a=1 becomes
        // /ws?a=1&token=T.
        String url = wsUrl + (wsUrl.contains("?") ? "&" : "?") + "token=" + accessToken;
        Request request = new Request.Builder().url(url).build();
        webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // A successful handshake resets the backoff, so the next outage starts again at 2
                // seconds.
                reconnectDelaySec = 2;
                Log.i("PushFallback", "push socket open");
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    JSONObject payload = new JSONObject(text);
                    // Messages of type ping only keep the link alive and produce no notification.
                    // Any other JSON object is shown.
                    if ("ping".equals(payload.optString("type"))) return;
                    showPushNotification(PushFallbackService.this, payload);
                } catch (Exception e) {
                    // Text that is not a JSON object is logged and dropped. The socket stays open.
                    Log.w("PushFallback", "bad payload: " + e);
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (generation != connectionGeneration) return;
                // The current delay is used for this attempt and the stored one is doubled with a
                // cap of 300: a delay of 256 schedules in 256 s and leaves 300.
                int delay = reconnectDelaySec;
                reconnectDelaySec = Math.min(delay * 2, 300);
                scheduleReconnect(PushFallbackService.this, delay);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // OkHttp answers no close frame by itself: closing back lets onClosed run.
                ws.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                if (generation != connectionGeneration) return;
                // The refresh is a blocking network call, so it runs on a new thread. The token
                // fields it writes are volatile, and the connect itself is posted back to the main
                // handler.
                if (code == 4401) {
                    // 토큰 만료 → 별도 스레드에서 refresh 1회 후 재연결.
                    new Thread(() -> {
                        String[] pair = TokenRefresher.refresh(
                                PushFallbackService.this, refreshUrl, refreshToken);
                        // A null result means the refresh failed. The usual backoff then applies,
                        // and the next connect reuses the old tokens.
                        if (pair != null) {
                            accessToken = pair[0];
                            refreshToken = pair[1];
                            // Storing the new pair lets a later restart from preferences use the
                            // new refresh token rather than the previous one.
                            SharedPreferences p = getSharedPreferences("push_fallback", MODE_PRIVATE);
                            p.edit().putString("accessToken", accessToken)
                                    .putString("refreshToken", refreshToken).apply();
                            handler.post(PushFallbackService.this::connect);
                        } else {
                            int delay = reconnectDelaySec;
                            reconnectDelaySec = Math.min(delay * 2, 300);
                            scheduleReconnect(PushFallbackService.this, delay);
                        }
                    }).start();
                    return;
                }
                // Any other close code, including a normal closure, is treated as a drop and
                // retried with backoff.
                int delay = reconnectDelaySec;
                reconnectDelaySec = Math.min(delay * 2, 300);
                scheduleReconnect(PushFallbackService.this, delay);
            }
        });
    }

    /**
     * Posts connect on the main handler after delaySec seconds; 8 becomes 8000 ms. It is called
     * from OkHttp callback threads and from the refresh thread, and it does nothing once the
     * service is stopped.
     */
    public static void scheduleReconnect(PushFallbackService service, int delaySec) {
        if (service.stopped) return;
        service.handler.postDelayed(service::connect, delaySec * 1000L);
    }

    /**
     * 페이로드로 로컬 알림 발행. result_id가 있으면 그 해시를 알림 id로 써서 같은 결과의 알림은 덮어쓴다.
     */
    public static void showPushNotification(PushFallbackService service, JSONObject data) {
        // kind selects the notification channel and defaults to analysis_ready. url defaults to
        // /results and reaches MainActivity as the pushUrl extra.
        String kind = data.optString("kind", "analysis_ready");
        String url = data.optString("url", "/results");
        PushBridgePlugin.ensureChannels(service);
        Intent intent = new Intent(service, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("pushUrl", url);
        // SINGLE_TOP hands the intent to a MainActivity already on top instead of stacking a new
        // one. NEW_TASK is required because the activity is started from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int id;
        // An absent key yields null here, which selects the counter path below.
        String resultId = data.optString("result_id", null);
        if (resultId != null) {
            // Equal result_id strings give equal hash codes, so a later message for the same
            // result replaces the earlier notification.
            id = resultId.hashCode();
        } else {
            id = service.nextNotificationId;
            service.nextNotificationId = id + 1;
        }
        // The request code is the notification id, so each notification keeps its own url.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, kind);
        builder.setSmallIcon(service.getApplicationInfo().icon);
        builder.setContentTitle(data.optString("title", service.getString(R.string.app_name)));
        builder.setContentText(data.optString("body", ""));
        builder.setAutoCancel(true);
        // Priority and defaults take effect on releases before API 26. On newer releases the
        // channel's importance governs instead.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(pendingIntent);
        // A SecurityException from notify is only logged. The message is lost, but the socket
        // keeps running.
        try {
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
        } catch (SecurityException e) {
            Log.w("PushFallback", "notifications not permitted", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service. Binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        // Setting stopped first makes any reconnect that is already posted, or that a late
        // callback schedules, return without opening a socket.
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        // cancel tears the socket down at once. Its resulting failure callback reaches
        // scheduleReconnect, which returns because stopped is set.
        if (webSocket != null) webSocket.cancel();
        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        // Removes the ongoing notification together with the foreground state.
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }
}
