/*
 * Maps one persistent cache entry to a single file whose name encodes its identity and attributes,
 * and reads, writes, checks, renames and deletes that file. The name is a 16-digit base-32 base
 * name (hiKey, loKey, associated), a dot, a type letter for cookie or TW2, and two base-32
 * attribute digits. Constructors either decode an existing name and check the file, or build a
 * name from keys and write the file at once. Each file starts with a 12-byte header of data length
 * and last access time; TW2 data follows it. Status bits track corruption, read-only, presence and
 * creation this session.
 */
package com.pelvaro.client.module.vd.thinwire;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.logging2.Logger2;

/**
 * This class is responsible for the operations on the individual files which
 * comprise the persistent cache.
 * <p>
 * The cache files are named in such a way as to convey the keys, the file
 * type and the attributes of each file.
 */

public class DiskObject {
	/**
	 * Attribute bit layout: earliness in bits 0-4, reusage in bits 5-9 (31*32 = 0x3E0), time in
	 * bits 10-14 (31*1024 = 0x7C00).
	 */
	private static final int TIME_SHIFT = 10;
	private static final int TIME_MASK = 31*1024;
	private static final int REUSAGE_SHIFT = 5;
	private static final int REUSAGE_MASK = 31*32;
	private static final int EARLINESS_MASK = 31;
	/**
	 * Bits 0-9, the earliness and reusage fields that go into the file name as two base-32 digits
	 * (32*32 = 1024 values).
	 */
	private static final int BASE_MASK = 1023;

	/**
	 * Zero padding indexed by the number of missing digits, so encode gives each field a fixed
	 * width; for example 5 in two digits becomes "05".
	 */
	private static String[] prefix = { "",
					   "0",
					   "00",
					   "000",
					   "0000",
					   "00000",
					   "000000" };

	/** status flags for the error indications */
	private static final int CORRUPT         = 0x0080;
	/** status flags for the fine-grained indications */
	private static final int READ_ONLY       =  0x0004;
	/**
	 * Set only by the two constructors that create a new file.
	 */
	private static final int CREATED_THIS_SESSION      =  0x0008;
	/**
	 * Set when the name-based constructor recognises an existing file; cleared by unsetAppeared.
	 */
	private static final int HAS_APPEARED    =  0x0010;
	/**
	 * Set when the file is found missing or after a successful delete; delete then treats the
	 * object as already gone.
	 */
	private static final int HAS_DISAPPEARED =  0x0020;


	/**
	 * Type letters sit at index 17 of the file name; decoding accepts either case, while new names
	 * use the uppercase form.
	 */
	private static final char TW2_CHAR = 'B';
	private static final char TW2_LOWERCASE = 'b';
	private static final char COOKIE_CHAR = 'A';
	private static final char COOKIE_LOWERCASE = 'a';

	/**
	 * Packed per the layout above; when decoded from a file name only bits 0-9 are known, so time
	 * reads as 0 until setTime.
	 */
	private int attributes;
	private String baseName;
	private int loKey;
	/**
	 * Both keys come from the first 14 name digits; encodeBaseName masks them to unsigned 32 bits
	 * so negative values still fit seven digits.
	 */
	private int hiKey;
	private int associated;
	/**
	 * Data bytes after the header; 0 for cookies and for a name-decoded TW2 object until testTw2
	 * reads the header.
	 */
	private int length;
	/**
	 * loKey ^ hiKey ^ length for TW2 objects, hiKey alone for cookies.
	 */
	private int fuzzyKey;
	/**
	 * Filled by calculateOrders; 0 until it runs.
	 */
	private int keepOrder;
	private int sendOrder;
	private boolean cookie;
	/**
	 * At most one of cookie, tw2 and unknown is true after decoding.
	 */
	private boolean tw2;
	private boolean unknown;
	private File file;
	/**
	 * Base name plus extension, kept equal to the name of file after renames.
	 */
	private String fullName;
	private int status;

	/** Base name is a 16 character unique ID
	 * composed of:
	 * hikey     7 characters
	 * lokey     7 characters
	 * associated 2 characters
	 */

	public String baseName() { return baseName; }
	public boolean isCookie() { return cookie; }
	public synchronized boolean isTw2() { return tw2; }

	public synchronized boolean hasAppeared() {
		return (status & HAS_APPEARED) != 0;
	}
	public synchronized void unsetAppeared() {
		status &= ~ HAS_APPEARED;
	}

