/*
 * Holds a process id and extra flags for a process deletion.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

public class TwiDeleteProcessData {
	public long processID;
	public int extraFlags;
}
