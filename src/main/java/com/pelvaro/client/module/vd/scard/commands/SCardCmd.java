/*
 * Exposes the numeric code that identifies each smart card command type.
 */
package com.pelvaro.client.module.vd.scard.commands;

public interface SCardCmd
{
    int getCmdCode();
}
