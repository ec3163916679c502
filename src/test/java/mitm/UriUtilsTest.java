package mitm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UriUtilsTest {

    /** A literal percent sign in a query value is kept as it is, while the other values are still encoded. */
    @Test
    public void aPercentSignInTheQueryIsKept() {
        assertEquals("/offers?discount=50%&name=a+b", UriUtils.encodeUri("/offers?discount=50%&name=a b"));
    }
}
