/*
 * Tells whether a message contains both the words "change" and "wait" as separate whole words,
 * ignoring case; any failure, such as a null message, yields false.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import java.util.Arrays;
import java.util.List;

public class PasscodeMessageChecker {

    private static final List<CharSequence> WAIT_KEYWORDS = Arrays.asList("change", "wait");

    public static boolean containsChangeAndWait(String message) {
        try {
            // Splits on periods, commas, spaces and newlines, so "Please wait, then change PIN."
            // gives please, wait, an empty string, then, change, pin, and the check passes.
            List<String> messageList = Arrays.asList(message.toLowerCase().split("[., \n]"));
            return messageList.containsAll(WAIT_KEYWORDS);
        } catch (Exception ignored) {
        }

        return false;
    }
}
