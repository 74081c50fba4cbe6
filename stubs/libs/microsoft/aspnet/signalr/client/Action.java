package microsoft.aspnet.signalr.client;

/**
 * Replacement for the SignalR client's Action, which no registry serves: what a future runs once
 * it is done.
 */
public interface Action<E> {
    void run(E obj) throws Exception;
}
