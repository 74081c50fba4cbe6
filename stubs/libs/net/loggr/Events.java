package net.loggr;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Replacement for Loggr's Java client, which no registry serves. An event holds a text and, when
 * made from an exception, its stack trace; post() sends it as a form over HTTP to the Loggr host.
 * Where that host is, is a setting: the system property net.loggr.host (host:port).
 */
public class Events {
    public static final String HOST_PROPERTY = "net.loggr.host";

    private String text;
    private String data;

    public static Events create() {
        return new Events();
    }

    public static Events createFromException(Exception e) {
        Events event = new Events();
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        event.data = trace.toString();
        return event;
    }

    public Events text(String text) {
        this.text = text;
        return this;
    }

    public void post(String logKey, String apiKey, String server, String version) throws IOException {
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null) {
            throw new IOException("No Loggr host set in " + HOST_PROPERTY);
        }
        String form = "apikey=" + encode(apiKey) + "&text=" + encode(text) + "&data=" + encode(data)
                + "&source=" + encode(server) + "&version=" + encode(version);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/1/logs/" + logKey + "/events").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code / 100 != 2) {
            throw new IOException("Loggr answered HTTP " + code);
        }
    }

    private static String encode(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
