package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.VirtualAckItem;
import com.pelvaro.client.module.wd.VirtualQueueItem;
import com.pelvaro.client.module.wd.VirtualWriteItem;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.util.CPUFeatureHelper;

public class Reducer {

	/*
	 * Reduction definitions/enums
	 */
	public static final int NULL_REDUCTION = 0;
	public static final int MARK2_REDUCTION = 2;
	public static final int V3_REDUCTION = 3;
	public static final int V4_REDUCTION = 4;


	private static final int WRITE0_COMMAND = 0x2f;
	private static final int WRITE1_COMMAND = 0x30;
	private static final int WRITE2_COMMAND = 0x31;
	private static final int RESUME_COMMAND = 0x43;

	private static final int WRITE0_HEADER_LENGTH = 2;
	private static final int WRITE1_HEADER_LENGTH = 3;
	private static final int WRITE2_HEADER_LENGTH = 4;
	private static final int RESUME_HEADER_LENGTH = 4;
	
	private static final int WRITE0_MAX_LENGTH = WRITE0_HEADER_LENGTH + 1;		//1 data byte + 2 header bytes
	private static final int WRITE1_MAX_LENGTH = WRITE1_HEADER_LENGTH + 255;	//255 data bytes + 3 header bytes

	private static final int WRITE0_DATA_MAX_LENGTH = 0x01;		//1 data bytes
	private static final int WRITE1_DATA_MAX_LENGTH = 0xff;		//255 data bytes
	private static final int WRITE2_DATA_MAX_LENGTH = 0xffff;	//65535 data byte


	private static final byte[] WRITE0 = new byte[WRITE0_HEADER_LENGTH];
	private static final byte[] WRITE1 = new byte[WRITE1_HEADER_LENGTH];
	private static final byte[] WRITE2 = new byte[WRITE2_HEADER_LENGTH];
	private static final byte[] RESUME = new byte[RESUME_HEADER_LENGTH];


	/*
	 * Member variables
	 */
	private BufferReducer nullReducer = new NullReducer();
	private BufferReducer fullReducer = null;
	private BufferReducer reducer = nullReducer;


	/*
	 * Get whether we can use the native libs or not
	 */
	private boolean shouldWeLoadNativeLibraries() {
		if(ReceiverConfigManager.getSettings().getUseLegacyExpanderReducer() || !CPUFeatureHelper.isLoaded())
			return false;

		if(CPUFeatureHelper.isARM() || CPUFeatureHelper.isARM64() || CPUFeatureHelper.isARMv7Neon() || CPUFeatureHelper.isX64() || CPUFeatureHelper.isX86()) {
			return true;
		} else {
			return false;
		}

	}

	/*
	 * Stop pausing the reduction
	 */
	private void unPause() {
		reducer = fullReducer;
	}


	/*
	 * Create a specific reduction engine object (Null, V3 only)
	 */
	public void ActivateReducer(int SDWinBufSize, int compPackMax, int compressionMethod)
	{
		if(SDWinBufSize > 0 || compressionMethod == V3_REDUCTION || compressionMethod == V4_REDUCTION) {
			switch(compressionMethod) {
	        case V3_REDUCTION:
	        case V4_REDUCTION:
	        	if(shouldWeLoadNativeLibraries()) {
					if(!(fullReducer instanceof V3Reducer)) {
						fullReducer = new V3Reducer();
					}
	        	} else {
	        		if(!(fullReducer instanceof V3JavaReducer)) {
	        			fullReducer = new V3JavaReducer();
	        		}
	        	}
	            break;

	        case NULL_REDUCTION:
	        	if(!(fullReducer instanceof NullReducer)) {
					fullReducer = new NullReducer();
	        	}
	            break;

	        default:
	            throw new IllegalArgumentException("Invalid Reducer level specified");

			}

			fullReducer.init(SDWinBufSize, compPackMax);

			unPause();
		}
	}


	/*
	 * Reduce a byte array along with the virtual write queue
	 */
	public boolean compressData(byte data[], int offset, int dataLength, VirtualWriteQueue vQ, RedExOutputBuffer outputBuffer, WDContext wdContext, HighThroughputContext htContext) {
		return reducer.reduce(data, offset, dataLength, vQ, outputBuffer, wdContext, htContext);
	}


	/*
	 * Pause the reduction
	 *
	 * This is accomplished by temporarily switching the reducer to the null reducer
	 */
	public void pause() {
		reducer = nullReducer;
	}


