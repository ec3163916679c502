package com.pelvaro.client.Receiver.repository.softtoken;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.RSATokenImportParams;
import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.RSATokenImportTask;
import com.pelvaro.client.Receiver.ui.activities.softtoken.RSATokenImportSuccessActivity;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.android.AndroidSecurIDLibTest;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;

import app.detect.GatewayStoreTest;

/** A token file handed to the app from outside reaches the import through the manifest's filter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdtidFileHandlerTest {

    @After
    public void forgetTheToken() throws Exception {
        AndroidSecurIDLibTest.freshLibrary();
    }

    @Test
    public void aTokenFileOpenedFromOutsideIsImported() throws Exception {
        AndroidSecurIDLibTest.freshLibrary();
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(new File("stubs/softtoken/work.sdtid").getAbsoluteFile()), "application/octet-stream");
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, found.size());
        Activity current = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class),
                view.setClassName(app, found.get(0).activityInfo.name)).setup().get();
        // Each screen the import asks for opens as the system does; its password prompt gets the file's password.
        for (int i = 0; i < 1200 && !(current instanceof RSATokenImportSuccessActivity); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            View form = dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
            if (form != null && form.findViewById(R.id.credentialNone) != null) {
                ((EditText) form.findViewById(R.id.credentialNone)).setText("secret");
                GatewayStoreTest.logOnButton(form, app.getString(R.string.strOk)).performClick();
            }
        }
        assertEquals(RSATokenImportSuccessActivity.class, current.getClass());
        List<TokenMetadata> tokens = Collections.list(new AndroidSecurIDLib(app).getTokenList());
        assertEquals("000123456789", tokens.get(0).getSerialNumber());
    }

    @Test
    public void aTokenFileFromAProviderIsImported() throws Exception {
        AndroidSecurIDLibTest.freshLibrary();
        Application app = RuntimeEnvironment.getApplication();
        // A document picker hands a content URI, whose path names no file.
        Uri picked = Uri.parse("content://org.example.documents/document/work.sdtid");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream("stubs/softtoken/work.sdtid"));
        int[] code = {-1};
        new RSATokenImportTask().execute(new RSATokenImportParams.RSATokenImportRequest(app, picked.toString(), "secret",
                RSATokenImportTask.TokenSource.TokenSourceContentUri), new UseCase.UseCaseCallback<RSATokenImportParams.RSATokenImportResponse>() {
            @Override public void onSuccess(RSATokenImportParams.RSATokenImportResponse response) { code[0] = response.errorCode; }
            @Override public void onError(RSATokenImportParams.RSATokenImportResponse response) { code[0] = response.errorCode; }
        });
        assertEquals(0, code[0]);
        List<TokenMetadata> tokens = Collections.list(new AndroidSecurIDLib(app).getTokenList());
        assertEquals("000123456789", tokens.get(0).getSerialNumber());
    }
}
