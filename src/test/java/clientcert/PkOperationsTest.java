package clientcert;

import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.apache.http.protocol.BasicHttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PkOperationsTest {

    /** The native key library is not here: the gateway's key challenge goes unanswered, without a crash. */
    @Test
    public void challengeUnansweredWithoutNativeLibrary() {
        assertNull(PkOperations.handleLandatoChallenge("AAEC", new BasicHttpContext(),
                RuntimeEnvironment.getApplication()));
    }
}
