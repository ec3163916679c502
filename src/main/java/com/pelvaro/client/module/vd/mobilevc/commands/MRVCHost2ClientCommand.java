/*
 * Host command contract: initialise() takes the header and reads the body from the stream, and
 * getVdCommandHeader() returns that header.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.io.IOException;

public interface MRVCHost2ClientCommand
{
    VdCommandHeader getVdCommandHeader();

    void initialise(VdCommandHeader commandHeader, VirtualStream vs) throws EOFException, IOException;
}
