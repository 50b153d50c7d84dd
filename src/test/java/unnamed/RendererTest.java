/*
 * Checks Renderer's static draw queue. Each entry is an Object[] whose first element is an int
 * array holding the layer at index 0 and the kind at index 1. Entries stay ordered by layer, then
 * by call order, and renderQueue paints them and empties the queue.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RendererTest {
	@Test
	public void queueDrawsLayersUpwardInCallOrder() {
		// The queue is static and shared, so each test clears it before and after.
		Renderer.queue.removeAllElements();
		Renderer.drawString("top", 0, 0, 20, 0, 2100);
		Renderer.fillRect((byte) 1, 0, 0, 5, 5, true, 20, 0, 2000);
		Renderer.drawString("first", 0, 0, 20, 0, 1);
		Renderer.drawLine(0, 0, 1, 1, 20, 0, 2000);
		Renderer.drawString("second", 0, 0, 20, 0, 1);
		int[] layers = new int[5];
		int[] kinds = new int[5];
		for (int i = 0; i < 5; i++) {
			int[] e = (int[]) ((Object[]) Renderer.queue.elementAt(i))[0];
			layers[i] = e[0];
			kinds[i] = e[1];
		}
		// Calls at layers 2100, 2000, 1, 2000, 1 end up as 1, 1, 2000, 2000, 2100, with the
		// earlier call first within a layer.
		assertArrayEquals(new int[] { 1, 1, 2000, 2000, 2100 }, layers);
		assertEquals("first", ((Object[]) Renderer.queue.elementAt(0))[1]);
		assertEquals("second", ((Object[]) Renderer.queue.elementAt(1))[1]);
		assertArrayEquals("rect before line", new int[] { 4, 4, 1, 3, 4 }, kinds);
		Renderer.queue.removeAllElements();
	}

	@Test
	public void renderQueueDrawsTheHigherLayerOnTop() {
		Midp.init();
		Image screen = Image.createImage(20, 20);
		// Anchor 17 is HCENTER|TOP, so this 20-wide rect centred at x 10 covers 0 to 20, like the
		// blue one. Red sits on layer 5 above blue's layer 1, so pixel (5,19) reads red.
		Renderer.fillRect((byte) 1, 10, 0, 20, 20, true, 17, 0xff0000, 5);
		Renderer.fillRect((byte) 1, 0, 0, 20, 20, true, 20, 0x0000ff, 1);
		Renderer.drawImage(216, 20, 0, 20);
		Renderer.drawRegion(227, 20, 20, 0, 0, 8, 8, 40, 1, 2000);
		Renderer.renderQueue(screen.getGraphics());
		assertEquals(0, Renderer.queue.size());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 5, 19, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
	}

	@Test
	public void imageNamesResolveWithOrWithoutSlashAndPng() {
		int id = Renderer.imageIndexOf("/ui/k5.png");
		assertTrue(id >= 0);
		assertEquals(id, Renderer.imageIndexOf("ui/k5"));
		assertEquals(216, Renderer.imageIndexOf("img/216"));
		assertEquals(-1, Renderer.imageIndexOf("no-such-image"));
	}

	/** A mode-0 frame whose corners differ in size: each edge's last (cut-off) piece stays inside its tile. */
	@Test
	public void frameEdgesFitBetweenUnevenCorners() {
		Frame frame = new Frame();
		frame.fill = 0;
		// corners 10x10, the bottom-right one 20 wide; edge tiles 8x8 cut from x 50, 60, 70, 80
		frame.cornerSizes = new short[][] { { 0, 0, 10, 10 }, { 0, 0, 10, 10 }, { 0, 0, 10, 10 }, { 0, 0, 20, 10 } };
		frame.edgeSlices = new short[][] { { 50, 0, 8, 8, 0 }, { 60, 0, 8, 8, 0 }, { 70, 0, 8, 8, 0 }, { 80, 0, 8, 8, 0 } };
		Renderer.queue.removeAllElements();
		frame.draw(null, 0, 0, 100, 100, 1);
		for (int i = 0; i < Renderer.queue.size(); i++) {
			int[] e = (int[]) ((Object[]) Renderer.queue.elementAt(i))[0];
			// Source x 50, 60, 70 and 80 are the edge tiles, so (x - 50) / 10 numbers them 0 to 3.
			// e[7] and e[8] are the drawn piece's width and height.
			if (e[5] >= 50) {
				String piece = "edge " + (e[5] - 50) / 10 + " at " + e[3] + "," + e[4] + " size " + e[7] + "x" + e[8];
				assertTrue(piece, e[7] >= 0 && e[7] <= 8 && e[8] >= 0 && e[8] <= 8);
			}
		}
		Renderer.queue.removeAllElements();
	}
}