	public synchronized boolean isUnrecognized() {
		return unknown;
	}
	public synchronized boolean isCorrupt() {
		return (status & CORRUPT) != 0;
	}
	public synchronized boolean hasDisappeared() {
		return (status & HAS_DISAPPEARED) != 0;
	}
	public synchronized void setDisappeared(boolean disappeared) {
		if( disappeared ) {
		    status |= HAS_DISAPPEARED;
		}
		else {
		    status &= ~ HAS_DISAPPEARED;
		}
  	}

	public boolean wasCreatedThisSession() {
		return (status & CREATED_THIS_SESSION) != 0;
	}

	public int associatedData() { return associated; }
	public synchronized int reusage() {
		// For example attributes 1091 give (1091 & 992) >>> 5 = 64 >>> 5 = 2.
		return (attributes & REUSAGE_MASK) >>> REUSAGE_SHIFT;
	}
	public synchronized int earliness() { return attributes & EARLINESS_MASK; }
	private synchronized int time() {
		return (attributes & TIME_MASK) >>> TIME_SHIFT;
	}
	public synchronized int size() { return length; }
	/**
	 * Adds the 12-byte header, so a cookie file is exactly 12 bytes.
	 */
	public synchronized int fileSize() { return length+HEADER_SIZE; }
	public int fuzzyKey() { return fuzzyKey; }
	public int keepOrder() { return keepOrder; }
	public int sendOrder() { return sendOrder; }
	public File file() { return file; }

	/**
	 * Time occupies bits 10-14, above the ten bits written into the name, so setting it never
	 * renames the file.
	 */
	public synchronized void setTime(int time) {
		attributes =
		    (time << TIME_SHIFT) | (attributes & ~TIME_MASK);
	}

	private char fileTypeChar() {
		return cookie ? COOKIE_CHAR : TW2_CHAR;
	}

	private boolean testFile() {
		return cookie ? testCookie() : testTw2();
	}

	/**
	 * Checks the file on disk. Cookie files must hold only a header with a
	 * zero length. TW2 files must have data matching the length recorded in
	 * the file header.
	 */

	private synchronized boolean testTw2() {
		// Locks the interned base name, so every DiskObject with the same base name shares one
		// monitor while touching the file.
		synchronized(baseName) {
			if( file.exists() ) {
				try(
				     FileInputStream in = new FileInputStream(file);
				     BufferedInputStream bin = new BufferedInputStream(in,4);
				     DataInputStream din = new DataInputStream(bin);
				   ) {
					// The header's length field must equal the bytes after the header; for example
					// a 112-byte file must record 100.
					int diporf = din.readInt();
					if( diporf != (file.length()-HEADER_SIZE)  ) {
						status |= CORRUPT;
					}
					else if(length == 0) {
						// A name-decoded object starts with length 0, so the header supplies it
						// and the fuzzy key is derived; an object that already knows its length
						// must match it.
						length = diporf;
						fuzzyKey = loKey ^ hiKey ^ length;
					}
					else if(length != diporf ) {
						status |= CORRUPT;
					}
					// READ_ONLY later stops delete from removing the file.
					if( ! file.canWrite() ) {
						status |= READ_ONLY;
					}
				}
				catch(NullPointerException npe) {

				}
				catch(IOException ioe) {
					status |= CORRUPT;
				}
			}
			else {
				// A missing file counts as disappeared, not corrupt, so the check still returns
				// true.
				status |= HAS_DISAPPEARED;
			}
			return (status & CORRUPT) == 0;
		}
	}
	private boolean testCookie() {
		synchronized(baseName) {
			if( file.exists() ) {
				try(
				     FileInputStream in = new FileInputStream(file);
				     BufferedInputStream bin = new BufferedInputStream(in,4);
				     DataInputStream din = new DataInputStream(bin);
				    ) {
				    // A cookie is valid only if its length field is 0 and the file is exactly the
				    // 12-byte header.
				    if( din.readInt() != 0
					 || file.length() != HEADER_SIZE ) {
						status |= CORRUPT;
					}
					else if(!file.canWrite()) {
						status |= READ_ONLY;
					}
				}
				catch(NullPointerException npe) {

				}
				catch(IOException ioe) {
					status |= CORRUPT;
				}
			}
			else {
				status |= HAS_DISAPPEARED;
			}
			return (status & CORRUPT) == 0;
		}
	}

