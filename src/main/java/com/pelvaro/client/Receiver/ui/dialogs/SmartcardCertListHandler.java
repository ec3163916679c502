/*
 * Shows a smartcard certificate picker dialog on the main thread and reports the user's choice to
 * the parent listener as an IntPromptResponse whose count holds the chosen certHandles index, or
 * -1 after a cancel. The constructor dispatches a show message at once, and handleMessage posts
 * the dialog build to the main looper. Only handles whose certificate parses are listed, and
 * button handlers map the clicked list position back through listHandleIndices. Each response to
 * the parent passes through sendResponse, handleMessage and deliverResponse, including failures
 * forwarded from the certificate detail view.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.cck.jsse.ssl.CertificateHandler;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.repository.smartcard.CertificateDetails;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.hdx.client.gui.DialogHelper;

import app.storeflow.CertListRequest;
import app.storeflow.IntPromptResponse;
import app.storeflow.PromptErrorResponse;
import app.storeflow.SslCertificateHolder;
import app.storeflow.ViewContext;

import ui.adapters.CertListAdapter;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class SmartcardCertListHandler extends Handler {
	/**
	 * The ordinal of each constant, not its type value, is used as Message.what and read back
	 * through values(), so reordering the constants changes which message is which.
	 */
	private enum MessageTypes {
		SHOW_CERT_PICKER_DIALOG(1),
		CHECK_USER_RESPONSE(2);

		@SuppressWarnings("unused")
		private int type = 0;

		private MessageTypes(int type) {
			this.type = type;
		}
	}

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Indices into this array, not list positions, are what the parent receives as the selected
	 * count.
	 */
	final String[] certHandles;
	/**
	 * Maps each list position to the index in certHandles of the certificate shown there.
	 */
	private final ArrayList<Integer> listHandleIndices = new ArrayList<Integer>();
	private final BaseDialog dialogBuilder;

	private final ModelListener responseCallback;
	private final CertListRequest certParams;

	/**
	 * Holds the certHandles index of the certificate the user confirmed, or -1 after a cancel.
	 */
	private int selectedIndex;
	/**
	 * At most one detail viewer is kept; opening another closes the old one, and release closes it
	 * too.
	 */
	private CertDetailHandler detailHandler = null;
	private final ModelListener<PromptErrorResponse> detailCallback;

	/**
	 * The handler is bound to the main looper, so the dialog build posted from handleMessage runs
	 * on the UI thread after this constructor returns.
	 */
	SmartcardCertListHandler(ViewContext<CertListRequest> viewContext) {
		super(viewContext.getContext().getMainLooper());
		this.context = viewContext.getContext();
		this.dialogBuilder = new BaseDialog(context, viewContext.getInflater());
		this.responseCallback = viewContext.getParent();
		this.certParams = viewContext.getModel();
		this.inflater = viewContext.getInflater();
		this.certHandles = certParams.getCertHandles();
		detailCallback = this::onDetailResult;
		sendMessage(MessageTypes.SHOW_CERT_PICKER_DIALOG);
	}

	/**
	 * Removing pending messages and callbacks drops a picker build that is posted but not yet run,
	 * so no dialog appears after release.
	 */
	void release() {
		removeCallbacksAndMessages(null);
		dialogBuilder.dismiss();
		if (detailHandler != null) {
			detailHandler.close();
		}
	}

	private View inflateCertList() {
		return inflater.inflate(R.layout.certlist, null);
	}

	private void showCertPicker() {
		showCertPickerDialog();
	}

	/**
	 * A USER_OK from the detail view is ignored so the picker stays open; any other result ends
	 * the prompt with that response type.
	 */
	private void onDetailResult(PromptErrorResponse response) {
		if (response.getResponseType() != PromptParams.PromptResponseType.USER_OK) {
			sendResponse(response.getResponseType());
		}
	}

	/**
	 * The clicked position is stored as the ListView's tag; the OK and View buttons read it back,
	 * and it stays null until an item is clicked.
	 */
	private static void onCertItemClick(AdapterView<?> listView, View view, int index, long id) {
		((ListView) listView).setTag(Integer.valueOf(index));
	}

	private void onPickerCancelled(DialogInterface dialogInterface) {
		selectedIndex = -1;
		sendResponse(PromptParams.PromptResponseType.USER_CANCEL);
	}

	/**
	 * dispatchMessage calls handleMessage on the calling thread at once instead of queueing the
	 * message.
	 */
	private void sendMessage(MessageTypes messageType) {
		Message msg = Message.obtain(this, messageType.ordinal());
		dispatchMessage(msg);
	}

	private void sendResponse(PromptParams.PromptResponseType responseType) {
		Message msg = Message.obtain(this, MessageTypes.CHECK_USER_RESPONSE.ordinal());
		msg.obj = responseType;
		dispatchMessage(msg);
	}

	/**
	 * selectedIndex must be set before this runs, since it becomes the response count the parent
	 * reads.
	 */
	private void deliverResponse(PromptParams.PromptResponseType responseType) {
		IntPromptResponse response = new IntPromptResponse(responseType, null);
		response.setCount(selectedIndex);
		responseCallback.onModelChanged(response);
	}
	private void showCertPickerDialog(){


		View certlistview = inflateCertList();
		dialogBuilder.setTitle(R.string.selectCertificateTitle);
		dialogBuilder.setView(certlistview);
		TextView badPinTextView = (TextView) certlistview.findViewById(R.id.incorrectPinText);;
		// A nonzero failure count shows the incorrect PIN notice above the list.
		if(certParams.getFailureCount() != 0)
			badPinTextView.setVisibility(View.VISIBLE);
		else
			badPinTextView.setVisibility(View.GONE);
		ArrayList< CertificateDetails> cda = new ArrayList< CertificateDetails>();

		for (int i = 0; i<this.certHandles.length; i++)
		{
			// A handle whose certificate cannot be read or parsed is logged and skipped. The
			// adapter can then hold fewer entries than certHandles, so listHandleIndices maps list
			// positions back to handle indices.
			try {
				byte[] certBytes = CertificateHandler.getX509CertFromHandle(certHandles[i]).getEncoded();
				ByteArrayInputStream byteStream = new ByteArrayInputStream(certBytes);
				X509Certificate x509Cert = null;
				try {
					CertificateFactory certFact = CertificateFactory
							.getInstance("X.509");
					x509Cert = (X509Certificate) certFact
							.generateCertificate(byteStream);
				} catch (java.security.cert.CertificateException e) {
					AppLog.error("ScardCertListHandler", AppLog.getStackTrace(e));
				}

				if (x509Cert != null) {
					cda.add(new CertificateDetails(x509Cert));
					listHandleIndices.add(i);
				} else {
					AppLog.error("ScardCertListHandler", "Failed to get certificate object for handle: "+certHandles[i]);
				}
			} catch (javax.security.cert.CertificateException e) {
				AppLog.error("ScardCertListHandler", AppLog.getStackTrace(e));
			}

		}

		CertificateDetails[] cia = new  CertificateDetails[cda.size()];

		cda.toArray(cia);

		ListView listView = (ListView) certlistview.findViewById(R.id.certslist);
		// The adapter is given only the parsed certificates, so its positions follow
		// listHandleIndices, not certHandles.
		listView.setAdapter(new CertListAdapter(context, cia));
		listView.setOnItemClickListener(SmartcardCertListHandler::onCertItemClick);

		dialogBuilder.setOnCancelListener(this::onPickerCancelled);
		dialogBuilder.setPositiveButton(com.pelvaro.clmsdk.R.string.strOk);
		dialogBuilder.setNegativeButton(com.pelvaro.clmsdk.R.string.strCancel);
		dialogBuilder.setNeutralButton(R.string.strViewCert);
		// The button listener gets the dialog through a weak reference rather than a strong one.
		dialogBuilder.show(new CertPickerButtonHandler(new WeakReference<BaseDialog>(dialogBuilder)), false);


	}
	@Override
	public void handleMessage(Message msg) {
		if (msg == null) {
			AppLog.info("ScardCertListHandler", "msg is null");
			sendResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
			return;
		}

		// msg.what holds an ordinal, so values()[msg.what] gives back the constant passed to
		// sendMessage or sendResponse.
		MessageTypes newMessageType = MessageTypes.values()[msg.what];
		switch (newMessageType) {
			case SHOW_CERT_PICKER_DIALOG:
				// Posting defers the dialog build to the main looper, since the show message
				// arrives through a synchronous dispatch from the constructor.
				post(this::showCertPicker);
				break;
			case CHECK_USER_RESPONSE:
				// A message sent without a response type is reported as an application error.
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
	private class CertPickerButtonHandler extends BaseDialog.WeakButtonListener {
		public CertPickerButtonHandler(WeakReference<BaseDialog> ref) {
			super(ref);
		}

		@Override
		public void onNegativeClick(DialogInterface dialog, int which) {
			selectedIndex = -1;
			sendResponse(PromptParams.PromptResponseType.USER_CANCEL);
		}

		@Override
		public void onPositiveClick(DialogInterface dialog, int which) {
			// A null tag means no item has been clicked yet, which is answered with a no-selection
			// message and leaves the dialog open.
			Integer index = (Integer)((ListView) dialogBuilder.findViewById(R.id.certslist)).getTag();
			if(index != null){
			    // For example, with three handles where the second fails to parse,
			    // listHandleIndices is [0, 2], so clicking list position 1 selects handle index 2.
			    if (index < listHandleIndices.size()) {
                    selectedIndex = listHandleIndices.get(index);
                    // The dispatch is synchronous, so the parent gets USER_OK before the dialog is
                    // dismissed.
                    sendResponse(PromptParams.PromptResponseType.USER_OK);
                    dialog.dismiss();
                }else {
                    AppLog.error("ScardCertListHandler", "The selected item index is out range: "+index);
                    DialogHelper.showMessageRes(context, 0, R.string.scCertificateSelectionFailed);
                }
			}else
				DialogHelper.showMessageRes(context, 0, R.string.scNoCertSelected);
		}

		@Override
		public void onNeutralClick(DialogInterface dialog, int which) {
			try {

				Integer index = (Integer) ((ListView) dialogBuilder.findViewById(R.id.certslist)).getTag();
				if (index != null) {
				    if (index < listHandleIndices.size()) {
                        // The handle is looked up again here and re-read, rather than reusing the
                        // certificate parsed when the list was built.
                        String hndl = certHandles[listHandleIndices.get(index)];
                        AppLog.debug("setSingleChoiceItems", hndl);
                        final byte[] certBytes = CertificateHandler.getX509CertFromHandle(hndl).getEncoded();
						ByteArrayInputStream byteStream = new ByteArrayInputStream(certBytes);
						X509Certificate x509Cert = null;

						// If parsing fails, x509Cert stays null and the detail view gets a null
						// certificate array instead of an error.
						try {
							CertificateFactory certFact = CertificateFactory.getInstance("X.509");
							x509Cert = (X509Certificate) certFact.generateCertificate(byteStream);
							SslCertificate certificate = new SslCertificate(x509Cert);
						} catch (java.security.cert.CertificateException e) {
							AppLog.error("ScardCertListHandler", AppLog.getStackTrace(e));
						}

						// Results from the detail view come back through detailCallback to
						// onDetailResult.
						ViewContext<SslCertificateHolder> detailContext = new ViewContext<>(context, inflater,
								new SslCertificateHolder("", x509Cert == null ? null : new X509Certificate[] {x509Cert}, null), detailCallback);
						// Closing the previous viewer first keeps only one certificate detail view
						// open.
						if(detailHandler != null)
							detailHandler.close();
						detailHandler = new CertDetailHandler(detailContext);
						detailHandler.requestShowDetails();
                    } else {
                        AppLog.error("ScardCertListHandler", "The selected item index is out range: "+index);
                        DialogHelper.showMessageRes(context, 0, R.string.scCertificateSelectionFailed);
                    }
				} else {
                    DialogHelper.showMessageRes(context, 0, R.string.scNoCertSelectedToView);
                }
			} catch (javax.security.cert.CertificateException e) {
				AppLog.error("ScardCertListHandler", AppLog.getStackTrace(e));
			}
		}
	}
}
