package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * A whole record store read or written as one data stream. A store holds its data in record 1:
 * open(name, 1) reads it into memory and closes the store at once, open(name, 6) collects the
 * writes and close() commits them. initBuffer keeps the data in memory under a name instead
 * ("event"), until evict drops it.
 */
public class RmsStream {
	/** Memory buffers by name */
	private static Hashtable buffers = new Hashtable();
	private String name;
	private boolean memory;
	private DataInputStream in;
	private ByteArrayOutputStream bytes;
	private DataOutputStream out;

	/** Mode 1 opens an existing store for reading (false when there is none); mode 6 creates one for writing */
	public boolean open(String name, int mode) {
		close();
		this.name = name;
		memory = false;
		if ((mode & 2) != 0) {
			startWriting();
			return true;
		}
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			in = new DataInputStream(new ByteArrayInputStream(data));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Reads the named memory buffer when it exists, otherwise starts writing a new one */
	public void initBuffer(String name) {
		close();
		this.name = name;
		memory = true;
		byte[] data = (byte[]) buffers.get(name);
		if (data != null) {
			in = new DataInputStream(new ByteArrayInputStream(data));
		} else {
			startWriting();
		}
	}

	private void startWriting() {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	/** Commits what was written; does nothing when nothing is open */
	public void close() {
		if (out != null) {
			byte[] data = bytes.toByteArray();
			if (memory) {
				buffers.put(name, data);
			} else {
				try {
					RecordStore store = RecordStore.openRecordStore(name, true);
					if (store.getNumRecords() == 0) {
						store.addRecord(data, 0, data.length);
					} else {
						store.setRecord(1, data, 0, data.length);
					}
					store.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		in = null;
		out = null;
		bytes = null;
	}

	public static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// no such store
		}
	}

	public static void evict(String name) {
		buffers.remove(name);
	}

	public void writeBoolean(boolean value) throws IOException {
		out.writeBoolean(value);
	}

	public void writeUnsignedByte(int value) throws IOException {
		out.writeByte(value);
	}

	public void writeShort(int value) throws IOException {
		out.writeShort(value);
	}

	public void writeInt(int value) throws IOException {
		out.writeInt(value);
	}

	public void writeUTF(String value) throws IOException {
		out.writeUTF(value);
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public String readUTF() throws IOException {
		return in.readUTF();
	}
}
