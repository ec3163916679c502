/*
 * Answers the TLS layer's two smartcard callbacks: selectCertificateByHandle picks which card
 * certificate to use and getSmartcardPIN supplies its PIN, prompting through dialogs when needed.
 * Both share selectedHandle, savedPin, hasSavedPin and pinAttempts. The PIN prompt is built from
 * the handle that selection stored, and once a PIN is saved, later selections reuse that handle
 * without showing the list. A cancelled PIN prompt clears the selection so the next handshake asks
 * again. reset only zeroes the attempt counter and returns the socket factory to its default mode.
 */
package com.pelvaro.client.Receiver.repository.smartcard;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.cck.jsse.ssl.CertificateHandler;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;
import com.pelvaro.cck.jsse.ssl.SmartcardPINCallback;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.injection.CSSLSocketFactory;
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.hdx.client.gui.DialogHelper;

import app.storeflow.CertListRequest;
import app.storeflow.IntPromptResponse;
import app.storeflow.CertPasswordRequest;
import app.storeflow.PasswordPromptResponse;

import java.net.Socket;
import java.util.ArrayList;

import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public class SmartcardCertificateSelector implements ClientCertificateSelector, SmartcardPINCallback
{
    public static final int DEFAULT_INDEX = 0;
    
    /**
     * Created on the first getInstance call and then shared, so the fields below persist from one
     * handshake to the next.
     */
    private static SmartcardCertificateSelector instance = null;
    
    String selectedHandle = null;
    boolean hasSavedPin = false;
    int pinAttempts = 0;
    String savedPin = null;

    public static SmartcardCertificateSelector getInstance()
    {
        if (instance == null)
        {
            instance = new SmartcardCertificateSelector();
        }
        return instance;
    }

    private static void showNoCertificatesMessage(final Activity activity)
    {
        DialogHelper.showMessageRes(activity, 0, R.string.scNoValidCertificates);
    }

    public void reset()
    {
        pinAttempts = 0;
        CSSLSocketFactory.getInstance().useDefaultMode();
    }

    /**
     * Returns, in input order, the non-null handles whose certificates are within their validity
     * period now; expired and not-yet-valid ones are logged and skipped. Any other
     * CertificateException ends the whole scan, and only the handles accepted before it are
     * returned. A null array gives an empty list.
     */
    ArrayList<String> fetchValidHandles(String[] handles)
    {
        ArrayList<String> validHandles = new ArrayList<String>();

        try
        {
            if(handles != null)
            {
                for (String handle : handles)
                {
                    AppLog.debug("fetchHandlesOfValidCert", "Checking the validity of certificate with handle: " + handle);
                    if (handle != null)
                    {
                        X509Certificate x509Certificate = getX509Certificate(handle);
                        try
                        {
                            x509Certificate.checkValidity();
                            validHandles.add(handle);
                        }
                        catch (CertificateExpiredException e)
                        {
                            AppLog.debug("fetchHandlesOfValidCert", "Expired certificate: with handle " + handle);
                        }
                        catch (CertificateNotYetValidException e)
                        {
                            AppLog.debug("fetchHandlesOfValidCert", "Not yet valid certificate: with handle " + handle);
                        }
                    }
                }
            }
        }
        catch (CertificateException e)
        {
            AppLog.error("SmartcardCertificateSel", AppLog.getStackTrace(e));
            AppLog.debug("fetchHandlesOfValidCert", "Could not check the validity of certificates");
        }

        return validHandles;
    }

    /**
     * Linear search using equals; returns -1 when absent, and selectCertificateByHandle passes
     * that back as no selection. handles must be non-null, with no null entry before the match.
     */
    int indexOfHandle(String handle, String[] handles)
    {
        for (int i = 0; i < handles.length; i++)
        {
            if (handles[i].equals(handle))
            {
                return i;
            }
        }
        return -1;
    }

    protected X509Certificate getX509Certificate(String handle) throws CertificateException
    {
        return CertificateHandler.getX509CertFromHandle(handle);
    }

    @Override
    public String getSmartcardPIN()
    {
        AppLog.debug("getSmartcardPIN", "Entry");

        // Once a PIN is saved it is returned without prompting; the prompt below runs only when no
        // PIN is held.
        if (hasSavedPin && savedPin != null)
        {
            AppLog.info("getSmartcardPIN", "Using already saved smart card cred");
        }
        else
        {
            // The dialog gets the selected handle and the count of PINs entered so far for it.
            CertPasswordRequest request = new CertPasswordRequest(selectedHandle, pinAttempts);

            PasswordPromptResponse response =
                (PasswordPromptResponse) DialogActivity.awaitDialogResult(PromptContract.RequestType.CERT_PASSWORD, request);

            if(response.getResponseType() == PromptResponseType.USER_OK)
            {
                savedPin = response.getText();
            }
            else
            {
                savedPin = null;
            }


            // Any non-OK response is treated as a cancel. The selection and counter are cleared so
            // the next selectCertificateByHandle shows the certificate list again, and null is
            // returned to the caller.
            if (savedPin != null)
            {
                pinAttempts++;
                hasSavedPin = true;
            }
            else
            {
                selectedHandle = null;
                hasSavedPin = false;
                pinAttempts = 0;
            }
        }

        return savedPin;
    }

    @Override
    public int selectCertificateByHandle(final String[] handles, Socket socket)
    {
        AppLog.debug("selectCertByHandle", "selectCertificateByHandle");

        int selectedItem = -1;

        // With a saved PIN the earlier choice is reused: its position in the current handles array
        // is returned, or -1 if the card no longer offers that handle.
        if (hasSavedPin && selectedHandle != null)
        {
            selectedItem = indexOfHandle(selectedHandle, handles);
        }
        else
        {
            // find the number of valid certificates
            final ArrayList<String> validHandles = fetchValidHandles(handles);

            // Drops handles whose details equal an earlier certificate's, keeping the first. i
            // steps back after the remove so the handle shifted into slot i is not skipped: with
            // A, B, C where B duplicates A, removing B at i=1 resets i to 0, and the loop moves on
            // to C at 1. A handle that fails to load here is skipped but stays in validHandles.
            ArrayList<CertificateDetails> certificateDetailsArrayList = new ArrayList<CertificateDetails>();
            for (int i = 0; i < validHandles.size(); i++)
            {
                String handle = validHandles.get(i);
                X509Certificate cert;

                try
                {
                    cert = getX509Certificate(handle);
                }
                catch (CertificateException e)
                {
                    AppLog.error("SmartcardCertificateSel", AppLog.getStackTrace(e));
                    continue;
                }

                CertificateDetails details = new CertificateDetails(cert);
                if (certificateDetailsArrayList.contains(details))
                {
                    AppLog.debug("selectCertByHandle", "Certificate Duplication : " + details);
                    validHandles.remove(i);
                    i--;
                }
                else
                {
                    certificateDetailsArrayList.add(details);
                }
            }


            int certCount = validHandles.size();
            AppLog.debug("selectCertByHandle", "Number of valid certificates: " + certCount);

            // One valid certificate is chosen without a prompt, none shows a message and returns
            // -1, and two or more go to the list dialog.
            if(certCount != 0)
            {
                if (certCount == 1)
                {
                    selectedHandle = validHandles.get(0);
                    selectedItem = indexOfHandle(selectedHandle, handles);
                }
                else
                {

                    // The dialog returns an index into this filtered array, not into handles, so
                    // the chosen handle is mapped back with indexOfHandle.
                    final String[] handlesArrayOfValidCerts = new  String[certCount];
                    validHandles.toArray(handlesArrayOfValidCerts);

                    CertListRequest request = new CertListRequest(handlesArrayOfValidCerts, pinAttempts);

                    IntPromptResponse response = (IntPromptResponse) DialogActivity.awaitDialogResult(PromptContract.RequestType.CERT_LIST, request);

                    int selectedIndex;
                    switch (response.getResponseType())
                    {
                        case USER_OK:
                            selectedIndex = response.getCount();
                            break;
                        default:
                            selectedIndex = -1;
                            break;
                    }

                    // Picking a different certificate than the one remembered restarts the attempt
                    // count. A cancel or an out-of-range index also zeroes it, keeps the old
                    // selectedHandle and leaves selectedItem at -1.
                    if (selectedIndex != -1)
                    {
                        if (selectedIndex < handlesArrayOfValidCerts.length)
                        {
                            String newSelectedHandle = handlesArrayOfValidCerts[selectedIndex];
                            if (!TextUtils.isEmpty(selectedHandle) && !selectedHandle.equalsIgnoreCase(newSelectedHandle))
                            {
                                pinAttempts = 0;
                            }
                            selectedHandle = handlesArrayOfValidCerts[selectedIndex];
                            selectedItem = indexOfHandle(selectedHandle, handles);
                        }
                        else
                        {
                            AppLog.error("selectCertByHandle", "The selected item index is out range: " + selectedIndex);
                            pinAttempts = 0;
                        }
                    }
                    else
                    {
                        pinAttempts = 0;
                    }
                }
            }
            else
            {
                AppLog.debug("selectCertByHandle", "No valid certificates found");

                // The message is posted with runOnUiThread, and this method returns -1 without
                // waiting for it.
                final Activity activity = CitrixApplication.getApplication().getCurrentActivity();
                activity.runOnUiThread(() -> showNoCertificatesMessage(activity));
            }
        }

        AppLog.debug("selectCertByHandle", "Selected index = " + selectedItem);
        return selectedItem;
    }
}
