/*
 * Builds small archives on disk with writeArchive, then opens them with DataArchive and checks
 * what readEntryData returns. Names are looked up without regard to case ("B.INI" finds "b.ini"),
 * and an unknown name gives null. A read may go back to an earlier entry. Reads and skips still
 * work when the stream gives at most 100 bytes a call. A missing resource, or a header that does
 * not match, makes open return null.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class DataArchiveTest {
	/** Writes a big-endian archive of the given entries where String's resources are looked up. */
	static String writeArchive(String file, String[] names, byte[][] data) throws Exception {
		int n = names.length;
		int[] slot = new int[n];
		boolean[] used = new boolean[n];
		for (int i = 0; i < n; i++) {
			// Each name gets a slot from the hash of its upper-cased form, with the sign bit
			// cleared, mod n. A taken slot moves the entry on to the next one, wrapping round (n =
			// 3, slot 2 taken, the entry tries slot 0). With n entries in n slots a free one is
			// always found.
			int s = (names[i].toUpperCase().hashCode() & 0x7fffffff) % n;
			while (used[s])
				s = (s + 1) % n;
			used[s] = true;
			slot[i] = s;
		}
		int[] hashes = new int[n], offsets = new int[n], sizes = new int[n];
		int offset = 0;
		// The data is laid out in name order, while the table rows are in slot order. Sizes 3, 2
		// and 1 give offsets 0, 3 and 5 and a total of 6.
		for (int i = 0; i < n; i++) {
			hashes[slot[i]] = names[i].toUpperCase().hashCode();
			offsets[slot[i]] = offset;
			sizes[slot[i]] = data[i].length;
			offset += data[i].length;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Header: a fixed short, two bytes, an int 0, the total data size and the entry count,
		// then every slot's hash.
		out.writeShort(21059);
		out.writeByte(1);
		out.writeByte(1);
		out.writeInt(0);
		out.writeInt(offset);
		out.writeInt(n);
		for (int i = 0; i < n; i++)
			out.writeInt(hashes[i]);
		// Each table row holds the offset, the size and a zero int.
		for (int i = 0; i < n; i++) {
			out.writeInt(offsets[i]);
			out.writeInt(sizes[i]);
			out.writeInt(0);
		}
		for (int i = 0; i < n; i++)
			out.write(data[i]);
		File dir = new File("target/test-res");
		dir.mkdirs();
		FileOutputStream f = new FileOutputStream(new File(dir, file));
		f.write(bytes.toByteArray());
		f.close();
		// The leading slash makes the result a resource path for DataArchive.open.
		return "/" + file;
	}

	@Test
	public void readsEntriesForwardAndBackward() throws Exception {
		String path = writeArchive("test.dar", new String[] { "a.png", "b.ini", "c.s" },
				new byte[][] { { 1, 2, 3 }, { 4, 5 }, { 6 } });
		DataArchive archive = DataArchive.open(path);
		assertNotNull(archive);
		assertArrayEquals(new byte[] { 4, 5 }, archive.readEntryData("B.INI", true));
		assertArrayEquals(new byte[] { 6 }, archive.readEntryData("c.s", true));
		// a backward read reopens the stream and skips to the entry
		assertArrayEquals(new byte[] { 1, 2, 3 }, archive.readEntryData("a.png", true));
		assertNull(archive.readEntryData("missing.png", true));
		archive.close();
	}

	/** Gives at most 100 bytes a read or skip, as a compressed resource stream may. */
	static class Trickle extends FilterInputStream {
		Trickle(InputStream in) {
			super(in);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return super.read(b, off, Math.min(len, 100));
		}

		public long skip(long n) throws IOException {
			return super.skip(Math.min(n, 100));
		}
	}

	@Test
	public void readsAndSkipsWholeEntriesFromAStreamThatGivesLessACall() throws Exception {
		byte[] big = new byte[1000];
		big[999] = 9;
		String path = writeArchive("big.dar", new String[] { "big.png", "b.ini" }, new byte[][] { big, { 4, 5 } });
		DataArchive archive = DataArchive.open(path);
		// The 1000-byte entry can only arrive through ten or more short reads. big[999] = 9 shows
		// that the last byte came through.
		archive.stream = new Trickle(archive.stream);
		assertArrayEquals(big, archive.readEntryData("big.png", true));
		assertArrayEquals(new byte[] { 4, 5 }, archive.readEntryData("b.ini", true));
		archive.close();
		// skipping the big entry to reach the next one
		archive = DataArchive.open(path);
		archive.stream = new Trickle(archive.stream);
		// Reaching b.ini first means skipping the 1000 bytes of big.png, 100 at a time at most.
		assertArrayEquals(new byte[] { 4, 5 }, archive.readEntryData("b.ini", true));
		archive.close();
	}

	@Test
	public void rejectsWrongHeaderAndMissingResource() throws Exception {
		assertNull(DataArchive.open("/no-such-archive.dar"));
		assertNull(DataArchive.open("x"));
		File dir = new File("target/test-res");
		dir.mkdirs();
		FileOutputStream f = new FileOutputStream(new File(dir, "bad.dar"));
		// Sixteen zero bytes do not match the header, so open gives null.
		f.write(new byte[16]);
		f.close();
		assertNull(DataArchive.open("/bad.dar"));
	}
}
