package microsoft.aspnet.signalr.client.http.android;

/**
 * Replacement for the SignalR client's Android platform component, which no registry serves.
 */
public class AndroidPlatformComponent {
}
