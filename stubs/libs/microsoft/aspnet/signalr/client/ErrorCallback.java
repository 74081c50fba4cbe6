package microsoft.aspnet.signalr.client;

/**
 * Replacement for the SignalR client's ErrorCallback, which no registry serves.
 */
public interface ErrorCallback {
    void onError(Throwable error);
}
