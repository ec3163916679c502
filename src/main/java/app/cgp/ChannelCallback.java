/*
 * Callback that receives a channel's data and its close status.
 */
package app.cgp;

public interface ChannelCallback
{
	void onData(byte[] data);
	void onClose(int status);
}
