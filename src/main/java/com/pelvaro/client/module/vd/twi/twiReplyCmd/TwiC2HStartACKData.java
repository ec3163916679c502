/*
 * Serializes an 8-byte start acknowledgement: four single-byte fields (client type, client
 * version, TWI version and action) followed by a 4-byte agent flags word. Every field starts at
 * zero and is filled through the setters before write is called.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HStartACKData implements TwiReplyCmdInterface{
	private byte clientType;
	private byte clientVersion;
	private byte tWIVersion;
	private byte action;
	private int clientAgentFlags;

	public TwiC2HStartACKData() {
	}


	public byte getAction() {
		return action;
	}


	public int getClientAgentFlags() {
		return clientAgentFlags;
	}


	public byte getClientType() {
		return clientType;
	}


	public byte getClientVersion() {
		return clientVersion;
	}


	public byte gettWIVersion() {
		return tWIVersion;
	}


	/**
	 * @param action the action to set
	 */
	public void setAction(byte action) {
		this.action = action;
	}


	/**
	 * @param clientAgentFlags the clientAgentFlags to set
	 */
	public void setClientAgentFlags(int clientAgentFlags) {
		this.clientAgentFlags = clientAgentFlags;
	}


	/**
	 * @param clientType the clientType to set
	 */
	public void setClientType(byte clientType) {
		this.clientType = clientType;
	}


	/**
	 * @param clientVersion the clientVersion to set
	 */
	public void setClientVersion(byte clientVersion) {
		this.clientVersion = clientVersion;
	}


	/**
	 * @param tWIVersion the tWIVersion to set
	 */
	public void settWIVersion(byte tWIVersion) {
		this.tWIVersion = tWIVersion;
	}


	public int size() {
		// Four 1-byte fields plus one 4-byte flags field give 4 + 4 = 8.
		return 8;
	}


	/**
	 * The order of these calls fixes the message layout, while the order of the setter calls has
	 * no effect on it.
	 */
	public int write(byte[] messageBytes, int offset) {
		offset = ArrayWriter.writeByte(messageBytes, offset, clientType);
		offset = ArrayWriter.writeByte(messageBytes, offset, clientVersion);
		offset = ArrayWriter.writeByte(messageBytes, offset, tWIVersion);
		offset = ArrayWriter.writeByte(messageBytes, offset, action);
		// The flags word starts at offset + 4, right after the four single bytes.
		offset = ArrayWriter.writeInt4(messageBytes, offset, clientAgentFlags);
		return offset;
	}

}
