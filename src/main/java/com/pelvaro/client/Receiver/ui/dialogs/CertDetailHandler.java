/*
 * Shows the details of a server certificate, or of each certificate in its chain, in a dialog and
 * reports the user's answer to a ModelListener. The handler runs on the context's main looper:
 * requestShowDetails dispatches a SHOW_DETAIL_DIALOG message, which posts showDetailDialog onto
 * that looper. sendResponse dispatches CHECK_DETAIL_RESPONSE, and handleMessage wraps that
 * response in a PromptErrorResponse for the listener. buildDialog makes one view per certificate
 * plus a spinner of names that switches which view is visible, and close drops queued work before
 * dismissing the dialog.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AddressUtil;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.PromptErrorResponse;
import app.storeflow.SslCertificateHolder;
import app.storeflow.ViewContext;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

class CertDetailHandler extends Handler {


    /**
     * Supplies either a certificate chain or a single SslCertificate; buildDialog prefers the
     * chain when both are present.
     */
    private final SslCertificateHolder certSource;
    private final BaseDialog dialog;
    private final LayoutInflater inflater;
    private final Context context;
    private final ModelListener responder;

    /**
     * Messages are told apart by ordinal, not by the int given to each constant, which the
     * constructor discards; reordering the constants changes the what values.
     */
    private enum MessageTypes {
        SHOW_DETAIL_DIALOG(1),
        CHECK_DETAIL_RESPONSE(2);

        MessageTypes(int value) {}
    };

    CertDetailHandler(ViewContext<SslCertificateHolder> viewContext) {
        // Bound to the main looper so that posted dialog work runs on the UI thread.
        super(viewContext.getContext().getMainLooper());
        this.context = viewContext.getContext();
        this.inflater = viewContext.getInflater();
        // One dialog per handler; buildDialog fills it and close dismisses it.
        this.dialog = new BaseDialog(context, inflater);
        this.responder = viewContext.getParent();
        this.certSource = viewContext.getModel();
    }

    private class DismissOnOkListener extends BaseDialog.WeakButtonListener {

        DismissOnOkListener(WeakReference<BaseDialog> dialogWeakReference) {
            super(dialogWeakReference);
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            super.onPositiveClick(dialog, which);
            // The OK press is reported to the listener before the dialog is dismissed.
            onOkClicked();
            dialog.dismiss();

        }
    };

    private void onOkClicked() {
        // USER_OK travels through sendResponse and handleMessage on its way to the listener.
        sendResponse(PromptParams.PromptResponseType.USER_OK);
    }

    private String toHexString(byte[] toConvert) {
        if(toConvert == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // We zero fill so we can be sure it is the same number of numbers
        for(int i = 0; i < toConvert.length; i++) {
            AddressUtil.appendHexByte(sb, toConvert[i], true);
            // A colon goes between bytes but not after the last one, so a three-byte array yields
            // three hex groups and two colons.
            if (i + 1 != toConvert.length) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    private String formatDate(Date date) {
        if (date == null) {
            return "";
        } else {
            // Formats with the short date format taken from the context's user settings.
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
            return dateFormat.format(date);
        }

    }

    /**
     * Return the given certificate's fingerprint as hex numbers separated by colons.
     *
     * @param cert the received certificate
     * @param algorithm The digest algorithm to be used
     * @return the fingerprint as hex numbers separated by colons
     */
    private String fingerprint(X509Certificate cert, String algorithm) {
        if(cert == null) {
            return "";
        }
        try {
            // The digest covers the DER encoding of the whole certificate.
            byte[] encCert = cert.getEncoded();
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest(encCert);
            return toHexString(digest);
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    private String serialNumberString(X509Certificate x509cert) {
        if(x509cert == null) {
            return "";
        }
        BigInteger serialNumber = x509cert.getSerialNumber();
        if(serialNumber == null) {
            return "";
        }
        // toByteArray gives the minimal two's-complement form, so a serial with its top bit set
        // gains a leading zero byte; 255, for example, prints as two groups, the first for that
        // zero byte.
        byte[] serialNumberBytes = serialNumber.toByteArray();
        return toHexString(serialNumberBytes);
    }

    private View buildCertView(SslCertificate cert, X509Certificate x509cert){
        // Inflated without a parent; buildDialog adds it to its LinearLayout.
        View certView = inflater.inflate(R.layout.certificate_view, null);
        SslCertificate.DName issuedTo = cert.getIssuedTo();
        if(issuedTo!= null) {
            ((TextView) certView.findViewById(R.id.cv_tv_to_common)).setText(issuedTo.getCName());
            ((TextView) certView.findViewById(R.id.cv_tv_to_org)).setText(issuedTo.getOName());
            ((TextView) certView.findViewById(R.id.cv_tv_to_org_unit)).setText(issuedTo.getUName());
        }
        // Serial number and fingerprints need the X509 form, so for a lone SslCertificate those
        // fields keep their layout defaults.
        if(x509cert != null) {
            ((TextView) certView.findViewById(R.id.cv_tv_serial_number)).setText(serialNumberString(x509cert));
        }
        SslCertificate.DName issuedBy = cert.getIssuedBy();
        if(issuedBy!= null) {
            ((TextView) certView.findViewById(R.id.cv_tv_by_common)).setText(issuedBy.getCName());
            ((TextView) certView.findViewById(R.id.cv_tv_by_org)).setText(issuedBy.getOName());
            ((TextView) certView.findViewById(R.id.cv_tv_by_org_unit)).setText(issuedBy.getUName());
        }
        Date validNotBeforeDate = cert.getValidNotBeforeDate();
        // A missing date becomes an empty string through formatDate.
        String issuedOn = formatDate(validNotBeforeDate);
        ((TextView) certView.findViewById(R.id.cv_tv_issued_on)).setText(issuedOn);
        Date validNotAfterDate = cert.getValidNotAfterDate();
        String expiresOn = formatDate(validNotAfterDate);
        ((TextView) certView.findViewById(R.id.cv_tv_expires_on)).setText(expiresOn);
        if(x509cert != null) {
            ((TextView) certView.findViewById(R.id.cv_tv_sha256_fingerprint)).setText(fingerprint(x509cert, "SHA256"));
            ((TextView) certView.findViewById(R.id.cv_tv_sha1_fingerprint)).setText(fingerprint(x509cert, "SHA1"));
        }
        return certView;
    }

    @Override
    public void handleMessage(Message msg) {
        // A null message is answered with an application-error response.
        if(msg == null) {
            AppLog.info("CDHandler", "msg is null");
            sendResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
        } else {
            // msg.what indexes the constants directly, matching the ordinal() values the senders
            // use.
            MessageTypes type = MessageTypes.values()[msg.what];
            switch (type) {
                case SHOW_DETAIL_DIALOG:
                    // Posting moves dialog construction to a later turn of the main looper instead
                    // of running it inside dispatch.
                    post(this::showDetailDialog);
                    break;
                case CHECK_DETAIL_RESPONSE:
                    // A message that carries no response object is reported as an application
                    // error.
                    PromptParams.PromptResponseType response = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                    if (msg.obj != null) {
                        response = (PromptParams.PromptResponseType) msg.obj;
                    }
                    sendPromptResponse(response);
                    break;
                default:
                    AppLog.info("CDHandler", "Cannot run Message type:" + type);
                    sendResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
                    break;
            }

        }
    }

    private void showDetailDialog() {
        buildDialog();
    }

    private void sendResponse(PromptParams.PromptResponseType response){
        // dispatchMessage runs handleMessage synchronously on the calling thread, so the listener
        // receives the response before this returns.
        Message message = Message.obtain(this, MessageTypes.CHECK_DETAIL_RESPONSE.ordinal());
        message.obj = response;
        dispatchMessage(message);
    }

    private void sendPromptResponse(PromptParams.PromptResponseType response){
        // Every outcome, OK included, reaches the listener as a PromptErrorResponse with null as
        // its second argument.
        PromptErrorResponse errorResponse = new PromptErrorResponse(response, null);
        responder.onModelChanged(errorResponse);
    }

    void requestShowDetails() {
        // Dispatched synchronously; handleMessage then posts the dialog work to the main looper.
        Message msg = Message.obtain(this, MessageTypes.SHOW_DETAIL_DIALOG.ordinal());
        dispatchMessage(msg);
    }

    private void buildDialog() {
        final ArrayList<View> views = new ArrayList<>();
        final ArrayList<String> certificateNames = new ArrayList<>();
        // A chain takes priority; with neither a chain nor a certificate, both the spinner and the
        // dialog body are empty.
        if(certSource.getCertificateChain() != null) {
            X509Certificate[] certificateChain = certSource.getCertificateChain();
            ArrayList<X509Certificate> certificateArrayList = new ArrayList<>(Arrays.asList(certificateChain));
            for(X509Certificate x509cert : certificateArrayList) {
                SslCertificate cert = new SslCertificate(x509cert);
                views.add(buildCertView(cert, x509cert));
                // The spinner label is the common name, else the organisation, else the full
                // distinguished name; a certificate with an empty CN and an empty O is listed by
                // its whole DN.
                if (!cert.getIssuedTo().getCName().isEmpty()) {
                    certificateNames.add(cert.getIssuedTo().getCName());
                } else if (!cert.getIssuedTo().getOName().isEmpty()) {
                    certificateNames.add(cert.getIssuedTo().getOName());
                } else {
                    certificateNames.add(cert.getIssuedTo().getDName());
                }
            }
        } else if(certSource.getSslCertificate() != null) {
            SslCertificate cert = certSource.getSslCertificate();
            views.add(buildCertView(cert, null));
            if (!cert.getIssuedTo().getCName().isEmpty()) {
                certificateNames.add(cert.getIssuedTo().getCName());
            } else if (!cert.getIssuedTo().getOName().isEmpty()) {
                certificateNames.add(cert.getIssuedTo().getOName());
            } else {
                certificateNames.add(cert.getIssuedTo().getDName());
            }
        }
        // Names and views are added in the same order, so spinner position i matches views index
        // i.
        ArrayAdapter<String> SpinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, certificateNames);
        SpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner certDropDown = new Spinner(context);
        certDropDown.setId(R.id.cv_spinner);
        certDropDown.setAdapter(SpinnerArrayAdapter);

        certDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the selected certificate's view stays visible; GONE also removes the others
                // from layout.
                for(int i = 0; i < views.size(); i++) {
                    View certView = views.get(i);
                    if(i == position){
                        certView.setVisibility(View.VISIBLE);
                    }else {
                        certView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.addView(certDropDown);

        for(int i = 0; i < views.size(); i++) {
            View certView = views.get(i);
            // The first certificate starts visible, matching the spinner's initial selection.
            if (i == 0) {
                certView.setVisibility(View.VISIBLE);
            } else {
                certView.setVisibility(View.GONE);
            }
            view.addView(certView);
        }

        dialog.setView(view);
        dialog.setPositiveButton(R.string.CertificateDetailButton);
        // The listener gets only a weak reference to the dialog; pressing OK runs onOkClicked and
        // then dismisses.
        dialog.show(new DismissOnOkListener(new WeakReference<>(dialog)), false);
    }

    /**
     * Removing queued work first stops a pending showDetailDialog post from bringing the dialog up
     * after it has been dismissed.
     */
    void close() {
        // Pull all remaining messages
        removeCallbacksAndMessages(null);
        dialog.dismiss();
    }

}
