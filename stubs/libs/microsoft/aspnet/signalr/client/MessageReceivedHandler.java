package microsoft.aspnet.signalr.client;

import com.google.gson.JsonElement;

/**
 * Replacement for the SignalR client's MessageReceivedHandler, which no registry serves.
 */
public interface MessageReceivedHandler {
    void onMessageReceived(JsonElement json);
}
