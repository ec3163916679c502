/*
 * Lets a service ask its transport to create a new channel.
 */
package app.cgp;

interface ChannelFactory
{
    Channel createChannel(boolean direct, int priority, byte[] request);
}
