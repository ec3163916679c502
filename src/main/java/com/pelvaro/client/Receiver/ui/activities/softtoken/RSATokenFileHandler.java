/*
 * Imports an RSA soft token from the URI this activity is opened with. onCreate inspects the
 * intent data: for an http URI, CtxsUriParser extracts the CTF data; a content or file URI is kept
 * as-is; anything else ends in an error dialog. importToken then asks for the token password
 * through RsaUiAdapter, and the entered value goes into an RSATokenImportRequest that runs as an
 * RSATokenImportTask on the UseCaseHandler. The task reports back to importResponseHandler:
 * success opens RSATokenImportSuccessActivity, and an error shows a dialog whose PostErrorAction
 * decides whether to finish or prompt again.
 */
package com.pelvaro.client.Receiver.ui.activities.softtoken;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.repository.parsers.CtxsUriParser;
import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.RSATokenImportTask;
import com.pelvaro.client.Receiver.repository.softtoken.RsaUiAdapter;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.hdx.client.gui.DialogHelper;

import java.net.URI;
import java.net.URISyntaxException;

import app.callback.ResponseCallback;
import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.RSATokenImportParams.RSATokenImportRequest;
import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.RSATokenImportParams.RSATokenImportResponse;
import analytics.AnalyticsTracker;

public class RSATokenFileHandler extends AppCompatActivity
{
    Context context;
    /**
     * Set in onCreate before importToken runs; holds either the parsed CTF data or the raw
     * content/file URI string, matching tokenSource.
     */
    String tokenLocation;
    RSATokenImportTask.TokenSource tokenSource;

    Resources resources;

    private final
    UseCaseHandler taskRunner = ServiceLocator.getWorkflow();

    /**
     * Chosen when an error dialog is shown and applied by onErrorDialogClosed after the user
     * closes it.
     */
    private enum PostErrorAction {
        Finish,
        RestartCredentialsPrompt
    }

    private void
    showErrorDialog(
            String title,
            String errorText,
            final PostErrorAction action
                   )
    {
        // The listener given with the OK label forwards the chosen action to onErrorDialogClosed.
        DialogHelper.showDialog(this,
                title,
                errorText,
                (dialog, which) -> onErrorDialogClosed(action, dialog, which),
                com.pelvaro.clmsdk.R.string.strOk,
                null,
                0,
                null,
                0
                               );
    }

    private void
    importToken()
    {
        String category = "RSA_Feature";
        String label = "RSA_Token_Generation";
        String action = "RSA_Token_Import";
        // The analytics event is sent on each prompt, including the re-prompts that follow a wrong
        // password.
        AnalyticsTracker.getInstance().trackEvent(category, label, action);

        RsaUiAdapter.promptPasscode(context, importCallback);
    }
    /**
     * The response handler is read only when a password is entered, after construction, so the
     * later-declared importResponseHandler field is already set by then.
     */
    RsaUiAdapter.PasscodeCallback importCallback = new RsaUiAdapter.PasscodeCallback() {

        @Override
        public void onPasscodeEntered(char[] pin)
        {
            // The char array is copied into a String for the request; tokenLocation and
            // tokenSource were set in onCreate.
            RSATokenImportRequest r = new RSATokenImportRequest(
                    context,
                    tokenLocation,
                    new String(pin),
                    tokenSource
            );
            RSATokenImportTask task = new RSATokenImportTask();
            taskRunner.execute(
                            task,
                            r,
                            new ResponseDispatcher<>(importResponseHandler)
                    );
        }

        // Cancelling the prompt abandons the import and closes the activity.
        @Override public void onCancel() { finish(); }
    };

