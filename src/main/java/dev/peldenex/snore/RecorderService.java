/*
 * Records audio in a foreground service as a sequence of fixed-length AAC segment files in a
 * per-session directory. It keeps a session.json manifest that lists each closed segment and the
 * session state. onStartCommand reads the session settings, posts the ongoing notification, takes
 * a wake lock and starts the first segment. Every segmentSeconds, rotationTask on the main handler
 * closes the current segment and opens the next. Each closed segment is appended to the manifest
 * and then either queued for upload on a single-thread executor or reported to JS as a
 * segmentReady event. reportError and onDestroy end the session, and onDestroy queues a final
 * drain of pendingSegments.
 */
package dev.peldenex.snore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 녹음 Foreground Service. 기본 300초 세그먼트로 회전한다.
 * 세그먼트가 닫히면 세션 manifest(session.json)를 갱신하고, 업로드 설정이 있으면 직접 업로드한다.
 *
 * MediaRecorder를 여기서 직접 돌린다.
 */
public class RecorderService extends Service {

    // JS 측에 이벤트를 보낼 플러그인 참조.
    public static volatile BackgroundRecorderPlugin.PluginRef pluginRef;

    /**
     * Static flag. It becomes true only after the first segment and its rotation are set up, so a
     * start that throws leaves it false; onDestroy clears it.
     */
    public static volatile boolean isRecording = false;

    /**
     * 업로드 executor가 있는 세션에서 마지막 세그먼트 업로드가 끝나기를 기다리는 데 쓰는 latch.
     * 업로드 설정이 있는 녹음이 시작되면 카운트 1로 새로 만든다.
     */
    public static volatile CountDownLatch uploadDrainLatch = new CountDownLatch(0);

    /**
     * Recorder of the open segment, or null between segments. stopSegment clears it before
     * stopping, so a repeated call returns at once.
     */
    public MediaRecorder recorder;
    public File sessionDir;
    public String sessionId;
    public long sessionStartMs;
    /**
     * Segment length in seconds from the start intent, default 300. It is also written into the
     * manifest.
     */
    public int segmentSeconds = 300;
    /**
     * Index of the open segment, which names its file seg-N.m4a. It advances only after a clean
     * stop, so when a stop fails the file is deleted and the next segment reuses that index.
     */
    public int segmentIndex = 0;
    public Handler handler;
    public PowerManager.WakeLock wakeLock;
    public BatteryReceiver batteryReceiver;
    public boolean batteryLow;
    // reportError가 세운다. onDestroy는 error 상태를 stopped로 덮어쓰지 않는다.
    public boolean failed;

    // 세그먼트가 닫히면 서비스가 직접 업로드한다. refresh로 바뀐 토큰은 업로드 스레드에서 갱신되므로 volatile.
    public ExecutorService uploadExecutor;
    /**
     * Server base URL. When it is non-empty, segments are uploaded by this service instead of
     * being reported to JS.
     */
    public String uploadBase;
    public volatile String uploadToken;
    public String uploadRefresh;
    public String uploadRefreshUrl;
    /**
     * Detector name sent as a query parameter with each upload. It is ast unless the intent
     * supplies one.
     */
    public String detector = "ast";

