/*
 * Reads a packed resource file: open parses a 16-byte header and a table of per-entry hashes,
 * offsets, sizes and flags, then keeps the resource stream just after that table. readEntry finds
 * an entry by the hash of its upper-cased name and reads it by moving forward along the one shared
 * stream, calling reset to rewind or reopen when an earlier entry is wanted. streamPos tracks how
 * far past the table the stream sits, so every read must go through these methods.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class DataArchive {
	/**
	 * Chooses the source for readEntry: true reads from the packed entries, false loads the named
	 * resource directly.
	 */
	public static boolean useArchive = true;
	public static String basePath = "";

	/**
	 * Shared by all archives: once one stream.reset() fails, every later reset reopens the
	 * resource instead of trying again.
	 */
	private static boolean resetSupported = true;

	protected int magic;

	protected int version;

	protected int flags;

	protected int baseOffset;

	protected int baseSize;

	protected int entryCount;

	protected int[] hashes;

	protected int[] offsets;

	protected int[] sizes;

	protected int[] entryFlags;

	protected boolean caseInsensitive;

	protected String resourcePath;

	protected InputStream stream;

	/**
	 * Bytes consumed past the entry table; entry offsets count from the same point, so
	 * readEntryData skips offset minus streamPos.
	 */
	protected int streamPos;

	public static Hashtable cache = new Hashtable();

	static Vector archives = new Vector();

	private DataArchive() {
	}

	public static DataArchive open(String resPath) throws IOException {
		if (resPath == null)
			return null;
		if (resPath.length() < 2)
			return null;
		int magic = 0;
		int flags = 0;
		int entryCount = 0;
		int baseOffset = 0;
		int baseSize = 0;
		int version = 0;
		DataArchive archive = null;
		InputStream in = resPath.getClass().getResourceAsStream(resPath);
		if (in == null)
			return null;
		try {
			magic = readUnsignedShort(in, 0);
			version = readUnsignedByte(in);
			flags = readUnsignedByte(in);
			// Bit 7 of flags picks the byte order of every later int (0 is big-endian), bit 6
			// marks case-insensitive names, and the low four bits give the type, which must be 1.
			int byteOrder = (flags & 0x80) >> 7;
			int caseBit = (flags & 0x40) >> 6;
			int type = flags & 0xF;
			baseOffset = readInt(in, byteOrder);
			baseSize = readInt(in, byteOrder);
			entryCount = readInt(in, byteOrder);
			// A bad header closes the stream before null is returned, so no half-open stream is
			// left behind.
			if (magic != 21059 || type != 1 || version != 1)
				in.close();
			if (magic != 21059)
				return null;
			if (type != 1)
				return null;
			if (version != 1)
				return null;
			int[] hashes = new int[entryCount];
			int[] offsets = new int[entryCount];
			int[] sizes = new int[entryCount];
			int[] entryFlags = new int[entryCount];
			// All hashes come first, then one offset, size and flags triple per entry, so the
			// table is 16 bytes per entry.
			for (int i = 0; i < entryCount; ++i) {
				hashes[i] = readInt(in, byteOrder);
			}
			for (int i = 0; i < entryCount; ++i) {
				offsets[i] = readInt(in, byteOrder);
				sizes[i] = readInt(in, byteOrder);
				entryFlags[i] = readInt(in, byteOrder);
			}
			archive = new DataArchive();
			if (archive == null)
				return null;
			archive.magic = magic;
			archive.version = version;
			archive.flags = flags;
			archive.baseOffset = baseOffset;
			archive.baseSize = baseSize;
			archive.entryCount = entryCount;
			archive.hashes = hashes;
			archive.offsets = offsets;
			archive.sizes = sizes;
			archive.entryFlags = entryFlags;
			archive.caseInsensitive = (caseBit == 1);
			archive.resourcePath = resPath;
			archive.stream = in;
			archive.streamPos = 0;
			return archive;
		} catch (Exception e) {
			in.close();
			throw e;
		}
	}

	public void close() throws IOException {
		if (resourcePath == null)
			return;
		hashes = null;
		offsets = null;
		sizes = null;
		entryFlags = null;
		resourcePath = null;
		streamPos = 0;
		if (stream != null) {
			stream.close();
		}
		stream = null;
	}

	public void reset() throws IOException {
		if (resourcePath == null)
			return;
		if (stream == null)
			return;
		if (resetSupported) {
			try {
				stream.reset();
			} catch (IOException e) {
				resetSupported = false;
				stream.close();
				stream = resourcePath.getClass().getResourceAsStream(resourcePath);
				if (stream == null)
					throw new IOException();
			}
		} else {
			if (stream != null) {
				stream.close();
				stream = null;
			}
			stream = resourcePath.getClass().getResourceAsStream(resourcePath);
			if (stream == null)
				throw new IOException();
		}
		// skip the 16-byte header and the 16-byte records of all entries
		skipFully(stream, 16 + entryCount * 16);
		streamPos = 0;
	}

	/**
	 * Linear probing: the search starts at the non-negative hash modulo entryCount and steps
	 * forward, wrapping, until a stored hash equals the name's; a full lap returns -1. With 8
	 * entries and hash 13 it tries slots 5, 6, 7, 0 and on back to 5. Only hashes are compared,
	 * and names are upper-cased first.
	 */
	public int indexOf(String name) {
		int hash = name.toUpperCase().hashCode();
		int index = (hash & 2147483647) % entryCount;
		int startIndex = index;
		while (hashes[index] != hash) {
			index = (index + 1) % entryCount;
			if (hashes[index] != hash) {
				if (index == startIndex)
					return -1;
				continue;
			}
			break;
		}
		return index;
	}

	public byte[] readEntry(String name) throws IOException {
		return readEntryData(name, useArchive);
	}

	public byte[] readEntryData(String name, boolean fromArchive)
			throws IOException {
		if (fromArchive) {
			int offset = 0;
			int entry = 0;
			entry = indexOf(name);
			System.out.println(new StringBuffer().append("name     ").append(
					name).toString());
			System.out.println(new StringBuffer().append("index     ").append(entry)
					.toString());
			if (entry == -1)
				return null;
			offset = offsets[entry];
			int size = sizes[entry];
			// The stream only moves forward: an entry ahead is reached by skipping the gap, one
			// behind needs reset, which returns to just after the table, then a skip of the full
			// offset. With streamPos 100, an entry at 150 skips 50 and one at 40 resets and skips
			// 40.
			int skippedBytes = offset - streamPos;
			if (skippedBytes < 0) {
				try {
					reset();
					skipFully(stream, offset);
					streamPos = offset;
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} else {
				streamPos += skippedBytes;
				skipFully(stream, skippedBytes);
			}
			byte[] buffer = new byte[size];
			if (buffer == null)
				return null;
			// streamPos is set to the entry's end before the read, the start point for the next
			// lookup.
			streamPos += size;
			// Reads go on until the whole entry is in; a stream that ends first gives null.
			int totalRead = readFully(stream, buffer);
			if (totalRead != size)
				return null;
			return buffer;
		}
		InputStream in = name.getClass().getResourceAsStream(name);
		if (in == null)
			return null;
		byte[] data = new byte[in.available()];
		readFully(in, data);
		in.close();
		return data;
	}

	public static int readUnsignedByte(InputStream in) throws IOException {
		int ch1 = in.read();
		if (ch1 < 0)
			throw new EOFException();
		return ch1;
	}

	public static int readUnsignedShort(InputStream in, int byteOrder)
			throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		// byteOrder 0 is big-endian: bytes 0x12, 0x34 give 0x1234, any other value gives 0x3412.
		if (byteOrder == 0)
			return (ch1 & 0xFF) << 8 | (ch2 & 0xFF) << 0;
		return (ch1 & 0xFF) << 0 | (ch2 & 0xFF) << 8;
	}

	public static int readInt(InputStream in, int byteOrder) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		// read returns -1 at end of stream, so OR-ing the four results is negative exactly when
		// any byte is missing.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		if (byteOrder == 0)
			return (ch1 & 0xFF) << 24 | (ch2 & 0xFF) << 16 | (ch3 & 0xFF) << 8
					| (ch4 & 0xFF) << 0;
		return (ch1 & 0xFF) << 0 | (ch2 & 0xFF) << 8 | (ch3 & 0xFF) << 16
				| (ch4 & 0xFF) << 24;
	}

	// A read call may give fewer bytes than asked: reads go on until buffer is full or the stream
	// ends. Returns the count read.
	static int readFully(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int n = in.read(buffer, total, buffer.length - total);
			if (n <= 0)
				break;
			total += n;
		}
		return total;
	}

	// skip may pass fewer bytes than asked: it goes on until n bytes are passed or the stream ends.
	static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			// A skip of zero or less may just mean no progress, so one byte is read to tell that
			// from the end; at the end the method returns without error, leaving the skip short.
			if (skipped <= 0) {
				if (in.read() < 0)
					return;
				skipped = 1;
			}
			n -= skipped;
		}
	}
}
