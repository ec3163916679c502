/*
 * Reads a show-keyboard command through the static factory: a 2-byte keyboard type, then one byte
 * in which any non-zero value sets the extended-keyboard flag.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCommandShowKeyboard
{
    private int m_keyboardType;
    private boolean m_bShowExtendedKeyboard;
 
    public static MRVCCommandShowKeyboard createFromStream(VirtualStream vs) throws EOFException
    {
        MRVCCommandShowKeyboard commandShowKeyboard = new MRVCCommandShowKeyboard();
        
        commandShowKeyboard.m_keyboardType = vs.readInt2();
        commandShowKeyboard.m_bShowExtendedKeyboard = vs.readByte() == 0 ? false : true ;
        return commandShowKeyboard;
    }
}