	/*
	 * Reduce a virtual write queue
	 */
	public boolean compressData(VirtualWriteQueue vQ, RedExOutputBuffer outputBuffer, WDContext wdContext, HighThroughputContext htContext) {
		return reducer.reduce(vQ, outputBuffer, wdContext, htContext);
	}



	/*
	 * BufferReducer subclass. Basic "reducer" that simply reduces virtual writes
	 * (not ICA data) in the correct virtual write format
	 */
	private final class NullReducer extends BufferReducer {

		/*
		 * Reduce an ICA packet along with a virtual write queue
		 */
		public final boolean reduce(byte data[], int offset, int dataLength, VirtualWriteQueue vQ, RedExOutputBuffer outputBuffer, WDContext wdContext, HighThroughputContext htContext) {
			boolean result = false;

			int outBufMax = outputBuffer.getMaxLength();

			/**
			 * We need to check too see if the last virtual write was a partial write
			 * plus we are *not* High Throughput.
			 */
			if(!wdContext.highThroughputSupported() && wdContext.lastVirtualWriteWasPartial()) {

				//Get the head item out of the VirtualWriteQueue and extract all the information we need
				VirtualQueueItem vqItem = vQ.getHeadItem();

				if(vqItem instanceof VirtualWriteItem) {

					VirtualWriteItem vwItem = (VirtualWriteItem) vqItem;

					final byte[] vData = vwItem.getBuffer();
					final int vcNum = vwItem.getChannel();
					final int startOffset = vwItem.getOffset();
					final int vDataLength = vwItem.getLength();
					final boolean hasBeenPartiallySent = vwItem.getPartial();



					/**
					 * We are happy only if the last virtual write has been partially
					 * sent (if it hasn't we are in big trouble!)
					 */
					if(hasBeenPartiallySent) {

						/**
						 * Now write out the partial write, appending it to the output
						 * buffer).  Remove the written part from the virtual queue item
						 */
						if(vDataLength <= outBufMax) {

							outputBuffer.copyFromArray(vData, startOffset, vDataLength);

							/**
							 * Remember to increment the vq as the packet has now been sent
							 */
							vQ.incrementPosition();

							/**
							 * Decrement the count of pending writes for this channel
							 */
							ICA30WinstationDriver.getVdCounts()[vcNum]--;

							/**
							 * Don't forget to reset the partial flag for the virtual write
							 */
							wdContext.setLastVirtualWriteWasPartial(false);
						} else {
							throw new IllegalStateException("virtual write too geat for non-High Throughput server!");
						}

					} else {
						throw new IllegalStateException("We tried to complete a partial write with a write that hadn't been partially sent!");
					}

				} else {
					throw new IllegalStateException("Partial write of a non-virtual write!");
				}
			}

			//Sanity Check
			if(dataLength > outputBuffer.getMaxLength()) {
				throw new IllegalStateException("Too large an ICA packet for outbuf!");
			}
			outputBuffer.copyFromArray(data, offset, dataLength);

			result = reduce(vQ, outputBuffer, wdContext, htContext);

			return result;
		}