	public synchronized long accessTime() {
		// Stays -1 when the file cannot be opened or read.
		long la = -1;
		try(
			FileInputStream in = new FileInputStream(file);
			BufferedInputStream bin = new BufferedInputStream(in,HEADER_SIZE);
			DataInputStream din = new DataInputStream(bin); )
		{
			// Skipping the 4-byte length field lands on the access time at offset 4.
			din.skipBytes(ACCESS_OFFSET);
			la = din.readLong();
		}
		catch(NullPointerException npe) { }
		catch(IOException ioe) { status |= CORRUPT; }
		return la;

	}

	public void calculateOrders() {
		int ear = earliness();
		int reu = reusage();
		int tim = time();
		keepOrder = keepOrder(ear,reu,tim,cookie);
		sendOrder = sendOrder(ear,reu,tim,cookie);
	}

	public synchronized boolean delete() {
		// An already-disappeared file counts as deleted, so repeat calls return true without
		// touching the disk; a read-only file returns false.
		boolean deleted = (status & HAS_DISAPPEARED) != 0;
		synchronized(baseName) {
			if( !deleted && (status & READ_ONLY) == 0 ) {
				deleted = file.delete();
				if( deleted ) {
					status |= HAS_DISAPPEARED;
				}
			}
		}
		return deleted;
	}

	public void setAttributes(int ear, int reu, int tim) {
		// changeAttributes always stores the new bits but reports false when bits 0-9 are
		// unchanged, for example when only time differs, so no rename happens.
		if( !changeAttributes(ear,reu,tim) ) {
			return;
		}
		fullName = encodeExtension(new StringBuffer(20).append(baseName),
					  fileTypeChar(),
					     attributes);
		File renamed = new File(file.getParent(), fullName);
		// On failure fullName is taken back from the unchanged file so name and file stay in step.
		if( !file.renameTo(renamed) ) {
			Logger2.log("DiskObject", "File rename failed");
			fullName = file.getName().intern();
			return;
		}
		// The new name is adopted only after a successful rename.
		file = renamed;
	}

	public void setExtension(String ext) {
		// decodeExtension reads index 17 onward of baseName + "." + ext, so ext must be a type
		// letter and two digits; the file itself is not renamed.
		if( !fullName.endsWith(ext) ) {
			fullName = (baseName + "." + ext).intern();
			decodeExtension();
		}
	}


	/**
	 * Only TW2 files hold data; nothing is written for a cookie file here.
	 */

	public void writeObject(byte[] data, int offset, int dataLength) {
		if( tw2 ) {
			writeTw2(data,offset,dataLength);
		}
	}

	public void writeCookie() {
		synchronized(baseName) {
			// CORRUPT is set before writing and cleared only after the flush, so any exception
			// leaves the object marked corrupt.
			status |= CORRUPT;
			try(
				FileOutputStream out = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(out);
				DataOutputStream dos = new DataOutputStream(bos); )
			{
				writeHeader(dos);
				bos.flush();
				// Cookies carry no data length, so the fuzzy key is hiKey alone.
				fuzzyKey = hiKey;
				status &= ~CORRUPT;
			}
			catch(NullPointerException npe) {

			}
			catch(IOException ioe) {

			}
		}
	}

	private synchronized void writeTw2(byte[] payload, int offset,
					   int dataLength) {
		synchronized(baseName) {
			status |= CORRUPT;

			try(
				FileOutputStream out = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(out);
				DataOutputStream dos = new DataOutputStream(bos); )
			{
				// Set before writeHeader so the header records the new data length.
				length = dataLength;
				writeHeader(dos);
				dos.write(payload,offset,dataLength);
				bos.flush();
				status &= ~CORRUPT;
				fuzzyKey = loKey ^ hiKey ^ dataLength;
			}
			catch(NullPointerException npe) {

			}
			catch(IOException ioe) {

			}
		}
	}

	private synchronized boolean readTw2Object(byte[] payload, int offset) {
		synchronized(baseName) {
			status |= CORRUPT;
			try(
				FileInputStream in = new FileInputStream(file);
				BufferedInputStream bin =
						  new BufferedInputStream(in,HEADER_SIZE);
				DataInputStream din = new DataInputStream(bin);
                RandomAccessFile raf = new RandomAccessFile(file,"rw");)
			{
				// payload needs room for length bytes from offset; a shorter file makes readFully
				// fail and CORRUPT stays set.
				din.skipBytes(HEADER_SIZE);
				din.readFully(payload,offset,length);
                // The second handle skips the 4-byte length field and rewrites the access time,
                // recording this read.
                raf.skipBytes(4);
				raf.writeLong(System.currentTimeMillis());
				status &= ~CORRUPT;
			}
			catch(NullPointerException npe) {

			}
			catch(IOException ioe) {

			}
			return (status & CORRUPT) == 0;
		}
	}

