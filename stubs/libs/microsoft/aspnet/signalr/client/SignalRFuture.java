package microsoft.aspnet.signalr.client;

import java.util.concurrent.ExecutionException;

/**
 * Replacement for the SignalR client's SignalRFuture, which no registry serves. This replacement's
 * Connection finishes its work before it hands the future over, so the future is already done.
 */
public class SignalRFuture<V> {
    private final V result;
    private final Throwable error;

    SignalRFuture(V result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public V get() throws InterruptedException, ExecutionException {
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }

    /** Runs the action at once when the work succeeded; a failed future never runs it. */
    public SignalRFuture<V> done(Action<V> action) {
        if (error == null) {
            try {
                action.run(result);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }
}
