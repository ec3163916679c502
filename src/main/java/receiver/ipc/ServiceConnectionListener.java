package receiver.ipc;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * What happens to a service binding, as ServiceConnection reports it (AndroidUtil.createServiceConnection).
 */
public interface ServiceConnectionListener {
    void onServiceConnected(ComponentName componentName, IBinder binder);

    void onNullBinding(ComponentName componentName);

    void onBindingDied(ComponentName componentName);

    void onServiceDisconnected(ComponentName componentName);
}
