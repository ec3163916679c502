/*
 * Shows a soft-token passcode and its countdown for a PIN passed in the launching intent. onCreate
 * reads the "Pin" extra, builds the layout, then creates a PasscodeRefresher with this activity as
 * its PasscodeDisplayCallback. The refresher reports new passcodes through onPasscodeUpdate and
 * failures through onError, and both write into the two text views. Leaving the screen cancels the
 * refresher and finishes the activity, so it has to be launched again with a PIN to show another
 * passcode.
 */
package com.pelvaro.client.Receiver.ui.activities.softtoken;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.softtoken.PasscodeRefresher;
import com.pelvaro.client.Receiver.repository.softtoken.PasscodeDisplayCallback;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

public class RSAShowPinPasscodeActivity extends AppCompatActivity implements PasscodeDisplayCallback
{
    /**
     * PIN read from the intent's "Pin" extra and passed unchanged to the refresher; it is null
     * when the extra is absent.
     */
    String pin;
    Context context;

    TextView tokenCodeView = null;
    TextView timeRemainingView = null;

    /**
     * Stays null when the refresher constructor throws, which is why onPause checks it before
     * cancelling.
     */
    PasscodeRefresher tokenGenerator = null;

    private void setUpPasscodeView()
    {
        setContentView(R.layout.rsashowpasscode);

        // Views are looked up before the refresher is built because the catch blocks below and
        // both callbacks write into them.
        tokenCodeView = findViewById(R.id.rsadefaultpasscodeTextViewTokenCode);
        timeRemainingView = findViewById(R.id.rsadefaultpasscodeTextViewTimeRemaining);

        try
        {
            tokenGenerator = new PasscodeRefresher(context, this, pin);
        }
        catch (InvalidParameterException ipe)
        {
            // Both library exceptions end in the same on-screen message, and the refresher stays
            // null.
            showErrorMessage(R.string.strRSAPasscodeErr);
        }
        catch (SecurIDLibException sle)
        {
            showErrorMessage(R.string.strRSAPasscodeErr);
        }
    }

    @Override
    public boolean onPasscodeUpdate(String passcode, int secondsRemaining)
    {
        tokenCodeView.setText(passcode);
        // The resource string is a format pattern filled with the seconds count, so 27 seconds
        // left puts 27 into its placeholder.
        String dateFormat = String.format(getResources().getString(R.string.strSecRemaining),secondsRemaining);
        timeRemainingView.setText(dateFormat);
        return true;
    }

    void showErrorMessage(int errorMessage)
    {
        // setText(int) takes a string resource id, so callers pass R.string values, not numeric
        // error codes.
        tokenCodeView.setText(errorMessage);
        timeRemainingView.setText("");
    }

    @Override
    public void onError(int error)
    {
        // Codes 11 to 15 get a specific message in the time line; any other code blanks both
        // lines.
        tokenCodeView.setText("");
        String message = "";
        // Error codes reported by the passcode refresher
        switch (error)
        {
            case 11:
                message = getResources().getString(R.string.strRSAUnknownErr);
                break;
            case 12:
                message = getResources().getString(R.string.strRSAInvalidPinErr);
                break;
            case 13:
                message = getResources().getString(R.string.strRSAInvalidPinLengthErr);
                break;
            case 14:
                message = getResources().getString(R.string.strRSAInvalidParameterErr);
                break;
            case 15:
                message = getResources().getString(R.string.strRSAExpiredTokenErr);
                break;
            default:
                break;
        }
        timeRemainingView.setText(message);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        final Intent intent = getIntent();
        // Without an intent there is no PIN to use, so the activity closes at once.
        if (intent != null){
            pin = intent.getStringExtra("Pin");
            setUpPasscodeView();
        }
        else
        {
            finish();
        }
    }

    protected void onPause(){
        super.onPause();
        if (tokenGenerator != null)
        {
            tokenGenerator.cancel();
        }
        // Finishing here means the passcode screen does not survive being backgrounded.
        finish();
    }
}