		/*
		 * Reduce a virtual write queue
		 */
		public final boolean reduce(VirtualWriteQueue vQ, RedExOutputBuffer outputBuffer, WDContext wdContext, HighThroughputContext htContext) {
			boolean result = false;


			//Ensure we have something to do
			while(!vQ.isEmpty()){

				final int outBufMax = outputBuffer.getMaxLength();

				//Get the head item out of the VirtualWriteQueue and extract all the information we need
				VirtualQueueItem vqItem = vQ.getHeadItem();

				if(vqItem instanceof VirtualAckItem) {

					VirtualAckItem vaItem = (VirtualAckItem) vqItem;
					final byte[] vData = vaItem.getBuffer();
					final int startOffset = vaItem.getOffset();
					final int vDataLength = vaItem.getLength();

					final int bytesToSend = Math.min(vDataLength, outBufMax);
					outputBuffer.copyFromArray(vData, startOffset, bytesToSend);

					if(bytesToSend == vDataLength) {
						/**
						 * We need to increment the virtual queue position to indicate that this
						 * virtual write has been sent (This is a bit messy and is something that
						 * shouldn't happen outside the virtual queue class).
						 */
						vQ.incrementPosition();
					} else {
						vaItem.decrementLength(bytesToSend);
						result = true;
					}


					if(! (outBufMax > bytesToSend)) {
						break;
					}


				} else {

					// Get the head item out of the VirtualWriteQueue and extract all the information we need
					VirtualWriteItem vwItem = (VirtualWriteItem) vqItem;
					final byte[] vData = vwItem.getBuffer();
					final int vcNum = vwItem.getChannel();
					final int startOffset = vwItem.getOffset();
					final int vDataLength = vwItem.getLength();
					final boolean hasBeenPartiallySent = vwItem.getPartial();

					int fullLength = (vDataLength+1); //add 1 for vc no

					if(!hasBeenPartiallySent) {

						int fullHeaderLength = 0;
						byte[] fullHeader = null;


						//Get the header and header length (if and only if we aren't partially sending the virtual write)
						if(vDataLength == 0)
						{
							throw new IllegalArgumentException("Null virtual write requested");
						}
						else if(vDataLength == WRITE0_DATA_MAX_LENGTH)
						{
							fullHeaderLength = WRITE0_HEADER_LENGTH;
						}
						else if(fullLength <= WRITE1_DATA_MAX_LENGTH)
						{
							fullHeaderLength = WRITE1_HEADER_LENGTH;
						}
						else if(fullLength <= WRITE2_DATA_MAX_LENGTH)
						{
							fullHeaderLength = WRITE2_HEADER_LENGTH;
						}
						else
						{
							throw new IllegalArgumentException("Cannot create a > 2^32 byte virtual write");
						}

						//Ensure the outbuffer max size is at least the virtual write WRITE0_HEADER_LENGTH and that there is actually some space for some data
						if(outBufMax >= WRITE0_HEADER_LENGTH && outBufMax > fullHeaderLength)
						{
							if(fullHeaderLength + vDataLength > WRITE0_MAX_LENGTH)
							{
								if(fullHeaderLength + vDataLength > WRITE1_MAX_LENGTH)
								{
									fullHeader = WRITE2.clone();

									fullHeader[0] = (byte) WRITE2_COMMAND;
									fullHeader[1] = (byte) fullLength;
									fullHeader[2] = (byte) (fullLength >>> 8);
									fullHeader[3] = (byte) vcNum;
								}
								else
								{
									fullHeader = WRITE1.clone();

									fullHeader[0] = (byte) WRITE1_COMMAND;
									fullHeader[1] = (byte) fullLength;
									fullHeader[2] = (byte) vcNum;
								}
							}
							else
							{
								fullHeader = WRITE0.clone();

								fullHeader[0] = (byte) WRITE0_COMMAND;
								fullHeader[1] = (byte) vcNum;
							}

							//copy the header to outbut buffer
							outputBuffer.copyFromArray(fullHeader, 0, fullHeader.length);
						}
						else {
							break; // break out of the loop immediately as there is no point continuing
						}

					} else {
						//Send a resume instead of a normal header for high throughput
						if(wdContext.needToResumeVirtualWrite()) {

							// Ensure the outbuffer max size exceeds RESUME_HEADER_LENGTH so there is room for some data
							if (outBufMax > RESUME_HEADER_LENGTH) {
								byte[] resumeHeader = RESUME.clone();

								resumeHeader[0] = (byte) RESUME_COMMAND;
								resumeHeader[1] = (byte) fullLength;
								resumeHeader[2] = (byte) (fullLength >>> 8);
								resumeHeader[3] = (byte) vcNum;

								outputBuffer.copyFromArray(resumeHeader, 0, resumeHeader.length);
								wdContext.setNeedToResumeVirtualWrite(false);
							} else {
								break;  // break out of the loop immediately as there is no point continuing
							}
						}
					}


					/**
					 * Now write out as much of the virtual write as the output buffer
					 * allows (appending it to the output buffer).  Remove the written
					 * part from the virtual queue item
					 */
					int currentOutBufMax = outputBuffer.getMaxLength();
					final int bytesToSend = Math.min(vDataLength, currentOutBufMax);
					outputBuffer.copyFromArray(vData, startOffset, bytesToSend);

					// If we managed to send the full virtual queue item then we do not need to do anything to it
					if(bytesToSend == vDataLength) {
						/**
						 * We need to increment the virtual queue position to indicate that this
						 * virtual write has been sent (This is a bit messy and is something that
						 * shouldn't happen outside the virtual queue class).
						 */
						vQ.incrementPosition();

						/**
						 * Decrement the count of pending writes for this channel
						 */
						ICA30WinstationDriver.getVdCounts()[vcNum]--;

					} else {
						//We need to adjust/update the virtual queue item
						vwItem.decrementLength(bytesToSend);

						result = true;
					}


					if(! (currentOutBufMax > bytesToSend)) {
						break;
					}

				}
			}

			return result;
		}


		/*
		 * Initialise the Null reducer with queue size and pack size
		 */
		public final void init(int SDWinBufSize, int compPackMax) {
			//Nothing to do as a Null reducer
		}
	}


}
