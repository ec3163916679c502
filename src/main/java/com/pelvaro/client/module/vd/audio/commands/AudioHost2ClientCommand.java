/*
 * Contract for audio commands sent from host to client: initialise parses a body from the stream
 * given its already-read header.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.io.IOException;

public interface AudioHost2ClientCommand
{
    AudioCommandHeader getVdCommandHeader();

    void initialise(AudioCommandHeader vdCommandHeader, VirtualStream vsStream)
        throws EOFException, IOException;
}
