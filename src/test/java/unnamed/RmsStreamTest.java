/*
 * Puts an emulator behind MIDletBridge whose only working part is an in-memory record store
 * manager. It then round-trips typed values through a record store and through the "event" buffer,
 * which stays in memory and is not a store.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

public class RmsStreamTest {
	/** RecordStore asks the emulator for its store manager; a memory one stands in here */
	@BeforeClass
	public static void emulator() {
		// One manager serves every test, so stores outlive a test; each test first deletes or
		// evicts its name.
		final RecordStoreManager stores = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return stores; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return null; }
			public InputStream getResourceAsStream(String name) { return null; }
			public void notifyDestroyed(MIDletContext context) {}
			public void destroyMIDletContext(MIDletContext context) {}
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { return false; }
		});
	}

	@Test
	public void recordStoreRoundTrip() throws Exception {
		RmsStream.delete("record0");
		// Opening with 1 fails when no store exists yet; opening with 6 precedes the writes.
		assertFalse("no store yet", new RmsStream().open("record0", 1));
		RmsStream stream = new RmsStream();
		stream.open("record0", 6);
		stream.writeBoolean(true);
		stream.writeUnsignedByte(200);
		stream.writeShort(-1234);
		stream.writeInt(123456789);
		stream.writeUTF("等级 3/n王城");
		stream.close();
		// A second close is accepted without error.
		stream.close();
		assertTrue(stream.open("record0", 1));
		assertTrue(stream.readBoolean());
		// Unsigned 200 reads back as a signed byte: 200 - 256 = -56.
		assertEquals("a byte reads back signed", -56, stream.readByte());
		assertEquals(-1234, stream.readShort());
		assertEquals(123456789, stream.readInt());
		assertEquals("等级 3/n王城", stream.readUTF());
		stream.close();
		RmsStream.delete("record0");
		assertFalse(stream.open("record0", 1));
	}

	@Test
	public void eventBufferStaysInMemoryUntilEvicted() throws Exception {
		RmsStream.evict("event");
		RmsStream stream = new RmsStream();
		// The buffer's contents survive close and a new RmsStream until evict, and open does not
		// see them as a record store.
		stream.initBuffer("event");
		stream.writeShort(77);
		stream.close();
		stream = new RmsStream();
		stream.initBuffer("event");
		assertEquals(77, stream.readShort());
		assertFalse("not a record store", new RmsStream().open("event", 1));
		RmsStream.evict("event");
		stream.initBuffer("event");
		stream.writeInt(5);
		stream.close();
		stream.initBuffer("event");
		assertEquals(5, stream.readInt());
	}
}
