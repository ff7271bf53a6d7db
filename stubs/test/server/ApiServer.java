// Stand-in for the app's server (segment upload, token refresh, WebSocket push), which can't be
// had here: okhttp's mockwebserver on loopback, every answer computed from the request.
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public class ApiServer extends Dispatcher {

    private static final Pattern SEGMENT = Pattern.compile("/api/snore/sessions/([^/]+)/segment");

    private final MockWebServer server = new MockWebServer();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private int tokenGeneration = 1;
    private String accessToken = "access-1";
    private String refreshToken = "refresh-1";

    /** The uploads the server kept (URL with session and query, body), in arrival order. */
    public final List<RecordedRequest> segments = new CopyOnWriteArrayList<>();
    /** The token of each WebSocket request, in arrival order. */
    public final List<String> socketTokens = new CopyOnWriteArrayList<>();
    /** While set, uploads are answered 503. */
    public volatile boolean unavailable;

    public void start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public String url(String path) {
        return "http://" + server.getHostName() + ":" + server.getPort() + path;
    }

    public String wsUrl() {
        return url("/ws").replaceFirst("^http", "ws");
    }

    public synchronized String accessToken() {
        return accessToken;
    }

    public synchronized String refreshToken() {
        return refreshToken;
    }

    public int openSockets() {
        return sockets.size();
    }

    /** The access token stops working; the open sockets are closed with 4401. */
    public void expireAccessToken() {
        synchronized (this) {
            accessToken = null;
        }
        closeSockets(4401, "token expired");
    }

    public void closeSockets(int code, String reason) {
        for (WebSocket socket : sockets) {
            socket.close(code, reason);
        }
    }

    /** Sends text to every open socket. */
    public void push(String text) {
        for (WebSocket socket : sockets) {
            socket.send(text);
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        Matcher segment = SEGMENT.matcher(path);
        try {
            if (path.equals("/ws")) {
                String token = url.queryParameter("token");
                socketTokens.add(token);
                return new MockResponse().withWebSocketUpgrade(new SocketListener(token != null && token.equals(accessToken())));
            }
            if (path.equals("/api/auth/refresh") && request.getMethod().equals("POST")) {
                String given = new JSONObject(request.getBody().readUtf8()).optString("refresh_token");
                synchronized (this) {
                    if (!given.equals(refreshToken)) {
                        return new MockResponse().setResponseCode(401);
                    }
                    tokenGeneration++;
                    accessToken = "access-" + tokenGeneration;
                    refreshToken = "refresh-" + tokenGeneration;
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody(
                            new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).toString());
                }
            }
            if (segment.matches() && request.getMethod().equals("POST")) {
                if (!("Bearer " + accessToken()).equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401);
                }
                if (unavailable) {
                    return new MockResponse().setResponseCode(503);
                }
                segments.add(request);
                String sessionId = segment.group(1);
                push(new JSONObject().put("kind", "analysis_ready").put("result_id", sessionId).put("title", "분석 완료")
                        .put("body", "세그먼트 " + url.queryParameter("index") + " (" + request.getBodySize() + " bytes)")
                        .put("url", "/results/" + sessionId).toString());
                return new MockResponse();
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400);
        }
        return new MockResponse().setResponseCode(404);
    }

    private class SocketListener extends WebSocketListener {
        private final boolean valid;

        SocketListener(boolean valid) {
            this.valid = valid;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            if (valid) {
                sockets.add(socket);
            } else {
                socket.close(4401, "token expired");
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            sockets.remove(socket);
            socket.close(code, reason);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            sockets.remove(socket);
        }
    }
}
