package microsoft.aspnet.signalr.client;

/**
 * Replacement for the SignalR client's ConnectionState, which no registry serves.
 */
public enum ConnectionState {
    Connected,
    Disconnected
}
