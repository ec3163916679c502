package com.pelvaro.hdx.client;

/** Receives ActionEvents. */
public interface ActionListener {
    void actionPerformed(ActionEvent event);
}
