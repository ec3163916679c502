package com.pelvaro.client.module;

/**
 * This interface represents any driver Module that writes its data to a Write Stream.
 * Implementation should assign passed {@code stream} to its internal write Stream object.
 */
public interface WriteStreamUser 
{
    /**
     * Passes instance of WriteStream implementation to the Module. 
     *
     * @param stream Stream to be used by Writable Module
     */
    void setWriteStream(WriteStream stream);
}
