/*
 * An empty class with no fields or methods.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

public class TwiGroupInfo {
}
