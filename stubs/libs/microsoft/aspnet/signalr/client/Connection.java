/*
 * start() stores the state and token that send() and stop() depend on, so send() reports an error
 * until a start() has succeeded, and stop() does nothing on a connection that never connected.
 */
package microsoft.aspnet.signalr.client;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Replacement for the SignalR client's persistent Connection, which no registry serves. It talks
 * HTTP to the endpoint URL: start() negotiates a connection token (GET negotiate), send() POSTs a
 * message with it (send), stop() gives it back (abort). A failure fires the error callback; a
 * failed start leaves the connection Disconnected.
 */
public class Connection {
    private final String mUrl;
    private ConnectionState mState = ConnectionState.Disconnected;
    private String mConnectionToken;
    private ErrorCallback mErrorCallback;
    private Runnable mConnected;
    private Runnable mClosed;
    private MessageReceivedHandler mReceivedHandler;

    public Connection(String url) {
        mUrl = url.endsWith("/") ? url : url + "/";
    }

    public void error(ErrorCallback errorCallback) {
        mErrorCallback = errorCallback;
    }

    public void connected(Runnable connected) {
        mConnected = connected;
    }

    public void closed(Runnable closed) {
        mClosed = closed;
    }

    /** Kept for messages the server pushes; the stand-in server pushes none. */
    public void received(MessageReceivedHandler receivedHandler) {
        mReceivedHandler = receivedHandler;
    }

    public ConnectionState getState() {
        return mState;
    }

    /**
     * Negotiates on the caller's thread and returns an already finished future, whereas the
     * SignalR client starts its transport asynchronously.
     */
    public SignalRFuture<Void> start() {
        try {
            String negotiation = request("GET", "negotiate", null);
            mConnectionToken = JsonParser.parseString(negotiation).getAsJsonObject().get("ConnectionToken").getAsString();
            mState = ConnectionState.Connected;
            if (mConnected != null) {
                mConnected.run();
            }
            return new SignalRFuture<>(null, null);
        } catch (Exception e) {
            return fail(e);
        }
    }

    public SignalRFuture<Void> send(String message) {
        try {
            if (mState != ConnectionState.Connected) {
                throw new IllegalStateException("The connection is not active");
            }
            request("POST", "send?connectionToken=" + URLEncoder.encode(mConnectionToken, "UTF-8"),
                    "data=" + URLEncoder.encode(message, "UTF-8"));
            return new SignalRFuture<>(null, null);
        } catch (Exception e) {
            return fail(e);
        }
    }

    public void stop() {
        if (mState == ConnectionState.Disconnected) {
            return;
        }
        mState = ConnectionState.Disconnected;
        try {
            request("POST", "abort?connectionToken=" + URLEncoder.encode(mConnectionToken, "UTF-8"), "");
        } catch (IOException e) {
            // The server may already be gone; the connection is closed on this side either way.
        }
        if (mClosed != null) {
            mClosed.run();
        }
    }

    private SignalRFuture<Void> fail(Exception e) {
        if (mErrorCallback != null) {
            mErrorCallback.onError(e);
        }
        return new SignalRFuture<>(null, e);
    }

    private String request(String method, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl + path).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("SignalR endpoint answered HTTP " + code + " to " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
