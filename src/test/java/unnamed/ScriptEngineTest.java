/*
 * Runs small scripts from /scripttest through the shared ResourcePool, with a Handler registered
 * under "t" logging what their commands read and write. Each script is acquired, started with
 * call("main") and advanced by updateAll or update. The tests then check the log, the finished
 * state 3, pausing and resuming, slot reuse, running out of slots, and where a called script's
 * commands go.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScriptEngineTest {
	/** The handler registered under "t". */
	static class Handler implements Drawable {
		StringBuffer log = new StringBuffer();
		Collider waiting;

		/**
		 * Each command reads its arguments in a fixed order ("args" takes two ints, a string, then
		 * a boolean), so a script must pass them in that order.
		 */
		public void execute(Collider script, String command) {
			if (command.equals("args"))
				log.append(script.readInt()).append(',').append(script.readInt()).append(',').append(script.readString()).append(',')
						.append(script.readBoolean()).append(';');
			else if (command.equals("add"))
				script.pushInt(script.readInt() + 1);
			else if (command.equals("flag"))
				script.writeBoolean(true);
			else if (command.equals("log"))
				log.append(script.readString()).append(';');
			else if (command.equals("wait")) {
				// No result is written here, so the script stays paused until something outside
				// writes one and sets it running again.
				script.setRunning(false);
				waiting = script;
			}
		}
	}

	Handler handler = new Handler();
	ResourcePool pool = ResourcePool.getInstance();

	@Before
	public void setUp() {
		// The pool is one shared instance, so instances left by an earlier test are released
		// before the handler is registered again.
		ResourcePool.releaseAll();
		pool.register(handler, "t");
	}

	@Test
	public void argumentsResultsAndBranches() {
		Collider script = pool.acquireInstance("/scripttest/args.s", handler);
		script.call("main");
		pool.updateAll();
		assertEquals("12,-7,天地 \"ok\" \\ /n,true;6;;yes;", handler.log.toString());
		assertEquals(3, script.state);
	}

	@Test
	public void pauseKeepsTheResultSlotUntilResumed() {
		Collider script = pool.acquireInstance("/scripttest/wait.s", handler);
		script.call("main");
		pool.updateAll();
		pool.updateAll();
		assertSame(script, handler.waiting);
		assertEquals("", handler.log.toString());
		// The wait command left its result unanswered, so the result is written before running
		// resumes.
		script.writeBoolean(true);
		script.setRunning(true);
		pool.updateAll();
		assertEquals("resumed;sent;", handler.log.toString());
		script.setRunning(true);
		assertEquals(3, script.state);
	}

	@Test
	public void onlyAFinishedInstanceGivesUpItsSlot() {
		Collider first = pool.acquireInstance("/scripttest/args.s", handler);
		first.call("main");
		Collider second = pool.acquireInstance("/scripttest/args.s", handler);
		// first has been called but not yet updated, so it is still running and keeps its slot.
		assertTrue(first.getIndex() != second.getIndex());
		pool.updateAll();
		Collider third = pool.acquireInstance("/scripttest/args.s", handler);
		// Once updateAll finishes first, a new object takes over both its instance slot and its
		// resource slot.
		assertEquals(first.getIndex(), third.getIndex());
		assertEquals(first.getResourceIndex(), third.getResourceIndex());
		assertNotSame(first, third);
	}

	@Test
	public void fullSlotsGiveNoInstance() {
		for (int i = 0; i < ResourcePool.instanceCount; i++)
			assertNotNull(pool.acquireInstance("/scripttest/args.s", handler));
		assertNull(pool.acquireInstance("/scripttest/args.s", handler));
		ResourcePool.releaseAll();
		// With every resource slot marked used, acquiring fails even though the instance slots are
		// free again.
		for (int i = 0; i < ResourcePool.slotCount; i++)
			ResourcePool.resourceUsed[i] = true;
		assertNull(pool.acquireInstance("/scripttest/args.s", handler));
	}

	@Test
	public void aCalledScriptSendsKeylessCommandsToTheCallersOwner() {
		ScriptContext context = new ScriptContext();
		context.caller = pool.acquireInstance("/scripttest/wait.s", handler);
		// The called script's owner is the context, not the handler, so the log only fills if its
		// keyless commands reach the caller's owner.
		context.script = pool.acquireInstance("/scripttest/called.s", context);
		context.script.call("main");
		context.script.update();
		assertEquals("called;", handler.log.toString());
	}
}
