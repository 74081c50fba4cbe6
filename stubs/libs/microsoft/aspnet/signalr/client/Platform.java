package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

/**
 * Replacement for the SignalR client's Platform, which no registry serves: it keeps the platform
 * component the app loads. This replacement's Connection needs nothing from it.
 */
public class Platform {
    private static AndroidPlatformComponent sPlatformComponent;

    public static void loadPlatformComponent(AndroidPlatformComponent platformComponent) {
        sPlatformComponent = platformComponent;
    }
}