	/** Returns true when the attribute bits encoded in the file name change. */
	private synchronized boolean changeAttributes(int ear, int reu, int tim) {
		// For example ear 3, reu 2, tim 1 give 3 | 64 | 1024 = 1091.
		int newval =
			ear
			| (reu << REUSAGE_SHIFT)
			| (tim << TIME_SHIFT);
		// Only bits 0-9 are compared because time is not part of the file name.
		boolean changed = (newval & BASE_MASK) != (attributes & BASE_MASK);
		attributes = newval;
		return changed;
	}

	private void writeHeader(DataOutputStream dos) throws IOException {
		// 4 bytes of length plus 8 of time make the 12 bytes of HEADER_SIZE.
		dos.writeInt(length);
        dos.writeLong(System.currentTimeMillis());
	}

	private void decodeExtension() {
		// Index 17 follows the 16-character base name and its dot.
		char foo = fullName.charAt(17);
		switch( foo ) {
			case COOKIE_CHAR:
			case COOKIE_LOWERCASE:
				cookie = true;
				tw2 = false;
				unknown = false;
				break;
			case TW2_CHAR:
			case TW2_LOWERCASE:
				tw2 = true;
				cookie = false;
				unknown = false;
				break;
			default:
				cookie = false;
				tw2 = false;
				unknown = true;
				// Unknown types return before the attribute digits are parsed.
				return;
		}
		// Two digits at 18-19 give 0..1023, so the time bits are zero after decoding.
		attributes = (int)decode(fullName,18,2);
	}

   static private long decode(String s, int off,int len)
	    throws NumberFormatException {
		// Radix-32 parsing accepts 0-9 and a-v in either case; other characters throw
		// NumberFormatException.
		return Long.parseLong(s.substring(off,off+len),32);
	}

	private static void encode( StringBuffer sb, long num, int digits ) {
		// Long.toString gives lowercase digits; for example 67 becomes "23", padded by prefix to
		// the requested width.
		String ns = Long.toString(num,32);
		sb.append(prefix[digits-ns.length()]);
		sb.append(ns);
	}

	private void decodeBaseName() {
		try {
			hiKey = (int)decode(baseName,0,7);
			loKey = (int)decode(baseName,7,7);
			associated = (int)decode(baseName,14,2);
		}
		catch(NumberFormatException nfe) {
			unknown = true;
			tw2 = false;
			cookie = false;
		}
	}

	private static String encodeBaseName(StringBuffer sb, int hi, int lo, int associated) {
		// Masking makes -1 into 4294967295, which is "3vvvvvv" in base 32, the widest seven-digit
		// value.
		encode( sb,(hi & 0xffffffffL),7);
		encode( sb,(lo & 0xffffffffL),7);
		encode( sb,(associated & 0xffL),2);
		return sb.toString().intern();
	}

	private static String encodeExtension(StringBuffer sb, char tc, int attributes) {
		sb.append('.');
		sb.append(tc);
		// For example attributes 1091 mask to 67, so a TW2 name ends in ".B23".
		encode( sb,attributes & 0x3ffL,2);
		return sb.toString().intern();
	}

	public static int sendOrder(int earliness, int reusage, int time, boolean cookie) {
		// Weights earliness most and cookie least; for example, earliness 1, reusage 2, time 3 and
		// a cookie give 8+8+6+1 = 23.
		return ((earliness<<3)+(reusage<<2)+(time<<1)+(cookie?1:0));
	}

	public static  int keepOrder(int earliness, int reusage, int time, boolean cookie) {
		// Reusage and time share the same weight here; for example, earliness 1, reusage 2, time 3
		// and not a cookie give 1+4+6 = 11.
		return (earliness+(reusage<<1)+(time<<1)+(cookie?1:0));
	}

	private void decodeFilename() {
	    // decodeExtension runs first so unrecognised types skip key parsing.
	    if( baseName.length() == 16 ) {
		decodeExtension();
		if( unknown == false ) {
		    decodeBaseName();
		}
	    }
	    else {
		unknown = true;
		tw2 = false;
		cookie = false;
	    }
	}

