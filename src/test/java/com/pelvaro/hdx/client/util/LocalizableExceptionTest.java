package com.pelvaro.hdx.client.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** An exception made from plain message text prints that text. */
public class LocalizableExceptionTest {

    @Test
    public void printsItsMessageTextWithoutAnErrorKey() {
        LocalizableException e = new LocalizableException("Could not reach the server");
        assertEquals(LocalizableException.class.getName() + ": Could not reach the server", e.toString());
    }
}
