/*
 * Marker interface that adds no members to SCardCmd, implemented here by
 * SCardCmdReaderStatesUpdate.
 */
package com.pelvaro.client.module.vd.scard.commands;

interface SCardCmdInternal extends SCardCmd
{

}
