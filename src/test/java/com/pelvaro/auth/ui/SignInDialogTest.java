package com.pelvaro.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.impl.ChimeraForm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sign-in dialog shows a field for each credential the server's form names, and hands back
 * what the user typed under those ids together with the button pressed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignInDialogTest {

    private static final String FORM = "<AuthenticateResponse xmlns=\"http://pelvaro.com/authentication/response/1\">"
            + "<Status>success</Status><Result>more-info</Result><StateContext/><AuthenticationRequirements>"
            + "<PostBack>/login</PostBack><Requirements>"
            + "<Requirement><Credential><ID>user</ID><Type>username</Type></Credential>"
            + "<Label><Text>User name</Text><Type>plain</Type></Label><Input><Text><Secret>false</Secret></Text></Input></Requirement>"
            + "<Requirement><Credential><ID>pass</ID><Type>password</Type></Credential>"
            + "<Label><Text>Password</Text><Type>plain</Type></Label><Input><Text><Secret>true</Secret></Text></Input></Requirement>"
            + "<Requirement><Credential><ID>loginBtn</ID><Type>none</Type></Credential>"
            + "<Label><Type>none</Type></Label><Input><Button>Log On</Button></Input></Requirement>"
            + "</Requirements></AuthenticationRequirements></AuthenticateResponse>";

    /** Shows the form's sign-in dialog; each form it sends lands in results. */
    private static View showForm(final List<CredentialMap> results) throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.Theme_AppCompat_Light);
        Dialog dialog = new DialogBuilderImpl(activity).createDialog(activity, ChimeraForm.parse(FORM).getRequirements(), null,
                new DialogBuilder.DialogCallback() {
                    @Override public void onSuccess(CredentialMap credentialMap) { results.add(credentialMap); }
                    @Override public void onError(Exception ex) { throw new AssertionError(ex); }
                    @Override public void onCancel() { throw new AssertionError("cancelled"); }
                });
        dialog.show();
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void asksForTheFormsFieldsAndReturnsThemUnderTheirIds() throws Exception {
        final List<CredentialMap> results = new ArrayList<>();
        View root = showForm(results);

        EditText user = (EditText) root.findViewWithTag(AutomationCredentialTypeId.USERNAME);
        EditText pass = (EditText) root.findViewWithTag(AutomationCredentialTypeId.PASSWORD);
        assertNotNull("a field for the user name", user);
        assertNotNull("a field for the password", pass);
        user.setText("alice");
        pass.setText("s3cret");
        Button logOn = findButton(root, "Log On");
        assertNotNull("the form's button", logOn);
        logOn.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, results.size());
        assertEquals("alice", results.get(0).findSingleValue("user"));
        assertEquals("s3cret", results.get(0).findSingleValue("pass"));
        assertNotNull(results.get(0).getValues("loginBtn"));
    }

    @Test
    public void aQuickSecondTapOnLogOnSendsTheFormOnce() throws Exception {
        final List<CredentialMap> results = new ArrayList<>();
        View root = showForm(results);
        ((EditText) root.findViewWithTag(AutomationCredentialTypeId.USERNAME)).setText("alice");
        ((EditText) root.findViewWithTag(AutomationCredentialTypeId.PASSWORD)).setText("s3cret");
        Button logOn = findButton(root, "Log On");
        tap(logOn);
        tap(logOn);

        assertEquals(1, results.size());
    }

    /** A finger's touch and lift on the view, as the system delivers them; then the main looper runs the click. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
