/*
 * Splits host:port strings into host and numeric port for a plain, an SSL and a CGP address, all
 * computed once in the constructor.
 */
package com.pelvaro.client.module.td.tcp;

class AddressData
{
	public AddressData( String addr, String sslAddr, String cgpAddr)
	{
		// addr and sslAddr must be non-null; "host:1494" gives host "host", port 1494.
		address = parseAddress( addr);
		port = parsePort( addr);
		sslAddress = parseAddress( sslAddr);
		sslPort = parsePort( sslAddr);
		if ( cgpAddr == null) {
			cgpAddress = null;
			cgpPort = 0;
		} else if ( cgpAddr.indexOf( ':') != -1) {
			// this is an address with a port
			cgpAddress = parseAddress( cgpAddr);
			cgpPort = parsePort( cgpAddr);
		} else {
			// this is a host name or a port
			int i = cgpAddr.indexOf( '.');
			// With no dot the value is read as a port on the plain host, so "server" fails parsing
			// and gets port 2598.
			if ( i == -1) {
				// this is a port number
				cgpAddress = address;
				int port;
				try {
					port = Integer.parseInt( cgpAddr);
				} catch ( NumberFormatException e) {
					port = 2598;
				}
				cgpPort = port;
			} else {
				// this is a host name
				cgpAddress = cgpAddr;
				cgpPort = 2598;
			}
		}
	}

	private static String parseAddress( String addr)
	{
		int i = addr.lastIndexOf( ':');
		// The last colon splits, so "a:b:80" gives "a:b"; a missing or trailing colon keeps the
		// whole string and the port becomes 0.
		if ( i < 0 || i >= addr.length()-1) {
			return addr;
		}
		return addr.substring( 0, i);
	}

	private static int parsePort( String addr)
	{
		int i = addr.lastIndexOf( ':');
		if ( i < 0 || i >= addr.length()-1) {
			return 0;
		}
		addr = addr.substring( i+1);
		try {
			return Integer.parseInt( addr);
		} catch ( NumberFormatException e) {
			return 0;
		}
	}

	private final String address;
	private final String sslAddress;
	private final String cgpAddress;
	private final int port;
	private final int sslPort;
	private final int cgpPort;
}
