package com.pelvaro.udtlibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class ExampleActivity extends Activity {
    static {
        // The native library has to load before any native method of this class runs, so it is
        // loaded when the class is initialized rather than in onCreate.
        System.loadLibrary("native-lib");
    }

    public void copyAssetsOnClick(View v) {
        StorageHelper.copyAssetsToExternalStorage(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain the view with ViewIds.secondViewId, otherwise findViewById
        // returns null and setText throws.
        setContentView(LayoutIds.secondaryLayoutId);
        // Example of a call to a native method
        TextView tv = (TextView) findViewById(ViewIds.secondViewId);
        tv.setText(stringFromJNI());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MiscResourceIds.miscResourceId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == ViewIds.firstViewId) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String stringFromJNI();

    /**
     * Bound from the layout as a click handler, so it must stay public, return void and take a
     * single View argument.
     */
    public void onUnitTest(View v) {
        Intent startUnit = new Intent(this.getApplicationContext(), UnitTest.class);
        startUnit.setAction("android.intent.action.VIEW");
        startActivity(startUnit);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
