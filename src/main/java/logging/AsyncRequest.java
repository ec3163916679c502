package logging;

import android.content.Context;
import android.content.ServiceConnection;

import io.reactivex.ObservableEmitter;

/**
 * One answer from a bound service: emitted once the service is connected; complete() unbinds it
 * and ends the stream.
 */
public class AsyncRequest
{
    private final ObservableEmitter<? extends AsyncRequest> emitter;
    private final Context context;
    ServiceConnection connection;

    public AsyncRequest(ObservableEmitter<? extends AsyncRequest> emitter, Context context)
    {
        this.emitter = emitter;
        this.context = context;
    }

    public void complete()
    {
        if (connection != null)
        {
            context.unbindService(connection);
            connection = null;
        }
        emitter.onComplete();
    }
}
