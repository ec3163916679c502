/*
 * Empty marker type that declares no members.
 */
package com.pelvaro.hdx.client.gui;

public interface MarkerInterface {
}
