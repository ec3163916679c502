/*
 * Routes a prompt request to the prompt class for its request type and returns that class's
 * response as the model type S. Each call builds a new prompt object with the stored context and
 * inflater and casts the request to the holder type that prompt takes. It casts the result to S
 * without a check, so the caller must pair each type with the matching request and response
 * classes.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.contracts.ViewContract;
import com.pelvaro.client.Receiver.contracts.ModelContract;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.CertListRequest;
import app.storeflow.CertPasswordRequest;
import app.storeflow.LabelHolder;
import app.storeflow.SslCertificateHolder;
import app.storeflow.StringSetHolder;
import app.storeflow.TextParams;
import app.storeflow.ElementList;
import app.storeflow.ValueParams;

/**
 * Dispatcher class simply takes a type and a view contract, and dispatches it to the
 * appropriate handler class. Handlers are expected to respond to certain contract
 * view types.
 *
 */
public class PromptFactory<T extends ViewContract, S extends ModelContract> {

    private final Context context;

    private final LayoutInflater inflater;

    public PromptFactory(Context context, LayoutInflater inflater) {

        this.context = context;
        this.inflater = inflater;
    }


    /**
     * Dispatches a call for a prompt to the relevant prompting class.
     * Returns null if there is no prompt for the type.
     */
    public S dispatch(PromptContract.RequestType type, T request) {

        // Stays null for types with no case, which the default branch only logs.
        S rc = null;
        switch (type) {

        	// LoginPrompt blocks this thread until its handler reports an answer or 300 seconds
        	// pass. It then returns a copy of that response, or a TIMEOUT_OCCURRED or
        	// EXCEPTION_THROWN response.
        	case LOGIN: {
        		LoginPrompt prompt = new LoginPrompt(context, inflater);
        		rc = (S) prompt.prompt(type, (ElementList) request);
        		break;
        	}
            // The three certificate types share one prompt; the request must be an
            // SslCertificateHolder, or the cast throws ClassCastException.
            case CERT_WARNING:
			case CERT_SSL_ERROR:
			case CERT_SSL_ERROR_STRICT: {
                CertPrompt dialog = new CertPrompt(context, inflater);
                rc = (S) dialog.show(type, (SslCertificateHolder) request);
                break;
            }
            case USER_SELECTOR: {
                SelectorPrompt dialog = new SelectorPrompt(context, inflater);
                rc = (S) dialog.show(type, (StringSetHolder) request);
                break;
            }
            case DEMO_REGISTRATION: {
                DemoPrompt dialog = new DemoPrompt(context, inflater);
                rc = (S) dialog.show(type, (TextParams) request);
                break;
            }
            // Like the login case, the smartcard list and password prompts wait up to 300 seconds
            // on a latch before returning.
            case CERT_LIST: {
				SmartcardCertListPrompt prompt = new SmartcardCertListPrompt(context, inflater);
				rc = (S) prompt.prompt(type, (CertListRequest) request);
				break;
			}
			case CERT_PASSWORD:
				SmartcardCertPasswordPrompt prompt = new SmartcardCertPasswordPrompt(context, inflater);
				rc = (S) prompt.prompt(type, (CertPasswordRequest)request);
				break;
			case NTLM_LOGIN:
            	NtlmLoginPrompt ntlmLoginPrompt = new NtlmLoginPrompt(context, inflater);
        		rc = (S) ntlmLoginPrompt.promptUser(type, (ValueParams) request);
        		break;
			case LOCK_DIALOG:
			case UNLOCK_DIALOG:
				WebViewDialogPrompt webViewDialogPrompt = new WebViewDialogPrompt(context, inflater);
				rc = (S) webViewDialogPrompt.promptUser(type, (LabelHolder) request);
				break;
			default:
            	AppLog.warn("PromptFactory", "No Prompt Provider for type:" + type);
        }

        return rc;
    }
}