    // 업로드를 다시 시도할 세그먼트({index, startedAt, file}) 대기열. drainPendingSegments()가 앞에서부터 비운다.
    public final ArrayDeque<Object[]> pendingSegments = new ArrayDeque<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no session id or settings, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        sessionId = intent.getStringExtra("sessionId");
        segmentSeconds = intent.getIntExtra("segmentSeconds", 300);
        uploadBase = intent.getStringExtra("uploadBase");
        uploadToken = intent.getStringExtra("uploadToken");
        uploadRefresh = intent.getStringExtra("uploadRefresh");
        uploadRefreshUrl = intent.getStringExtra("uploadRefreshUrl");
        if (intent.getStringExtra("detector") != null) {
            detector = intent.getStringExtra("detector");
        }
        // For example, abc-1700000000000-x yields 1700000000000. A sessionId without a dash, or
        // with a non-numeric second token, falls back to the current time.
        try {
            // sessionId의 '-' 뒤 두 번째 토큰을 세션 시작 시각(epoch ms)으로 쓴다. 실패하면 현재 시각.
            sessionStartMs = Long.parseLong(sessionId.split("-")[1]);
        } catch (Exception e) {
            sessionStartMs = System.currentTimeMillis();
        }
        // Only upload-enabled starts get an executor. They also replace the static latch with a
        // new one of count 1 for this session.
        if (uploadBase != null && !uploadBase.isEmpty()) {
            uploadExecutor = Executors.newSingleThreadExecutor();
            uploadDrainLatch = new CountDownLatch(1);
        }
        // Segments and the manifest live in filesDir/rec-sessions/<sessionId>.
        sessionDir = new File(new File(getFilesDir(), "rec-sessions"), sessionId);
        sessionDir.mkdirs();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            com.capacitorjs.plugins.pushnotifications.m_2.c();
            NotificationChannel channel = new NotificationChannel("recording",
                    getString(R.string.rec_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.rec_channel_desc));
            nm.createNotificationChannel(channel);
        }

        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // The channel-aware builder exists only on API 26 and later.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, "recording")
                : new Notification.Builder(this);
        Notification notification = builder
                .setContentTitle(getString(R.string.rec_title))
                .setContentText(getString(R.string.rec_body))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
        // API 29 and later go through ForegroundHelper. Older releases start the foreground state
        // directly with id 71.
        if (Build.VERSION.SDK_INT >= 29) {
            ForegroundHelper.startForeground(this, notification);
        } else {
            startForeground(71, notification);
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "snore:recording");
        // The partial wake lock keeps the CPU running with the screen off. The 12-hour timeout of
        // 43,200,000 ms lets it lapse even if onDestroy never releases it.
        wakeLock.acquire(12 * 60 * 60 * 1000L);

        handler = new Handler(Looper.getMainLooper());
        // The state is written before the first segment starts, so the manifest exists as
        // recording. Any exception in this block goes through reportError, which stops the
        // service.
        try {
            setSessionState("recording");
            startSegment();
            // The first rotation comes after segmentSeconds; the default 300 gives 300,000 ms.
            handler.postDelayed(rotationTask, segmentSeconds * 1000L);
            isRecording = true;
            // The receiver is registered only once per service instance. ACTION_BATTERY_CHANGED is
            // a sticky broadcast, so the receiver also gets the current battery state right away.
            if (batteryReceiver == null) {
                batteryReceiver = new BatteryReceiver(this);
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        } catch (Exception e) {
            reportError("start failed: " + e.getMessage());
        }
        // After a kill, the system does not recreate the service; a restart would bring no intent
        // to resume from.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main handler and re-posts itself only after both the stop and the start succeed.
     * A failure therefore ends rotation and the service through reportError. Each segment lasts
     * segmentSeconds plus the time spent closing and reopening.
     */
    public final Runnable rotationTask = new Runnable() {
        @Override
        public void run() {
            try {
                stopSegment();
                startSegment();
                handler.postDelayed(this, segmentSeconds * 1000L);
            } catch (Exception e) {
                reportError("rotate failed: " + e.getMessage());
            }
        }
    };

    /**
     * The temporary file name is fixed per directory. Both callers are synchronized on the
     * instance, so two writes never share it at once, and renameTo in the same directory replaces
     * session.json in one step.
     */
    public static void writeJsonAtomically(File file, JSONObject object) throws IOException {
        // 임시 파일에 다 쓴 뒤 이름을 바꿔, 쓰다 만 manifest가 남지 않게 한다.
        File tmp = new File(file.getParentFile(), ".session.json.tmp");
        try (Writer writer = new FileWriter(tmp)) {
            writer.write(object.toString());
        }
        tmp.renameTo(file);
    }

    /**
     * Read-modify-write of the manifest. It loads session.json, or starts a new one in state
     * recording, then appends the segment's index, absolute path, start, duration and current byte
     * length, and rewrites the file. It shares the instance lock with setSessionState, so neither
     * change can overwrite the other.
     */
    public final synchronized void appendSegment(int index, File file, long startedAt, long durationMs)
            throws IOException, JSONException {
        File manifestFile = new File(sessionDir, "session.json");
        JSONObject manifest;
        if (manifestFile.exists()) {
            manifest = new JSONObject(new String(Files.readAllBytes(manifestFile.toPath())));
        } else {
            manifest = newManifest("recording");
        }
        JSONArray segments = manifest.getJSONArray("segments");
        JSONObject entry = new JSONObject();
        entry.put("index", index);
        entry.put("path", file.getAbsolutePath());
        entry.put("startedAt", startedAt);
        entry.put("durationMs", durationMs);
        entry.put("bytes", file.length());
        segments.put(entry);
        writeJsonAtomically(manifestFile, manifest);
    }

    /**
     * Retries queued uploads in order and removes an item only after uploadSegment returns true.
     * The first failure stops the loop and keeps that item and all later ones queued: with 3, 4
     * and 5 queued and 4 failing, only 3 is removed.
     */
    public final void drainPendingSegments() {
        while (!pendingSegments.isEmpty()) {
            Object[] item = pendingSegments.peek();
            if (!uploadSegment((Integer) item[0], (Long) item[1], (File) item[2])) {
                break;
            }
            pendingSegments.poll();
        }
    }

    /**
     * Builds the manifest skeleton used on the first write. segments starts empty and is filled
     * only by appendSegment.
     */
    public final JSONObject newManifest(String state) throws JSONException {
        JSONObject manifest = new JSONObject();
        manifest.put("sessionId", sessionId);
        manifest.put("platform", "android");
        manifest.put("segmentSeconds", segmentSeconds);
        manifest.put("state", state);
        manifest.put("segments", new JSONArray());
        return manifest;
    }

    /**
     * Opens a mono AAC recorder at 44.1 kHz and 96 kbit/s into seg-N.m4a. The calls follow
     * MediaRecorder's required order: source, then format, then encoder, then output, prepare and
     * start.
     */
    public final void startSegment() throws IOException {
        File seg = new File(sessionDir, "seg-" + segmentIndex + ".m4a");
        // API 31 and later build the recorder through RecorderFactory with this service as
        // context. Older releases use the no-argument constructor.
        MediaRecorder r = Build.VERSION.SDK_INT >= 31
                ? RecorderFactory.create(this)
                : new MediaRecorder();
        r.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        r.setAudioChannels(1);
        r.setAudioSamplingRate(44100);
        r.setAudioEncodingBitRate(96000);
        r.setOutputFile(seg.getAbsolutePath());
        try {
            r.prepare();
            r.start();
        } catch (IOException | RuntimeException e) {
            // Not yet in the field, so nothing else would release it.
            r.release();
            throw e;
        }
        recorder = r;
        // The start time is taken only after start succeeds. stopSegment uses it for durationMs
        // and for the manifest's startedAt.
        segmentStartMs = System.currentTimeMillis();
    }

    public long segmentStartMs;

    /**
     * Closes the open segment. On success it records the segment in the manifest and passes it on
     * for upload or reporting; on a failed stop it deletes the file.
     */
    public final void stopSegment() {
        MediaRecorder r = recorder;
        recorder = null;
        if (r == null) return;
        long endedAt = System.currentTimeMillis();
        // Wall-clock duration: a segment started at 1,000,000 and stopped at 1,300,500 gives
        // 300,500 ms.
        long durationMs = endedAt - segmentStartMs;
        try {
            r.stop();
        } catch (RuntimeException e) {
            // 너무 짧게 잘렸거나 빈 세그먼트 — 파일 삭제하고 넘어감.
            new File(sessionDir, "seg-" + segmentIndex + ".m4a").delete();
            r.release();
            return;
        }
        r.release();
        // Index, file and start time are captured before segmentIndex advances, because the upload
        // task and the event need the closed segment's values, not the next one's.
        final int idx = segmentIndex;
        File seg = new File(sessionDir, "seg-" + segmentIndex + ".m4a");
        final long startedAt = segmentStartMs;
        segmentIndex += 1;
        // manifest 직접 갱신.
        try {
            // A failed manifest write is only logged. The segment is still uploaded or reported.
            appendSegment(idx, seg, startedAt, durationMs);
        } catch (Exception e) {
            Log.w("RecorderService", "manifest write failed: " + e.getMessage());
        }
        // 업로드 설정이 있으면 executor에서 업로드하고, 없으면 JS에 segmentReady 이벤트만 보낸다.
        if (uploadExecutor != null) {
            // The single-thread executor uploads segments one at a time, in the order they were
            // closed.
            uploadExecutor.submit(new SegmentUploadTask(this, idx, startedAt, seg));
        } else if (pluginRef != null) {
            JSObject payload = new JSObject();
            payload.put("sessionId", sessionId);
            payload.put("index", idx);
            payload.put("path", seg.getAbsolutePath());
            payload.put("startedAt", startedAt);
            payload.put("durationMs", durationMs);
            pluginRef.plugin.notifyListeners("segmentReady", payload);
        }
    }

    /**
     * 세그먼트 파일을 서버로 올린다. 없거나 빈 파일은 올릴 것이 없으므로 성공으로 본다.
     * 401이면 refresh 후 한 번 더 시도한다. 5xx와 네트워크 오류는 실패(false)로 돌려준다.
     */
    public final boolean uploadSegment(int index, long startedAt, File file) {
        if (!file.exists() || file.length() == 0L) {
            return true;
        }
        // Offset in whole seconds from the session start, never negative. A start of 1,000,300,000
        // in a session starting at 1,000,000,000 gives 300, and a timestamp earlier than the
        // session start gives 0.
        long offsetSec = Math.max(0L, (startedAt - sessionStartMs) / 1000L);
        // recorded_at is the session start, not this segment's start, formatted in UTC with a
        // literal Z. A new formatter is made per call, since SimpleDateFormat instances are not
        // thread-safe.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String recordedAt = format.format(new Date(sessionStartMs));
        // At most two attempts. The second happens only after a 401 followed by a successful
        // refresh.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                String encodedRecordedAt;
                try {
                    encodedRecordedAt = URLEncoder.encode(recordedAt, "UTF-8");
                } catch (Exception e) {
                    encodedRecordedAt = recordedAt;
                }
                String url = uploadBase + "/api/snore/sessions/" + sessionId + "/segment?index=" + index
                        + "&offset_sec=" + offsetSec + "&detector=" + detector + "&recorded_at="
                        + encodedRecordedAt;
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(60000);
                    connection.setDoOutput(true);
                    // Fixed-length streaming sends the file length as Content-Length and streams
                    // the body without buffering it in memory.
                    connection.setFixedLengthStreamingMode(file.length());
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    if (uploadToken != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + uploadToken);
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        byte[] buffer = new byte[65536];
                        try (FileInputStream in = new FileInputStream(file)) {
                            int read;
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                            }
                        }
                    }
                    int responseCode = connection.getResponseCode();
                    String refresh = uploadRefresh;
                    String refreshUrl = uploadRefreshUrl;
                    // Refresh is tried only on the first attempt and only when both a refresh
                    // token and a refresh URL are set. New tokens replace the fields and the
                    // request is sent again; a failed refresh falls through and returns the result
                    // for the 401.
                    if (responseCode == 401 && attempt == 0 && refresh != null && !refresh.isEmpty()
                            && refreshUrl != null && !refreshUrl.isEmpty()) {
                        String[] tokens = TokenRefresher.refresh(this, uploadRefreshUrl, uploadRefresh);
                        if (tokens != null) {
                            uploadToken = tokens[0];
                            uploadRefresh = tokens[1];
                            continue;
                        }
                    }
                    Log.i("RecorderService", "segment " + index + " uploaded -> " + responseCode);
                    // Any status below 500, including a final 401 or a 404, counts as done and is
                    // not retried. 5xx returns false.
                    return responseCode < 500;
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Network and I/O errors end the loop without a second attempt and return false.
                Log.w("RecorderService", "segment " + index + " upload failed: " + e.getMessage());
                break;
            }
        }
        return false;
    }

    /**
     * Logs the message and forwards it to JS as an error event when a plugin is attached. It then
     * marks the session failed and stops the service. A failure to write the state is ignored, so
     * stopSelf is still reached.
     */
    public final void reportError(String msg) {
        Log.e("RecorderService", msg);
        if (pluginRef != null) {
            JSObject payload = new JSObject();
            payload.put("message", msg);
            pluginRef.plugin.notifyListeners("error", payload);
        }
        // 조용히 죽지 않게 세션 상태를 error로 남긴다.
        failed = true;
        try { setSessionState("error"); } catch (Exception ignored) {}
        // onDestroy then runs and closes the current segment; the state stays "error".
        stopSelf();
    }

    /**
     * Rewrites only the state field, creating the manifest with empty segments if it is absent. It
     * shares the instance lock with appendSegment, so their read-modify-write cycles never
     * interleave.
     */
    public final synchronized void setSessionState(String state) throws IOException, JSONException {
        File manifestFile = new File(sessionDir, "session.json");
        JSONObject manifest;
        if (manifestFile.exists()) {
            manifest = new JSONObject(new String(Files.readAllBytes(manifestFile.toPath())));
        } else {
            manifest = newManifest(state);
        }
        manifest.put("state", state);
        writeJsonAtomically(manifestFile, manifest);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the static flag stops reporting recording even if later teardown
        // throws.
        isRecording = false;
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        // Removing the rotation task before the final stop keeps it from opening a new segment
        // after the last one is closed.
        if (handler != null) handler.removeCallbacks(rotationTask);
        try {
            stopSegment();
            // failed preserves an error state set by reportError. Otherwise the session ends as
            // stopped.
            if (!failed) setSessionState("stopped");
        } catch (Exception e) {
            Log.w("RecorderService", "finish on destroy: " + e.getMessage());
        }
        // The lock is released only if still held, since the timed acquire may already have
        // lapsed.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        ExecutorService ex = uploadExecutor;
        if (ex != null) {
            // The latch is read now, so the drain thread gets this session's latch even if a later
            // start replaces the static field.
            CountDownLatch drainLatch = uploadDrainLatch;
            // The final drain is queued behind every pending upload task, and shutdown still lets
            // queued tasks run, so pending retries are attempted after all segment uploads.
            ex.submit(this::drainPendingSegments);
            ex.shutdown();
            // 업로드 executor 종료 대기는 메인 스레드를 막지 않도록 별도 스레드에서 한다.
            new Thread(new ExecutorDrainTask(ex, 0, drainLatch), "snore-upload-drain").start();
        }
        super.onDestroy();
    }

}
