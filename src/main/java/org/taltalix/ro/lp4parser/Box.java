/*
 * Reads one box header of an ISO base-media (MP4) file and records where the box starts and how
 * long it is. A caller walks sibling boxes by seeking to end() after each one.
 */
package org.taltalix.ro.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Header of one ISO base-media box.
 */
public class Box {
	/** The four characters of the box type. */
	public String type;
	/** Bytes, header included. */
	public long size;
	/** File position of the box's first byte. */
	public long offset;

	/**
	 * Reads the header at the file's position, which is left at the box's content. A 32-bit size
	 * of 1 takes the 64-bit size that follows; 0 runs to the end of the file. Returns null at the
	 * end of the file or on a size too small for a header.
	 */
	public static Box readBox(RandomAccessFile in) throws IOException {
		Box box = new Box();
		box.offset = in.getFilePointer();
		// Fewer than 8 bytes left cannot hold a size and a type, so this case is treated as the
		// end of the file.
		if (box.offset + 8 > in.length())
			return null;
		// The mask keeps the 32-bit size unsigned, so a value with the top bit set reads as a
		// large positive length, not a negative one.
		long size = in.readInt() & 0xffffffffL;
		byte[] type = new byte[4];
		in.readFully(type);
		box.type = new String(type, "ISO-8859-1");
		if (size == 1)
			size = in.readLong();
		else if (size == 0)
			size = in.length() - box.offset;
		box.size = size;
		// A size below the 8-byte header cannot describe a box, so it returns null just as the end
		// of the file does.
		return size < 8 ? null : box;
	}

	/** File position just past the box. */
	public long end() {
		return offset + size;
	}
}
