/*
 * Turns binding PolicyService into an Observable: each subscription binds the service anew, emits
 * one PolicyRequest once it connects, and leaves unbinding and completion to the request's
 * complete().
 */
package logging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import com.pelvaro.Receiver.managepolicy.PolicyService;

import app.policy.IPolicy;
import app.policy.PolicyRequest;
import io.reactivex.Observable;

/**
 * Binds PolicyService for each subscriber and hands it a PolicyRequest holding the policy binder.
 */
public class PolicyConnector
{
    public Observable<PolicyRequest> connect(Context context)
    {
        return Observable.create(emitter -> {
            final PolicyRequest request = new PolicyRequest(emitter, context);
            // PolicyRequest lives in another package, so the package-private connection field is
            // set through a cast to AsyncRequest.
            final ServiceConnection connection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    // A bind inside this process returns the policy object itself; otherwise the
                    // binder is wrapped in the AIDL proxy that marshals each call.
                    IInterface local = service.queryLocalInterface("com.pelvaro.Receiver.managepolicy.IPolicy");
                    request.policy = local instanceof IPolicy ? (IPolicy) local : new IPolicy.Stub.Proxy(service);
                    emitter.onNext(request);
                }

                // A disconnect is ignored, so the stream neither errors nor completes when the
                // service goes away.
                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                }
            };
            ((AsyncRequest) request).connection = connection;
            // The connection is already stored on the request so complete() can unbind it; if the
            // bind is refused the stream ends with an error instead.
            if (!context.bindService(new Intent(context, PolicyService.class), connection, Context.BIND_AUTO_CREATE))
            {
                emitter.onError(new IllegalStateException("PolicyService not bound"));
            }
        });
    }
}
