/*
 * Loads a service record from a content URI and registers its stores. It opens the stream through
 * the request's ContentResolver, creates an account document parser, parses the stream and
 * generates an AccountDocument. It then adds the document's stores to the store repository under
 * "ServiceRecord" and reports success with the document. Each failing step logs the stack trace,
 * reports its own ErrorType to the use-case callback and returns early, so a run reports a single
 * result.
 */
package app.servicerecord;

import android.content.ContentResolver;
import android.net.Uri;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.parsers.DocumentParser;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.IoUtils;

import app.storeflow.ContentRequest;
import app.storeflow.ServiceRecordResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ServiceRecordUseCase extends UseCase<ContentRequest, ServiceRecordResponse>
{
    /**
     * Error responses carry no document and always use SERVICE_RECORD_INVALID_ERROR; only the
     * ErrorType tells the failures apart.
     */
    private void sendErrorResult(ErrorType errorType)
    {
        ServiceRecordResponse response = new ServiceRecordResponse(null, ResponseType.SERVICE_RECORD_INVALID_ERROR, errorType);
        getUseCaseCallback().onError(response);
    }

    private void sendSuccessResult(AccountDocument accountDocument)
    {
        ServiceRecordResponse response = new ServiceRecordResponse(accountDocument, ResponseType.SERVICE_RECORD_PARSE_UPDATE_DB_SUCCESS, null);
        getUseCaseCallback().onSuccess(response);
    }

    @Override
    protected void executeUseCase()
    {
        AccountDocument doc;

        ContentRequest contentRequest = getRequest();
        ContentResolver resolver = getRequest().getResolver();
        Uri uri = contentRequest.getUri();

        InputStream input;

        try
        {
            // requireNonNull guards against the resolver returning no stream; failures caught here
            // map to SERVICE_RECORD_FILE_NOT_FOUND.
            input = IoUtils.requireNonNull(resolver.openInputStream(uri), "Failed to open stream " + uri.toString());
            IoUtils.closeThen(input, "ServiceRecordHandler", uri.toString(), null);
        }
        catch (IOException e)
        {
            AppLog.error("ServiceRecordHandler", AppLog.getStackTrace(e));
            sendErrorResult(ErrorType.SERVICE_RECORD_FILE_NOT_FOUND);
            return;
        }

        DocumentParser<AccountDocument> parser;

        try
        {
            // Creating the parser can fail with XmlPullParserException, which is reported as a
            // parser instantiation error, distinct from the parsing error below.
            parser = DependencyFactory.createAccountParser();
        }
        catch (XmlPullParserException e)
        {
            AppLog.error("ServiceRecordHandler", AppLog.getStackTrace(e));
            sendErrorResult(ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION);
            return;
        }

        try
        {
            parser.parse(input);
        }
        catch (ParserException e)
        {
            AppLog.error("ServiceRecordHandler", AppLog.getStackTrace(e));
            sendErrorResult(ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION);
            return;
        }

        // generate is only reached after parse has completed without a ParserException.
        doc = parser.generate();

        // The stores are added to the repository before the success callback runs, so anything
        // reacting to success already finds them stored.
        List<Store> stores = doc.getStores(null, false);
        DependencyFactory.createStoreRepository().addStores("ServiceRecord", stores);
        sendSuccessResult(doc);
    }
}
