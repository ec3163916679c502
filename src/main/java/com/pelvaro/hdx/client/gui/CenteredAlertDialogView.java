package com.pelvaro.hdx.client.gui;

/**
 * This is the abstraction for the in-session dialog that is used across HDX.
 */
public class CenteredAlertDialogView {
}
