package com.pelvaro.client.module;

class V3HeaderStore {

	private static final int CAPACITY_INCREMENT = 10;
	private byte[] header;
	private int headerPos;
	
	V3HeaderStore(byte[] header, int headerPos) {
		this.header = header;
		this.headerPos = headerPos;
	}
	
	/**
	 * This method increases the storage space size in a reasonable way,
	 * keeping the stored entities at the end of the storage.
	 */
	void ensureCapacity(int minCapacity) {
		int remainingCapacity = header.length - headerPos - 1;
		
		// increase the header size only if minCapacity is greater than the available
		// capacity
		if (headerPos + 1 < minCapacity) {
			
			int extraSpace = 1 + minCapacity / CAPACITY_INCREMENT;
			byte[] newHeader = new byte[header.length + extraSpace * CAPACITY_INCREMENT];
			
			// copy the header to the new storage space
			System.arraycopy(header, 0, 
					newHeader, newHeader.length - header.length, 
					header.length);
			
			header = newHeader;
			//  recalculate the headerPos to point to where the header entities 
			//  should be added
			headerPos = newHeader.length - remainingCapacity - 1;
		}
	}
	
	byte[] getHeader() {
		return header;
	}
	
	int getHeaderPos() {
		return headerPos;
	}
	
	void setHeaderPos(int headerPos) {
		this.headerPos = headerPos;
	}
}