	public boolean readObject(byte[] payload, int offset) {
		// Only TW2 files hold data to read back.
		if( cookie ) {
			return false;
		}
		else if( tw2 ) {
			return readTw2Object(payload,offset);
		}
		else {
			return false;
		}
	}

	// Create DiskObject from an existing file name

	public DiskObject( File parent, String name) {
		// With no dot firstBreak is -1 and the search from index 0 also gives -1, so the no-dot
		// case falls to the last branch; a second dot marks the name corrupt.
		int firstBreak = name.indexOf('.');
		if( name.indexOf('.',firstBreak+1) > firstBreak ) {
			status |= CORRUPT;
		}
		else if( firstBreak >= 0 ) {
			baseName = name.substring(0,firstBreak).intern();
			fullName = name.intern();
			decodeFilename();
			if( ((status & CORRUPT) == 0) && unknown == false ) {
				file = new File(parent,fullName);
				// The result is not used here; its outcome stays in status.
				testFile();
				status |= HAS_APPEARED;
			}
		}
		else {
			unknown = true;
			tw2 = false;
			cookie = false;
		}
	}

	// Create a cookie DiskObject

	public DiskObject(File parent,
			  String hex,
			  int  ear,
			  int reu,
			  int tim) {
		length = 0;
		// Packed the same way as in changeAttributes.
		attributes = ear
			| (reu << REUSAGE_SHIFT)
			| ( tim << TIME_SHIFT );
		cookie = true;
		unknown = false;
		tw2 = false;
		baseName = hex.intern();
		decodeBaseName();
		fullName = encodeExtension(new StringBuffer(20).append(baseName),
					  fileTypeChar(),
					     attributes);
		file = new File(parent, fullName);
		status |= CREATED_THIS_SESSION;
		// The file is written at once; if that fails, status keeps CORRUPT.
		writeCookie();
	}

	// Create a TW2 DiskObject holding the given data

	public DiskObject(File parent, String hex, int ear, int reu, int tim,
			  byte[] payload, int offset, int dataLength) {
		// writeTw2 sets length when it writes the data.
		length = 0;
		attributes = ear
					| (reu << REUSAGE_SHIFT)
					| ( tim << TIME_SHIFT );
		cookie = false;
		unknown = false;
		tw2 = true;
		baseName = hex.intern();
		decodeBaseName();
		fullName = encodeExtension(new StringBuffer(20).append(baseName),
				fileTypeChar(),
				attributes);
		file = new File( parent, fullName );
		status |= CREATED_THIS_SESSION;
		writeObject(payload,offset,dataLength);
	}

	/** File header: data length (int) followed by access time (long) */

  	public static final int HEADER_SIZE = 12;
    /**
     * The access time follows the 4-byte length field.
     */
    private static final int ACCESS_OFFSET = 4;


	public static FilenameFilter filenameFilter() {
		return new FilenameFilter(){
			public boolean accept( File parent, String name ) {
				// 20 characters are the 16-digit base name, the dot, the type letter and two
				// attribute digits.
				if( name.length() != 20 ) {
					return false;
				}
				else if( name.charAt(16) != '.' ) {
					return false;
				}
				char c = name.charAt(17);
				if( c != COOKIE_CHAR && c != TW2_CHAR
						&& c != TW2_LOWERCASE && c != COOKIE_LOWERCASE ) {
					return false;
				}
				// Character.digit with radix 32 accepts 0-9 and a-v in either case.
				for( int i=0;i<16;i++) {
					if( Character.digit(name.charAt(i),32) < 0 ) {
						return false;
					}
				}
				if( Character.digit(name.charAt(18),32) < 0 ) {
					return false;
				}
				else if( Character.digit(name.charAt(19),32) < 0 ) {
					return false;
				}
				return true;
			}
		};
	}

	public static boolean isCookieFileName(String fileName) {

		// The name must have at least 18 characters, as every name passing filenameFilter does.
		char foo = fileName.charAt(17);

        return (foo == COOKIE_CHAR || foo == COOKIE_LOWERCASE);
	}

	/**
	 * 	Builds the base name from the identifying keys; the attributes are
	 *  not part of it.
	 */

	static public String baseNameFor(int hiKey, int loKey, int associated) {
		// For example keys 1, 2 and associated 3 give "0000001000000203".
		return encodeBaseName(new StringBuffer(16),hiKey,loKey,associated);
	}

}
