/*
 * Posts one event to the Loggr logging service as a Runnable, so the network call can run off the
 * caller's thread. The two constructors differ only in whether an exception is attached. run picks
 * the matching event builder from that field and posts with the stored log key, API key, server
 * and version.
 */
package com.elverio.versabadgeasset.utilities;

import android.util.Log;

import net.loggr.Events;

public class LoggrEvent implements Runnable {
    /**
     * Null selects a plain text event, and non-null builds the event from this exception.
     */
    private Exception e;
    private String logKey;
    private String apiKey;
    private String server;
    private String version;
    private String eventText;

    public LoggrEvent(String logKey, String apiKey, String server, String version, String eventText) {
        this.logKey = logKey;
        this.apiKey = apiKey;
        this.server = server;
        this.version = version;
        this.eventText = eventText;
        this.e = null;
    }

    public LoggrEvent(String logKey, String apiKey, String server, String version, String eventText, Exception e) {
        this.logKey = logKey;
        this.apiKey = apiKey;
        this.server = server;
        this.version = version;
        this.eventText = eventText;
        this.e = e;
    }

    @Override
    public void run() {
        try {
            // Log the event
            if (this.e != null) {
                Events.createFromException(this.e)
                        .text(this.eventText)
                        .post(this.logKey, this.apiKey, this.server, this.version);
            } else {
                Events.create()
                        .text(this.eventText)
                        .post(this.logKey, this.apiKey, this.server, this.version);
            }
        } catch (Exception ex) {
            // Any exception while building or posting is caught and only logged, so it does not
            // propagate out of run.
            Log.d("VersaBadgeAsset", "Error sending log to Loggr");
            ex.printStackTrace();
        }
    }
}
