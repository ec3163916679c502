package com.pelvaro.hdx.client.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.pelvaro.hdx.client.session.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorPermissionControllerTest {
    /** The host asks for the light sensor (flag 8), which the device has: the prompt names the light sensor. */
    @Test
    public void lightSensorRequestAsksAboutTheLightSensor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        Session session = new Session();
        session.getWindowManager().getDialogManager().setActivity(activity);
        SensorPermissionController controller = new SensorPermissionController(activity, new Handler(Looper.getMainLooper()), true, "App");
        controller.setSession(session);

        controller.getChannelHost().alertUserForRequiredPermissions(0, 8, session.getConfig(), activity);
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The session asks to use the device sensors. Allow the session to use the light sensor?", message.getText().toString());
    }
}
