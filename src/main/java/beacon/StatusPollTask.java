/*
 * Timer task that launches a fresh AppStatusTask on each tick, for a fixed status URL and
 * listener.
 */
package beacon;

import java.util.TimerTask;

import com.pelvaro.client.pasdk.beacon.ssl.HttpClientFactory;

public class StatusPollTask extends TimerTask {

    private final AppStatusListener listener;
    private final String url;

    public StatusPollTask(AppStatusListener listener, String url){
        this.listener = listener;
        this.url = url;

        // Runs once per construction, before any tick reaches run.
        HttpClientFactory.clearHeartbeatClient();
    }


    @Override
    public void run() {
        // A null URL turns every tick into a no-op.
        if(url == null){
            return;
        }
        new AppStatusTask(listener).execute(url);
    }
}
