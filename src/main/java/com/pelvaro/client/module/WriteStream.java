package com.pelvaro.client.module;

/**
 * This interface represents a Writable Data Stream as used by a Module.
 */

public interface WriteStream {
   /**
    * Writes data from a Module into this Write Stream.
    * 
    * @param b Byte array data to be added in Write Stream element.
    * @param offset 0 based offset in {@code b} array from where first byte will be written to Write Stream.
    * @param length Number of bytes to written in Write Stream
    * @throws Exception on errors while writing the data.
    */
   void writeBytes(final byte[] b, final int offset, final int length) throws Exception;

   /**
    * Ends writing to this Write Stream.
    * 
    *@param error the error that ended writing.
    */
   void endWriting(final Throwable error);
}
