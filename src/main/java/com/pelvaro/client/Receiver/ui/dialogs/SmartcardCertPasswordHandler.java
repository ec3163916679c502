/*
 * Asks for the password of one smartcard certificate and returns it to the parent ModelListener as
 * a PasswordPromptResponse. The constructor resolves the certificate from its handle once,
 * prepares one CertDetailHandler for it and dispatches the show message, which posts
 * showPasswordDialog onto the main looper. The dialog shows the certificate's name and a button
 * that opens the detail view. OK, Cancel and dialog cancel set password and go through
 * sendResponse into handleMessage and deliverResponse.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.cck.jsse.ssl.CertificateHandler;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.CertPasswordRequest;
import app.storeflow.PasswordPromptResponse;
import app.storeflow.PromptErrorResponse;
import app.storeflow.SslCertificateHolder;
import app.storeflow.ViewContext;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.cert.CertificateException;

public class SmartcardCertPasswordHandler extends Handler {
	/**
	 * As in the other handlers, msg.what carries the ordinal, so SHOW_GET_CERT_PASSWORD_DIALOG
	 * travels as 0.
	 */
	private enum MessageTypes {
		SHOW_GET_CERT_PASSWORD_DIALOG(1),
		CHECK_USER_RESPONSE(2),
		SHOW_CERT_DETAIL_DIALOG(3);

		@SuppressWarnings("unused")
		private int type = 0;

		private MessageTypes(int type) {
			this.type = type;
		}
	}

	private final Context context;
	private final LayoutInflater inflater;
	private final String certHandle;
	/**
	 * Static, so all instances share it, and each constructor replaces it with the manager from
	 * its own context.
	 */
	private static InputMethodManager inputMethodManager;
	/**
	 * Null after a cancel, the typed non-empty text after OK. deliverResponse sends whatever it
	 * holds.
	 */
	private String password;
	/**
	 * Set by inflatePasswordView. PasswordButtonHandler reads it in its constructor, so the view
	 * must be inflated before that handler is created, which is the order showPasswordDialog
	 * follows.
	 */
	View certView = null;

	private Map<String, String> passwordCache = new HashMap<String, String>();
	private final ModelListener responseCallback;
	private final CertPasswordRequest certParams;
	/**
	 * This field and sslCertificate stay null if the handle cannot be resolved or parsed. The name
	 * label then keeps its layout text, and the detail holder gets a null array.
	 */
	private X509Certificate certificate = null;
	private SslCertificate sslCertificate = null;
	/**
	 * Created once in the constructor and reused for every View Certificate click.
	 */
	private final CertDetailHandler detailHandler;
	private final ModelListener<PromptErrorResponse> detailCallback;

	SmartcardCertPasswordHandler(ViewContext<CertPasswordRequest> viewContext) {
		super(viewContext.getContext().getMainLooper());
		this.context = viewContext.getContext();
		this.dialogBuilder = new BaseDialog(context, viewContext.getInflater());
		this.responseCallback = viewContext.getParent();
		this.certParams = viewContext.getModel();
		this.inflater = viewContext.getInflater();
		this.certHandle = certParams.getCertHandle();
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The first catch takes parse errors from CertificateFactory. The second takes
		// javax.security.cert errors from resolving or encoding the handle.
		try {
			byte[] certBytes = CertificateHandler.getX509CertFromHandle(certHandle).getEncoded();
			ByteArrayInputStream byteStream = new ByteArrayInputStream(certBytes);

			CertificateFactory certFact = CertificateFactory
					.getInstance("X.509");
			certificate = (X509Certificate) certFact
					.generateCertificate(byteStream);
			sslCertificate = new SslCertificate(certificate);


		} catch (java.security.cert.CertificateException e) {
			AppLog.error("ScardCertListHandler", AppLog.getStackTrace(e));
		} catch (CertificateException e) {
			AppLog.error("ScardCertListHandler", AppLog.getStackTrace(e));
		}
		// Assigned before detailContext is built, because that context takes it as the detail
		// dialog's listener.
		detailCallback = this::onDetailResult;
		ViewContext<SslCertificateHolder> detailContext = new ViewContext<>(context, viewContext.getInflater(),
				new SslCertificateHolder("", certificate == null ? null : new X509Certificate[] {certificate}, null), detailCallback);
		detailHandler = new CertDetailHandler(detailContext);
		// Handled synchronously; the dialog itself opens later, from the Runnable posted to the
		// main looper.
		sendMessage(MessageTypes.SHOW_GET_CERT_PASSWORD_DIALOG);
	}

	void release() {
		// Pending posts are removed first, so a queued showPasswordDialogLater cannot reopen the
		// dialog after release.
		removeCallbacksAndMessages(null);
		dialogBuilder.dismiss();
		detailHandler.close();
		this.passwordCache.clear();
	}

	private View inflatePasswordView() {
		certView = inflater.inflate(R.layout.certpassword, null);
		return certView;
	}

	private void showPasswordDialogLater() {
		showPasswordDialog();
	}

	/**
	 * A USER_OK from the detail view only returns to the password dialog. Any other type ends the
	 * prompt with that type.
	 */
	private void onDetailResult(PromptErrorResponse response) {
		if (response.getResponseType() != PromptParams.PromptResponseType.USER_OK) {
			sendResponse(response.getResponseType());
		}
	}

	private void onViewCertificate(View view) {
		this.detailHandler.requestShowDetails();
	}

	/**
	 * Hides the keyboard through the password view's window token before reporting the cancel with
	 * a null password.
	 */
	private void onPasswordCancelled(View view, DialogInterface dialogInterface) {
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		password = null;
		sendResponse(PromptParams.PromptResponseType.USER_CANCEL);
		dialogInterface.dismiss();
	}

	private void sendMessage(MessageTypes messageType) {
		Message msg = Message.obtain(this, messageType.ordinal());
		dispatchMessage(msg);
	}

	private void sendResponse(PromptParams.PromptResponseType responseType) {
		Message msg = Message.obtain(this, MessageTypes.CHECK_USER_RESPONSE.ordinal());
		msg.obj = responseType;
		dispatchMessage(msg);
	}

	private void deliverResponse(PromptParams.PromptResponseType responseType) {
		PasswordPromptResponse response = new PasswordPromptResponse(responseType, null);
		response.setText(password);
		responseCallback.onModelChanged(response);
	}

	/**
	 * Assigned in the constructor and reused: each showPasswordDialog call sets the title, view
	 * and buttons on this same dialog.
	 */
	private final BaseDialog dialogBuilder;
	private class PasswordButtonHandler extends BaseDialog.WeakButtonListener {
		EditText passwordField = null;

		public PasswordButtonHandler(WeakReference<BaseDialog> ref) {
			super(ref);
			// Reads certView, so it depends on showPasswordDialog having inflated the view first.
			passwordField = (EditText) certView.findViewById(R.id.passwordField);
		}

		@Override
		public void onNegativeClick(DialogInterface dialog, int which) {
			inputMethodManager.hideSoftInputFromWindow(certView.getWindowToken(), 0);
			password = null;
			sendResponse(PromptParams.PromptResponseType.USER_CANCEL);
			dialog.dismiss();
		}

		@Override
		public void onPositiveClick(DialogInterface dialog, int which) {
			// An empty field shows the incorrect-PIN text and sends nothing. For example, OK on ""
			// leaves the dialog undismissed, while OK on "1234" sends USER_OK with that text.
			String passwd = passwordField.getText().toString();
			if(!TextUtils.isEmpty(passwd)) {
				inputMethodManager.hideSoftInputFromWindow(certView.getWindowToken(), 0);
				password = passwd;
				sendResponse(PromptParams.PromptResponseType.USER_OK);
				dialog.dismiss();
			}
			else
			{
				TextView badPinTextView = (TextView) certView.findViewById(R.id.incorrectPinText);
				badPinTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showPasswordDialog() {
		View passwordView = inflatePasswordView();
		TextView badPinTextView = (TextView) passwordView.findViewById(R.id.incorrectPinText);;
		// A non-zero failure count shows the incorrect-PIN text from the start; zero hides it.
		if(certParams.getFailureCount() != 0)
			badPinTextView.setVisibility(View.VISIBLE);
		else
			badPinTextView.setVisibility(View.GONE);

		TextView textcertName = (TextView) passwordView.findViewById(R.id.certName);
		// The label falls back from the subject's common name to its organization and then to the
		// full distinguished name. For example, with no CN but O set, the organization is shown.
		if(this.sslCertificate != null) {
			if(!this.sslCertificate.getIssuedTo().getCName().isEmpty())
			{
				textcertName.setText(this.sslCertificate.getIssuedTo().getCName());
			}
			else if(!this.sslCertificate.getIssuedTo().getOName().isEmpty())
			{
				textcertName.setText(this.sslCertificate.getIssuedTo().getOName());
			}
			else
			{
				textcertName.setText(this.sslCertificate.getIssuedTo().getDName());
			}

		}
		Button btnViewCertificate = (Button) passwordView.findViewById(R.id.viewCertificateBtn);
		btnViewCertificate.setOnClickListener(this::onViewCertificate);
		// The title is formatted with the certificate handle taken from the request.
		dialogBuilder.setTitle(String.format(context.getString(R.string.scEnterCertPasswordTitle), certHandle));
		dialogBuilder.setView(passwordView);
		dialogBuilder.setPositiveButton(com.pelvaro.clmsdk.R.string.strOk);
		dialogBuilder.setNegativeButton(com.pelvaro.clmsdk.R.string.strCancel);

		// The lambda captures passwordView, so the cancel path can hide the keyboard from that
		// view's window.
		dialogBuilder.setOnCancelListener(dialogInterface -> onPasswordCancelled(passwordView, dialogInterface));


		dialogBuilder.show(new PasswordButtonHandler(new WeakReference<BaseDialog>(dialogBuilder)), false);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg == null) {
			AppLog.info("ScardCertListHandler", "msg is null");
			sendResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
			return;
		}

		// msg.what is the ordinal sent by sendMessage or sendResponse, used as an index into
		// values().
		MessageTypes newMessageType = MessageTypes.values()[msg.what];
		switch (newMessageType) {
			// No action here; the detail view is opened directly by onViewCertificate through
			// detailHandler.
			case SHOW_CERT_DETAIL_DIALOG:
				break;
			case SHOW_GET_CERT_PASSWORD_DIALOG:
				post(this::showPasswordDialogLater);
				break;
			case CHECK_USER_RESPONSE:
				// A message without a response type is reported as APPLICATION_ERROR_OCCURRED,
				// with password as it stands.
				PromptParams.PromptResponseType responseType = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
				Object obj = msg.obj;
				if (obj != null){
					responseType = (PromptParams.PromptResponseType)obj;
				}
				deliverResponse(responseType);
				break;
			default:
				AppLog.info("ScardCertListHandler", "Cannot run Message type:" + newMessageType);
				sendResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
				break;
		}
	}
}