    private void onErrorDialogClosed(
            PostErrorAction action,
            DialogInterface dialog,
            int which
                                    )
    {
        // With RestartCredentialsPrompt the activity stays open and the password prompt appears
        // again.
        if (action == PostErrorAction.Finish)
            finish();
        else if (action == PostErrorAction.RestartCredentialsPrompt)
            importToken();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        resources = getResources();

        try {
            Intent intent = getIntent();
            if (null != intent &&
                    !TextUtils.isEmpty(intent.getDataString()))
            {
                // URI.create throws IllegalArgumentException for malformed text, caught below; the
                // scheme checks are exact string matches, so https or HTTP reaches the error
                // branch.
                URI uri = URI.create(intent.getDataString());
                String scheme = uri.getScheme();
                if ("http".equals(scheme)) {
                    CtxsUriParser ctxsUri = new CtxsUriParser(uri.toString());
                    // For http URIs the token data is taken from inside the URI rather than
                    // storing the URI itself.
                    tokenLocation = ctxsUri.getCtfData();
                    tokenSource = RSATokenImportTask.TokenSource.TokenSourceHttpUri;
                    importToken();
                } else if ( "content".equals(scheme) ||
                            "file".equals(scheme))
                {
                    tokenSource = RSATokenImportTask.TokenSource.TokenSourceContentUri;
                    // content and file URIs share the content-URI source, and the whole data
                    // string is passed on unchanged.
                    tokenLocation = intent.getDataString();
                    importToken();
                } else {
                    String error = "No Schema found";
                    // A URI without a scheme, such as a bare relative path, logs the generic text.
                    if (scheme != null) {
                        error = "Unable to process scheme of " + scheme;
                    }
                    AppLog.error("RSATokenFileHandler", error);
                    showErrorDialog(
                            resources.getString(R.string.strRSATokenImportFailedErr),
                            resources.getString(R.string.strRSATokenImportFailedErr),
                            PostErrorAction.Finish);
                }
            } else {
                AppLog.error("RSATokenFileHandler", "Null intent or empty/null data string");
                showErrorDialog(
                        resources.getString(R.string.strRSATokenImportFailedErr),
                        resources.getString(R.string.strRSATokenImportFailedErr),
                        PostErrorAction.Finish);
            }
        } catch (IllegalArgumentException e) {
            // Both exception paths log the stack trace and show a dialog that closes the activity.
            AppLog.error("RSATokenFileHandler", AppLog.getStackTrace(e));
            showErrorDialog(
                    resources.getString(R.string.strRSATokenImportFailedErr),
                    resources.getString(R.string.strRSATokenImportFailedErr),
                    PostErrorAction.Finish);
        }
        catch (URISyntaxException e){
            AppLog.error("RSATokenFileHandler", AppLog.getStackTrace(e));
            showErrorDialog(
                    resources.getString(R.string.strRSATokenImportFailedErr),
                    resources.getString(R.string.strRSATokenImportFailedErr),
                    PostErrorAction.Finish);
        }

    }

    private ResponseCallback
            importResponseHandler = new UnhandledResponseCallback() {
        // Success hands over to the success screen and removes this activity from the back stack.
        @Override public void handleResponse(RSATokenImportResponse response) {
            Intent intent = new Intent(
                    RSATokenFileHandler.this,
                    RSATokenImportSuccessActivity.class
            );
            startActivity(intent);
            finish();
        }

        @Override public void
        reportError(RSATokenImportResponse response)
        {
            // The unknown-error text is the default, so codes outside 1 to 11 still get a message;
            // errorCode 7, for example, shows the expired-token text in a dialog that finishes the
            // activity.
            String errorMsg = resources.getString(R.string.strRSAUnknownErr);
            // Error codes reported by the import task
            switch (response.errorCode)
            {
                case 1:

                    errorMsg = resources.getString(R.string.strRSAInvalidParameterErr); break;
                case 2:

                    errorMsg = resources.getString(R.string.strRSAInvalidPasswordErr); break;
                case 3:

                    errorMsg = resources.getString(R.string.strRSADeviceIdInaccesibleErr); break;
                case 4:

                    errorMsg = resources.getString(R.string.strRSADeviceBindingErr); break;
                case 5:

                    errorMsg = resources.getString(R.string.strRSAWrongFormFactorErr); break;
                case 6:

                    errorMsg = resources.getString(R.string.strRSAUnsupportedTokenFmtErr); break;
                case 7:
                    errorMsg = resources.getString(R.string.strRSAExpiredTokenErr); break;
                case 8:

                    errorMsg = resources.getString(R.string.strRSADatabaseErr); break;
                case 9:

                    errorMsg = resources.getString(R.string.strRSADatabaseFullErr); break;
                case 10:

                    errorMsg = resources.getString(R.string.strRSAUnknownErr); break;
                case 11:

                    errorMsg = resources.getString(R.string.strRSALoadlibraryErr); break;
                default:

                    break;
            }
            // A wrong password lets the user enter it again
            showErrorDialog(
                    null, errorMsg,
                    response.errorCode ==
                            2 ?
                            PostErrorAction.RestartCredentialsPrompt :
                            PostErrorAction.Finish
                           );
        }
    };
}
