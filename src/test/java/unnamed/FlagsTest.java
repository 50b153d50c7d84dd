/*
 * Checks the static Flags.bits helpers. isSet tests a mask, and testAndClear reports a set bit
 * once and clears it. anyKeyPressed counts no key for bit 0 alone.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FlagsTest {
	@Test
	public void keyBitsAreTestedAndConsumed() {
		Flags.bits = 0;
		assertFalse(Flags.anyKeyPressed());
		Flags.bits |= 1 << 4;
		Flags.bits |= 1 << 7;
		assertTrue(Flags.isSet(1 << 4));
		assertTrue(Flags.anyKeyPressed());
		assertTrue(Flags.testAndClear(1 << 4));
		assertFalse(Flags.testAndClear(1 << 4));
		assertTrue(Flags.isSet(1 << 7));
		Flags.bits = 1;
		assertFalse("bit 0 alone is no key", Flags.anyKeyPressed());
		// Flags.bits is static, so it is reset and later tests start with no key bits set.
		Flags.bits = 0;
	}
}
