package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.io.Connector;

import org.junit.Test;

public class SmsScriptTest {
	/** Stands in for the note page, the canvas ("main") and the world ("map") */
	static class Handler implements Drawable {
		StringBuffer log = new StringBuffer();
		Collider sending;

		public void execute(Collider s, String command) {
			if (command.equals("getSelect")) {
				s.pushInt(3);
			} else if (command.equals("setNoteInfo")) {
				log.append("info ").append(s.readString().length() > 0).append(s.readString()).append(s.readInt())
						.append(s.readInt()).append(';');
			} else if (command.equals("sendSms")) {
				s.setRunning(false);
				sending = s;
				log.append("send ").append(s.readString()).append(' ').append(s.readString()).append(';');
			} else if (command.equals("setCue")) {
				log.append("cue ").append(s.readBoolean()).append(' ').append(s.readString()).append(';');
			} else {
				log.append("unlocked ").append(command).append(';');
			}
		}
	}

	@Test
	public void anOrderThatWasNotSentUnlocksNothing() {
		ResourcePool pool = ResourcePool.getInstance();
		ResourcePool.releaseAll();
		Handler handler = new Handler();
		pool.register(handler, "note");
		pool.register(handler, "main");
		pool.register(handler, "map");
		Collider script = pool.acquireInstance("/gamess/sms.s", handler);
		script.call("main");
		pool.updateAll();
		assertEquals("info true43;", handler.log.toString());
		script.call("send");
		pool.updateAll();
		assertNotNull("paused while sending", handler.sending);
		// what GameMenu.run meets under MicroEmulator: there is no sms:// connection
		try {
			Connector.open("sms://00000");
			fail();
		} catch (IOException e) {
		}
		script.writeBoolean(false);
		script.setRunning(true);
		pool.updateAll();
		assertEquals("info true43;send ORDER 00000;cue true 发送失败，未购买;", handler.log.toString());
		assertEquals(3, script.state);
	}
}
