/*
 * Keeps an in-memory index of the cached objects and cookies stored as files in one directory, and
 * reports additions and removals to the server. readCache rescans the directory, rebuilds the two
 * maps, gives each file a logarithmic age and files every entry in the keep table, and changed
 * entries also in the send table. putObject and putCookie write entries; once space reaches the
 * high threshold they rescan and call pruneTw2, which deletes files from the highest keep orders
 * down and moves them to the send table. sendMoreCacheKeys drains the send table into one update
 * packet and flags a rescan before the next prune. reset sets the thresholds and must run before
 * pollTime does anything.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.DiskObject;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.icaprofile.IniFileProfile;
import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class DiskCache {

	/**
	 * Non-cookie entries, keyed by the 16-character base name; cookies live in their own map so
	 * each kind is looked up separately.
	 */
	private Hashtable objects = new Hashtable(301);
	private Hashtable cookies = new Hashtable(17);
	private int maximumObjectSize;
	private long lastPollTime;
	private int highThreasholdSpaceUsed;
	private int mediumThreasholdSpaceUsed;
	private int lowThreasholdSpaceUsed;
	private int maximumSpaceUsed;
	/**
	 * Counts every advanceEarliness call across the session; currentEarlinessBand is its index
	 * into earlinessBandUpperLimits and is the earliness given to written entries.
	 */
	private int currentEarliness;
	private int currentEarlinessBand;
	/**
	 * Set only by the constructor that takes a directory name.
	 */
	private boolean valid;

	private boolean initialized = false;
	// Upper limit of currentEarliness for each earliness band; a zero marks
	// the last band.
	private static final int[] earlinessBandUpperLimits = new int[] { 2, 5, 10, 20, 35, 60, 100, 150, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1200,
			1400, 1600, 1800, 2000, 2250, 2500, 2750, 3000, 3500, 4000, 5000, 6000, 8000, 0 };

	private static final int MAX_REUSAGE = 31;
	/**
	 * One chain per send order, sized one past the order of the largest earliness, reusage and
	 * time, so orders up to that value index it; keepTable is sized the same way from keepOrder.
	 */
	private Vector[] sendTable = new Vector[DiskObject.sendOrder(MAX_EARLINESS, MAX_REUSAGE, MAX_LOG_TIME, true) + 1];
	private Vector[] keepTable = new Vector[DiskObject.keepOrder(MAX_EARLINESS, MAX_REUSAGE, MAX_LOG_TIME, true) + 1];

	private static final int MAX_CACHE_SEND_LENGTH = 1400;

	private static final int CMD_TW2_C2S_UPDATE_DISK_KEYS = 17;
	private static final int CMD_TW2_C2S_ACK_DISK_READS = 18;
	private static final int CMD_TW2_C2S_NACK_DISK_READ = 19;
	/**
	 * Shared by every outgoing packet: byte 0 is the packet command, bytes 1-2 the little-endian
	 * length, byte 3 the sub-command.
	 */
	private final byte[] sendBuffer = new byte[MAX_CACHE_SEND_LENGTH];
	private static final int PACKET_COMMAND_CACHE = 58;

	// The following number defines how often we poll to see whether files
	// have vanished from disk - ie have been earky purged.
	private static final long POLL_INTERVAL = 1 * 1000;// every second

	/**
	 * Command byte plus the two length bytes; the written length counts only the bytes after
	 * these.
	 */
	private static final int HEADER_SIZE = 3;

	// Largest logarithmic time given to an object when the cache is read.
	private static final int MAX_LOG_TIME = 63;
	// Largest earliness value.
	private static final int MAX_EARLINESS = 31;
	private static final int SEND_TABLE_SIZE = DiskObject.sendOrder(MAX_EARLINESS, MAX_REUSAGE, MAX_LOG_TIME, true) + 1;
	private static final int KEEP_TABLE_SIZE = DiskObject.keepOrder(MAX_EARLINESS, MAX_REUSAGE, MAX_LOG_TIME, true) + 1;

	/**
	 * Set after keys are sent so the next prune rescans the directory first.
	 */
	private boolean needReadCache = false;
	/**
	 * One enumerator is shared by pruneTw2 and sendMoreCacheKeys, so those walks must never nest.
	 */
	private final ChainEnumeration chainEnumerator = new ChainEnumeration();
	/**
	 * Nodes deleted during the pruning walk are collected here and moved between chains only after
	 * the walk, so the chains are not changed while being enumerated.
	 */
	private final Vector objectRemovalList = new Vector();
	private static final FilenameFilter filenameFilter = DiskObject.filenameFilter();
	private File directory;

	private int spaceUsed;
	/**
	 * Smallest logarithmic time found by the last scan; given to every entry written afterwards.
	 */
	private int baseTime;

	/**
	 * Scratch arrays for readCache, grown when the directory holds more files.
	 */
	private DiskObject[] processing = new DiskObject[50];
	private long[] times = new long[50];

	// Used in the preparation of messages to be sent to server, listing
	// items to be added to, or deleted from, the cache on the client's
	// disk.
	private final Vector addedCookies = new Vector();
	private final Vector deletedCookies = new Vector();
	private final Vector addedObjects = new Vector();
	private final Vector deletedObjects = new Vector();

	/**
	 * With no name, falls back to a Cache subdirectory of the ini directory; the cache is valid
	 * only if the directory exists or can be created and is writable.
	 */
	DiskCache(String directoryName, int maximumSpaceUsed) {
		sendBuffer[0] = PACKET_COMMAND_CACHE;
		this.maximumSpaceUsed = maximumSpaceUsed;
		if (directoryName != null) {
			directory = new File(directoryName);
		} else if ((directory = IniFileProfile.resolveIniDirectory(null)) != null) {
			directory = new File(directory, "Cache");
		}
		valid = directory != null && (directory.exists() || directory.mkdirs()) && directory.canWrite();
	}

	/**
	 * Chains are created lazily the first time an order is used.
	 */
	private void addToChain(Vector[] table, int order, DiskObject node) {
		Vector chain = table[order];
		if (chain == null) {
			chain = new Vector();
			table[order] = chain;
		}
		chain.addElement(node);
	}

	/**
	 * True when any send chain holds at least one node.
	 */
	private boolean haveItemsToSend() {
		for (int i = 0; i < SEND_TABLE_SIZE; i++) {
			Vector chain = sendTable[i];
			if (chain != null && chain.size() > 0) return true;
		}
		return false;
	}

	private void markAsAllDisappeared(Hashtable table) {
		Enumeration allNodes = table.elements();
		while (allNodes.hasMoreElements()) {
			DiskObject node = (DiskObject) allNodes.nextElement();
			node.setDisappeared(true);
		}
	}

	/**
	 * At most once per POLL_INTERVAL after reset, probes one cached file: starting from a position
	 * derived from the clock, it takes the first non-empty keep chain, then the first node in it
	 * that is TW2 and not already gone, and rescans the whole directory if that file no longer
	 * exists. Returns whether a poll happened.
	 */
	private boolean pollTime() {
		long now = System.currentTimeMillis();
		boolean poll = initialized && (lastPollTime + POLL_INTERVAL < now);
		if (poll) {
			lastPollTime = now;
			int hashy = (int) (now >> 3) & 0x7fffffff;
			int offset = hashy;
			Vector chain = null;
			int chainLength = 0;
			for (int i = 0; chainLength == 0 && i < KEEP_TABLE_SIZE; i++) {
				chain = keepTable[offset++ % KEEP_TABLE_SIZE];
				if (chain != null) chainLength = chain.size();
			}
			if (chainLength != 0) {
				DiskObject node = null;
				for (int i = 0; node == null && i < chainLength; i++) {
					node = (DiskObject) chain.elementAt(hashy++ % chainLength);
					if (!node.isTw2() || node.hasDisappeared()) node = null;
				}
				if (node != null && !node.file().exists()) {
					readCache();
				}
			}
		}
		return poll;
	}

	/**
	 * Frees space by deleting files from the highest keep order downward.
	 */
	private void pruneTw2() {

		// Begin by checking if the cache on disk is larger than required.
		// If so, then we attempt to make it smaller in the course of
		// the next part of this method. Otherwise, we just return.
		if (spaceUsed < lowThreasholdSpaceUsed) return;

		if (needReadCache) readCache();

		// Now calculate how much space we will be giving up.
		int removalSpace = 0;
		// Example with high 98500, medium 97000, low 94000: at 99000 used, 2000 must go; at 95000
		// used, removalSpace stays 0, so the first successful delete ends the walk.
		if (spaceUsed >= highThreasholdSpaceUsed) {
			removalSpace = spaceUsed - mediumThreasholdSpaceUsed;
		} else if (spaceUsed >= mediumThreasholdSpaceUsed) {
			removalSpace = maximumObjectSize;
		}

		ChainEnumeration pass1Enumerator = chainEnumerator;
		pass1Enumerator.start(keepTable);

		// Remove TW2 files from disk until enough space has been freed.
		boolean morePass1Entries = true;
		while (morePass1Entries && pass1Enumerator.hasNextLink()) {
			DiskObject node = (DiskObject) pass1Enumerator.nextLink();
			int nextNodeSize = node.fileSize();
			if (node.delete()) {
				spaceUsed -= nextNodeSize;
				removalSpace -= nextNodeSize;
				// The walk stops once removalSpace falls below zero, so slightly more than
				// requested may be freed; files whose delete fails are skipped.
				morePass1Entries = removalSpace >= 0;
				objectRemovalList.addElement(node);
			}
		}
		// Move the deleted objects into the send table so that the server
		// can be told of their removal.
		Enumeration cleanUpList = objectRemovalList.elements();
		while (cleanUpList.hasMoreElements()) {
			DiskObject node = (DiskObject) cleanUpList.nextElement();
			// Orders are recomputed before the send order is used, and the node leaves its keep
			// chain before joining a send chain.
			node.calculateOrders();
			removeFromChains(node);
			addToChain(sendTable, node.sendOrder(), node);
		}
		objectRemovalList.removeAllElements();
	}

	/**
	 * Every node goes in the keep table; only nodes that appeared or disappeared are queued for
	 * the server.
	 */
	private void putInChains(DiskObject node) {
		node.calculateOrders();
		addToChain(keepTable, node.keepOrder(), node);
		if (node.hasAppeared() || node.hasDisappeared()) {
			addToChain(sendTable, node.sendOrder(), node);
		}
	}

	/**
	 * Every known node is first marked as disappeared; files still on disk clear the flag below,
	 * so entries whose files are gone stay marked.
	 */
	private void readCache() {
		markAsAllDisappeared(objects);
		markAsAllDisappeared(cookies);
		String[] allWantedNames = directory.list(filenameFilter);
		int files = allWantedNames == null ? 0 : allWantedNames.length;
		if (files > processing.length) {
			processing = new DiskObject[files];
			times = new long[files];
		}
		spaceUsed = 0;
		long minLastTime = Long.MAX_VALUE;
		long maxLastTime = 0;
		int nodes = 0;
		for (int i = 0; i < files; i++) {
			DiskObject node = null;
			String baseName = allWantedNames[i];

			node = retrieve(baseName);

			boolean corrupt;
			if (node == null) {
				node = new DiskObject(directory, baseName);
				corrupt = node.isCorrupt();
				if (node.isUnrecognized()) {
					continue;
				} else if (!corrupt) {
					store(node);
				}
			} else {
				// The part after the 16-character base name and one separator is the extension.
				node.setExtension(baseName.substring(17));
				corrupt = node.isCorrupt();
			}

			// Shifting by 23 buckets access times into spans of 2^23 units, so files touched close
			// together share a value; corrupt files count as oldest.
			long accessTime = corrupt ? 0 : node.accessTime() >> 23;

			if (node.isCorrupt()) {// re-check corrupt in case of corrupt file extention
				node.delete();
			} else {
				spaceUsed += node.fileSize();
				if (accessTime < minLastTime) minLastTime = accessTime;
				if (accessTime > maxLastTime) maxLastTime = accessTime;
				times[nodes] = accessTime;
				processing[nodes++] = node;
			}
		}
		// Starts at the largest value and ends as the smallest time seen, which is the time of the
		// newest file.
		baseTime = MAX_LOG_TIME;
		for (int i = 0; i < nodes; i++) {
			DiskObject node = processing[i];
			long time = times[i];
			int binary_log_time = logarithmicTime(maxLastTime, minLastTime, time);
			baseTime = binary_log_time < baseTime ? binary_log_time : baseTime;
			node.setTime(binary_log_time);
			if (node.hasDisappeared()) {// if it's still around, it hasn't disappeared
				node.setDisappeared(false);
				// Every node that was already known was marked at the start, so this takes it out
				// of its old chains before re-adding; new nodes were never chained.
				removeFromChains(node);
			}
			putInChains(node);
		}

		needReadCache = false;
	}

	/**
	 * Stops at the first match in each table, so a node is expected in at most one chain per
	 * table.
	 */
	private void removeFromChains(DiskObject node) {
		for (int i = 0; i < KEEP_TABLE_SIZE; i++) {
			Vector chain = keepTable[i];
			if (chain != null) {
				if (chain.removeElement(node)) break;
			}
		}
		for (int i = 0; i < SEND_TABLE_SIZE; i++) {
			Vector chain = sendTable[i];
			if (chain != null) {
				if (chain.removeElement(node)) break;
			}
		}
	}

	/**
	 * The first 16 characters of a file name are the map key.
	 */
	private DiskObject retrieve(String baseName) {
		DiskObject node = null;
		if (DiskObject.isCookieFileName(baseName)) {
			node = (DiskObject) cookies.get(baseName.substring(0, 16));
		} else {
			node = (DiskObject) objects.get(baseName.substring(0, 16));
		}
		return node;
	}

	/**
	 * Ack carries the sub-command and a count of one read (length 2); nack carries only the
	 * sub-command (length 1).
	 */
	private void sendAcknowledgement(WinstationDriver driver, boolean ack) throws IOException {
		int index = 3;
		if (ack) {
			sendBuffer[index++] = CMD_TW2_C2S_ACK_DISK_READS;
			sendBuffer[index++] = 1;//number of acknowledged reads
			setCachePacketLength(index - 3);
		} else {
			sendBuffer[index++] = CMD_TW2_C2S_NACK_DISK_READ;
			setCachePacketLength(index - 3);
		}
		driver.writeCachePacket(sendBuffer, index);
	}

	private void sendMoreCacheKeys(WinstationDriver driver) throws IOException {
		int index;
		// 1400 minus 3 header bytes, 1 sub-command byte and 8 bytes of counts.
		int remainingBytes = 1388;

		// Collect the added and deleted entries of the send table until the
		// packet is full.
		ChainEnumeration pass1Enumerator = chainEnumerator;
		pass1Enumerator.start(sendTable);
		boolean morePass1Entries = pass1Enumerator.hasNextLink();
		while (morePass1Entries) {
			final DiskObject node = (DiskObject) pass1Enumerator.nextLink();
			if (node.isCookie()) {
				if (node.hasAppeared()) {
					addedCookies.addElement(node);
					node.unsetAppeared();
					remainingBytes -= 5;
				} else if (node.hasDisappeared()) {
					deletedCookies.addElement(node);
					remainingBytes -= 5;
				}
			} else {
				if (node.hasAppeared()) {
					addedObjects.addElement(node);
					node.unsetAppeared();
					remainingBytes -= 4;
				} else if (node.hasDisappeared()) {
					deletedObjects.addElement(node);
					remainingBytes -= 4;
				}
			}
			// Continues only while more than 5 bytes remain, the size of the largest entry, so the
			// packet cannot overflow.
			morePass1Entries = remainingBytes > 5;
			if (morePass1Entries) morePass1Entries = pass1Enumerator.hasNextLink();
		}

		final int addedCookieCount = addedCookies.size();
		final int addedObjectCount = addedObjects.size();
		final int deletedCookieCount = deletedCookies.size();
		final int deletedObjectCount = deletedObjects.size();
		// Nothing changed, so no packet is sent and needReadCache is left as it was.
		if ((addedCookieCount + addedObjectCount + deletedCookieCount + deletedObjectCount) == 0) return;

		// Writes the four 16-bit counts once at offsets 4 to 11.
		for (index = 4; index < MAX_CACHE_SEND_LENGTH;) {
			index = LittleEndianCodec.writeInt16At(sendBuffer, index, addedObjectCount);
			index = LittleEndianCodec.writeInt16At(sendBuffer, index, deletedObjectCount);
			index = LittleEndianCodec.writeInt16At(sendBuffer, index, addedCookieCount);
			index = LittleEndianCodec.writeInt16At(sendBuffer, index, deletedCookieCount);
			break;
		}
		// Entries follow in this order: added objects, deleted objects, added cookies, deleted
		// cookies; objects take a 4-byte key, cookies a 4-byte key plus one data byte. Example:
		// two added objects and one deleted cookie give length 1 + 8 + 8 + 5 = 22.
		for (int i = 0; i < addedObjectCount; i++) {
			DiskObject node = (DiskObject) addedObjects.elementAt(i);
			index = LittleEndianCodec.writeInt32At(sendBuffer, index, node.fuzzyKey());
			removeFromChains(node);
		}
		for (int i = 0; i < deletedObjectCount; i++) {
			DiskObject node = (DiskObject) deletedObjects.elementAt(i);
			index = LittleEndianCodec.writeInt32At(sendBuffer, index, node.fuzzyKey());
			// Deleted entries are dropped from their map as well as from both tables.
			objects.remove(node.baseName());
			removeFromChains(node);
		}
		for (int i = 0; i < addedCookieCount; i++) {
			DiskObject node = (DiskObject) addedCookies.elementAt(i);
			index = LittleEndianCodec.writeInt32At(sendBuffer, index, node.fuzzyKey());
			sendBuffer[index++] = (byte) node.associatedData();
		}
		for (int i = 0; i < deletedCookieCount; i++) {
			DiskObject node = (DiskObject) deletedCookies.elementAt(i);
			index = LittleEndianCodec.writeInt32At(sendBuffer, index, node.fuzzyKey());
			sendBuffer[index++] = (byte) node.associatedData();
			cookies.remove(node.baseName());
			removeFromChains(node);
		}

		setCachePacketLength(index - HEADER_SIZE);
		sendBuffer[3] = CMD_TW2_C2S_UPDATE_DISK_KEYS;
		driver.writeCachePacket(sendBuffer, index);

		addedObjects.removeAllElements();
		addedCookies.removeAllElements();
		deletedCookies.removeAllElements();
		deletedObjects.removeAllElements();
		// The maps no longer match what was reported, so the next prune rescans.
		needReadCache = true;
	}

	private void setCachePacketLength(int i) {
		LittleEndianCodec.writeInt16At(sendBuffer, 1, i);
	}

	private void store(DiskObject node) {
		String baseName = node.baseName();
		if (node.isCookie()) {
			cookies.put(baseName, node);
		} else {
			objects.put(baseName, node);
		}
	}

	File getDirectory() {
		return directory;
	}

	/**
	 * Thresholds derive from the largest object size. Example with maximumSpaceUsed 100000 and
	 * maxSize 1000: high 98500, medium max(97000, 36000) = 97000, low max(94000, 6000) = 94000.
	 */
	void reset(int maxSize) {
		lastPollTime = System.currentTimeMillis();
		highThreasholdSpaceUsed = maximumSpaceUsed - 3 * maxSize / 2;
		mediumThreasholdSpaceUsed = Math.max(maximumSpaceUsed - 3 * maxSize, maxSize * 36);
		lowThreasholdSpaceUsed = Math.max(maximumSpaceUsed - 6 * maxSize, 6 * maxSize);
		maximumObjectSize = maxSize;
		spaceUsed = 0;
		currentEarliness = 0;
		currentEarlinessBand = 0;

		objects.clear();
		cookies.clear();

		for (int i = 0; i < sendTable.length; i++) {
			Vector chain = sendTable[i];
			if (chain != null) chain.removeAllElements();
		}
		for (int i = 0; i < keepTable.length; i++) {
			Vector chain = keepTable[i];
			if (chain != null) chain.removeAllElements();
		}

		// The scan runs before initialized is set, so pollTime stays inactive until the tables are
		// rebuilt; pruning then trims any excess.
		readCache();
		initialized = true;
		pruneTw2();
	}

	boolean isValid() {
		return valid;
	}

	/**
	 * Reads only when a recorded entry exists with exactly the expected size; an ack or nack is
	 * sent either way, and a failure triggers a full rescan.
	 */
	boolean readCachedObject(int cacheId, int cacheIndex, byte[] buffer, int offset, int expectedSize, WinstationDriver driver) throws IOException {
		boolean success = false;

		final String baseName = DiskObject.baseNameFor(cacheId, cacheIndex, 0).intern();
		DiskObject node = (DiskObject) objects.get(baseName);

		if (node != null && node.size() == expectedSize) {
			if (node.readObject(buffer, offset)) {
				success = true;
			}
		}
		sendAcknowledgement(driver, success);
		if (!success) {
			// here we recover one mistake in order to force recreation of
			// the disk object cache from scratch
			readCache();
		}
		return success;
	}

	/**
	 * Example: band 0 has limit 2, so calls one and two stay in band 0 and the third, reaching 3,
	 * moves to band 1. The count is cumulative, and the zero limit freezes the last band.
	 */
	void advanceEarliness() {
		int range = earlinessBandUpperLimits[currentEarlinessBand];
		if (range == 0) return;
		if (++currentEarliness > range) {
			currentEarlinessBand++;
		}
	}

	/**
	 * An entry already written this session is left alone. A rewrite keeps the earlier earliness,
	 * lowers reusage by one but not below zero, and resets time to baseTime; its old size is
	 * subtracted first so the total stays correct. New cookies start with MAX_REUSAGE.
	 */
	void putCookie(int cookieId, int cookieIndex) {
		final String baseName = DiskObject.baseNameFor(cookieId, 0, cookieIndex).intern();
		final int earliness = currentEarlinessBand;
		DiskObject node = (DiskObject) cookies.get(baseName);
		if (node != null) {
			if (node.wasCreatedThisSession()) return;
			node.setAttributes(Math.min(earliness, node.earliness()), Math.max(0, node.reusage() - 1), baseTime);
			removeFromChains(node);
			spaceUsed -= node.fileSize();
			node.writeCookie();
		} else {
			node = new DiskObject(directory, baseName, earliness, MAX_REUSAGE, baseTime);
			cookies.put(baseName, node);
		}
		// A corrupt result is deleted and forgotten rather than chained.
		if (node.isCorrupt()) {
			node.delete();
			cookies.remove(node.baseName());
		} else {
			putInChains(node);
			spaceUsed += node.fileSize();
			if (spaceUsed >= highThreasholdSpaceUsed) {
				readCache();
				pruneTw2();
			}
		}
	}

	/**
	 * Same flow as putCookie, but the file holds the given bytes; a new object starts with
	 * MAX_REUSAGE.
	 */
	void putObject(int cacheId, int cacheIndex, byte[] bytes, int offset, int length) {
		final String baseName = DiskObject.baseNameFor(cacheId, cacheIndex, 0).intern();
		final int earliness = currentEarlinessBand;
		DiskObject node = (DiskObject) objects.get(baseName);
		if (node != null) {
			if (node.wasCreatedThisSession()) return;
			node.setAttributes(Math.min(earliness, node.earliness()), Math.max(0, node.reusage() - 1), baseTime);
			removeFromChains(node);
			spaceUsed -= node.fileSize();
			node.writeObject(bytes, offset, length);
		} else {
			node = new DiskObject(directory, baseName, earliness, MAX_REUSAGE, baseTime, bytes, offset, length);
			objects.put(baseName, node);
		}
		if (node.isCorrupt()) {
			node.delete();
			objects.remove(node.baseName());
		} else {
			putInChains(node);
			spaceUsed += node.fileSize();
			if (spaceUsed >= highThreasholdSpaceUsed) {
				readCache();
				pruneTw2();
			}
		}
	}

	/**
	 * Each step scales the range by 45/64, about 0.70, counting down from 63 until the range no
	 * longer exceeds the distance from the newest time. Example with max 100, min 0: value 0 gives
	 * 63, value 50 gives 61 (100, 70, then 49), value 100 gives 52 after eleven steps down to 0.
	 */
	private static int logarithmicTime(long max, long min, long value) {
		long maxRemaining = max - value;
		long range = max - min;
		int binary_log = MAX_LOG_TIME;
		while (range > maxRemaining && binary_log > 0) {
			range = range * 45 >> 6;
			binary_log--;
		}
		return binary_log;
	}

	/**
	 * Scans the given directory, estimates a target size from the current average file size,
	 * shrunk by a quarter, an eighth or a sixteenth with a floor of 500, and prunes to it when the
	 * cache is larger. Example: preferredFileCount 10000 gives 10 files; 55000 used gives an
	 * average of 5000, shrunk to 3750, target 37500, so 17500 is freed.
	 */
	public DiskCache(java.io.File cacheDir, int preferredFileCount) {
		directory = cacheDir;
		readCache();
		int occ = spaceUsed;
		int fileCount = preferredFileCount / 1000;
		int averageFileSize = occ / (fileCount + 1);
		averageFileSize = averageFileSize > 500 ? (averageFileSize * 3) / 4 : (averageFileSize > 250 ? (averageFileSize * 7) / 8 : (averageFileSize * 15) / 16);
		averageFileSize = Math.max(averageFileSize, 500);
		int newOcc = fileCount * averageFileSize;
		if (newOcc < spaceUsed) {
			highThreasholdSpaceUsed = newOcc;
			mediumThreasholdSpaceUsed = newOcc;
			lowThreasholdSpaceUsed = newOcc;
			pruneTw2();
		}
	}

	public int spaceUsed() {return spaceUsed;}

	// Walks the chains of a table from the highest order down.
	private class ChainEnumeration {
		private Vector chain;
		private int chainNumber;
		private int linkNumber;
		private int linkCount;
		private Vector[] chainArray;

		boolean hasNextLink() {
			while (linkNumber >= linkCount) {
				if (chainNumber >= 0)
					chain = chainArray[chainNumber--];
				else
					return false;

				if (chain != null) {
					linkNumber = 0;
					linkCount = chain.size();
				}
			}
			return true;
		}

		Object nextLink() {
			return hasNextLink() ? chain.elementAt(linkNumber++) : null;
		}

		void start(Vector[] table) {
			chainArray = table;
			chainNumber = table.length - 1;
			chain = table[chainNumber];
			// A zero linkCount makes the first hasNextLink call load the chain at the highest
			// order.
			linkCount = 0;
			linkNumber = 0;
		}
	}
}
