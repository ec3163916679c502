package app.servicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.AccountView;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A file that is no service record, read through the import presenter, is an error and shows no account (StoreJobTest imports a good one). */
@RunWith(RobolectricTestRunner.class)
public class ServiceRecordImportTest {
    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    /** Imports the file as the presenter does and returns what its view is shown (the account, or null), with the error if any. */
    private AccountDocument importRecord(String content, AtomicReference<ErrorType> error) throws Exception {
        File file = File.createTempFile("record", ".cr");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        AtomicReference<AccountDocument> shown = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        AccountView view = new AccountView() {
            @Override
            public void showAccountList() {
            }

            @Override
            public void onLoadingChanged(boolean loading) {
            }

            @Override
            public void showAccountDetails(AccountDocument account) {
                shown.set(account);
                done.countDown();
            }

            @Override
            public void onError(ErrorType e) {
                error.set(e);
            }
        };
        ReceiverModule.createServiceRecordPresenter(view).writeDocument("user@example.com", Uri.fromFile(file),
                RuntimeEnvironment.getApplication().getContentResolver());
        for (int i = 0; i < 1200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
        return shown.get();
    }

    @Test
    public void aBrokenRecordIsAnError() throws Exception {
        AtomicReference<ErrorType> error = new AtomicReference<>();
        assertNull(importRecord("<Other/>", error));
        assertEquals(ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, error.get());
    }
}
