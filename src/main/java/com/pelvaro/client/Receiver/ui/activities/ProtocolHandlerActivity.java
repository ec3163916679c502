package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolHandlerException;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ProtocolView;
import com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog;
import com.pelvaro.hdx.client.MimeHandler.IcaFileHandler;
import com.pelvaro.client.Receiver.injection.ReceiverModule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Takes the app's receiver:// links: its presenter answers a detect link, and fetches a launch
 * link's ICA text, which then opens as an .ica file does.
 */
public class ProtocolHandlerActivity extends BaseActivity implements ProtocolView {
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        status = findViewById(R.id.splash_status);
        String url = getIntent().getDataString();
        new Thread(() -> {
            try {
                ReceiverModule.createTokenPresenter(this).handleUrl(url);
            } catch (Exception | UnsatisfiedLinkError e) {
                runOnUiThread(() -> showError(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    /** The presenter's error in the app's ErrorDialog; the link's screen closes with the dialog. */
    private void showError(String message) {
        ErrorDialog dialog = new ErrorDialog(this, getLayoutInflater());
        dialog.showTitledMessage(getString(R.string.ERROR), message);
        dialog.findViewById(android.R.id.content).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                finish();
            }
        });
    }

    @Override
    public void openProtocolLink(String icaFileContent, String gatewayAddress) throws ProtocolHandlerException {
        if (icaFileContent == null) throw new ProtocolHandlerException("No ICA content from " + gatewayAddress);
        File ica = new File(getCacheDir(), "launch.ica");
        try (FileOutputStream out = new FileOutputStream(ica)) {
            out.write(icaFileContent.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new ProtocolHandlerException(e.getMessage());
        }
        Intent open = new Intent(Intent.ACTION_VIEW).setClass(this, IcaFileHandler.class)
                .setDataAndType(Uri.fromFile(ica), "application/x-ica");
        runOnUiThread(() -> { startActivity(open); finish(); });
    }

    @Override
    public void onError(ErrorType e) {
        runOnUiThread(() -> status.setText(String.valueOf(e)));
    }
}
