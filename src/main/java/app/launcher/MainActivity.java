package app.launcher;

import android.app.Activity;
import android.os.Bundle;

import sessionservice.SessionManager;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.setApplication(this.getApplication());
        sessionManager.init(this.getApplicationContext());
        SessionManager.launch(this, getIntent());
    }
}
