/*
 * Builds an email field and a first name field into a LinearLayout, then validates bad input and
 * good input and collects the values. With both fields invalid, validateAll returns -1 and sets an
 * error text on each EditText. With both valid it returns 0, and collectValues fills a map keyed
 * by each element's name.
 */
package com.pelvaro.client.Receiver.ui.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sign-up form of the login dialogs: fields added to a layout, checked, then collected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogFormTest {

    @Test
    public void formShowsErrorsUntilFilledThenCollectsValues() {
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        List<EditTextElement> fields = Arrays.asList(new EmailElement("email"), new FirstNameElement("first"));
        // addEditTexts adds one child per element in list order, so index 0 is the email field and
        // index 1 the first name field.
        EditTextElement.addEditTexts(layout, fields);
        EditText email = (EditText) layout.getChildAt(0);
        EditText first = (EditText) layout.getChildAt(1);

        email.setText("not-an-address");
        // The < character makes the first name invalid.
        first.setText("Ann<");
        assertEquals(-1, EditTextElement.validateAll(fields));
        assertEquals("Enter a valid e-mail address", email.getError().toString());
        // Both fields carry an error after one validateAll call, so validation does not stop at
        // the first failure. The first name error begins with the characters it forbids.
        assertTrue(first.getError().toString().startsWith("A first name can't contain any of !@#"));

        email.setText("ann@example.com");
        first.setText("Ann");
        assertEquals(0, EditTextElement.validateAll(fields));
        Map<String, String> values = new HashMap<>();
        // Values are keyed by the name each element was built with, email and first.
        EditTextElement.collectValues(fields, values);
        assertEquals("ann@example.com", values.get("email"));
        assertEquals("Ann", values.get("first"));
    }
}
