/*
 * Draws a rectangular panel in one of three modes chosen by mode: 0 builds the outline from image
 * slices that load reads from a config file, 1 draws nested rectangles in setBorder's colors, and
 * 2 draws a two-color outline. drawMode, reached through paint, dispatches on mode and then
 * restores the full-screen clip. In mode 0, draw first stores corner positions and edge tile
 * counts in fields through computeLayout, then fills the inside, tiles the four edges and draws
 * the corners last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Frame {
	public byte mode = 0;//0 frame, 1 border, 2 simple border
	private int imageIndex;
	public static byte CORNER_TOP_LEFT = 0;
	public static byte CORNER_BOTTOM_LEFT = 1;
	public static byte CORNER_TOP_RIGHT = 2;
	public static byte CORNER_BOTTOM_RIGHT = 3;

	public static byte EDGE_LEFT = 0;
	public static byte EDGE_TOP = 1;
	public static byte EDGE_RIGHT = 2;
	public static byte EDGE_BOTTOM = 3;

	public static byte SLICE_X = 0;
	public static byte SLICE_Y = 1;
	public static byte SLICE_WIDTH = 2;
	public static byte SLICE_HEIGHT = 3;
	public static byte SLICE_INSET = 4;

	/**
	 * Per corner, indexed by the CORNER_ constants: x, y, width and height of its piece in the
	 * image, read through the SLICE_ constants.
	 */
	public short[][] cornerSizes;
	private short cornerTopLeftX;
	private short cornerTopLeftY;
	private short cornerBottomLeftX;
	private short cornerBottomLeftY;
	private short cornerTopRightX;
	private short cornerTopRightY;
	private short cornerBottomRightX;
	private short cornerBottomRightY;
	/**
	 * Per edge, indexed by the EDGE_ constants: the tile's x, y, width and height in the image,
	 * plus an inset moving the edge inward from the outer bound.
	 */
	public short[][] edgeSlices;
	/**
	 * Set by computeLayout: how many whole tiles fit along each edge between its corners.
	 */
	private short leftTileCount;
	private short topTileCount;
	private short bottomTileCount;
	private short rightTileCount;
	public byte fill = 1;
	public int[] colors;

	private byte borderCount;
	private int[] borderColors = new int[0];
	private int fillColor;

	public Frame() {
	}

	/**
	 * Only the fields used by the source's mode are copied, and arrays are shared by reference, so
	 * changing an element of cornerSizes or borderColors shows in both frames.
	 */
	public Frame(Frame frame) {
		if (frame.mode == 0) {
			this.mode = 0;
			this.imageIndex = frame.imageIndex;
			this.cornerSizes = frame.cornerSizes;
			this.edgeSlices = frame.edgeSlices;
			this.fill = frame.fill;
		} else if (frame.mode == 1) {
			this.mode = 1;
			this.borderCount = frame.borderCount;
			this.borderColors = frame.borderColors;
			this.fill = frame.fill;
			this.fillColor = frame.fillColor;
		} else if (frame.mode == 2) {
			this.mode = 2;
			this.borderCount = frame.borderCount;
			this.borderColors = frame.borderColors;
			this.fill = frame.fill;
			this.fillColor = frame.fillColor;
		}
		this.colors = frame.colors;
	}

	public void load(String path) {
		mode = 0;
		Config config = Renderer.loadConfig(path);
		// With no such image the method stops here, leaving mode 0 but the slice arrays as they
		// were.
		imageIndex = Renderer.imageIndexOf(config.getString("Image", "a"));
		if (imageIndex == -1) {
			return;
		}

		cornerSizes = new short[4][4];
		for (int i = 0; i < cornerSizes.length; i++) {
			for (int j = 0; j < 4; j++) {
				// Key "A" plus corner plus slot: "A13" is the height of the bottom-left corner.
				cornerSizes[i][j] = (short) config.getInt("A" + i + j, 0);
			}
		}
		edgeSlices = new short[4][5];
		for (int i = 0; i < edgeSlices.length; i++) {
			for (int j = 0; j < 5; j++) {
				// Same scheme for edges with "B": "B24" is the right edge's inset.
				edgeSlices[i][j] = (short) config.getInt("B" + i + j, 0);
			}
		}
		fill = (byte) config.getInt("ISGROUND", 0);
		colors = new int[4];
		for (int i = 0; i < colors.length; i++) {
			// Colors are hexadecimal text, so "FF0000" gives 0xFF0000 and a missing key gives 0.
			colors[i] = Integer.parseInt(config.getString("C" + i, "0"), 16);
		}
	}

	public void setBorder(int[] colors, int fillColor) {
		mode = 1;
		borderCount = (byte) colors.length;
		borderColors = colors;
		this.fill = 1;
		this.fillColor = fillColor;
	}

	public void draw(Graphics g, int x, int y, int w, int h, int layer) {
		// computeLayout must come first: drawEdges and drawCorners read the positions and counts
		// it stores.
		computeLayout(x, y, w, h);
		drawFill(g, x, y, w, h, layer);
		drawEdges(g, x, y, w, h, layer);
		drawCorners(g, layer);
	}

	public void drawFill(Graphics g, int x, int y, int w, int h, int layer) {
		// fill 0 and 10 leave the inside empty, otherwise colors[fill - 1] is used
		if (fill != 0 && fill != 10) {
			// The inside starts past each edge's inset and thickness: with x 0, width 100, left
			// inset 2 and width 8, right inset 2 and width 8, it spans x 10 to 90.
			Renderer.fillRect((byte) 1,
					x + edgeSlices[EDGE_LEFT][SLICE_INSET] + edgeSlices[EDGE_LEFT][SLICE_WIDTH],
					y + edgeSlices[EDGE_TOP][SLICE_INSET] + edgeSlices[EDGE_TOP][SLICE_HEIGHT],
					w - edgeSlices[EDGE_LEFT][SLICE_WIDTH] - edgeSlices[EDGE_LEFT][SLICE_INSET] - edgeSlices[EDGE_RIGHT][SLICE_WIDTH] - edgeSlices[EDGE_RIGHT][SLICE_INSET],
					h - edgeSlices[EDGE_TOP][SLICE_HEIGHT] - edgeSlices[EDGE_TOP][SLICE_INSET] - edgeSlices[EDGE_BOTTOM][SLICE_HEIGHT] - edgeSlices[EDGE_BOTTOM][SLICE_INSET],
					true, 20, colors[fill - 1], layer);
		}
	}

	public void drawCorners(Graphics g, int layer) {
		Renderer.drawSlice(imageIndex, cornerTopLeftX, cornerTopLeftY,
				cornerSizes[CORNER_TOP_LEFT], 20, 0, layer);
		Renderer.drawSlice(imageIndex, cornerBottomLeftX, cornerBottomLeftY,
				cornerSizes[CORNER_BOTTOM_LEFT], 20, 0,
				layer);
		Renderer.drawSlice(imageIndex, cornerTopRightX, cornerTopRightY,
				cornerSizes[CORNER_TOP_RIGHT], 20, 0, layer);
		Renderer.drawSlice(imageIndex, cornerBottomRightX, cornerBottomRightY,
				cornerSizes[CORNER_BOTTOM_RIGHT], 20, 0,
				layer);
	}

	public void drawEdges(Graphics g, int x, int y, int w, int h, int layer) {
		byte anchor = 20;
		int oX = x;
		int oY = y;
		oX += edgeSlices[EDGE_LEFT][SLICE_INSET];
		// Left edge tiles run down from just below the top-left corner; after the whole tiles, one
		// cut region covers what is left up to the bottom-left corner.
		oY += cornerSizes[CORNER_TOP_LEFT][SLICE_HEIGHT];

		// left
		for (int i = 0; i < this.leftTileCount; i++) {
			Renderer.drawSlice(imageIndex, oX, oY, edgeSlices[EDGE_LEFT], anchor, 0, layer);
			oY += edgeSlices[EDGE_LEFT][SLICE_HEIGHT];
		}
		Renderer
				.drawRegion(imageIndex, oX, oY, edgeSlices[EDGE_LEFT][SLICE_X],
						edgeSlices[EDGE_LEFT][SLICE_Y], edgeSlices[EDGE_LEFT][SLICE_WIDTH], cornerBottomLeftY
								- oY, anchor, 0, layer);
		// top
		oX = x;
		oY = y;
		oY += edgeSlices[EDGE_TOP][SLICE_INSET];
		oX += cornerSizes[CORNER_TOP_LEFT][SLICE_WIDTH];
		for (int j = 0; j < this.topTileCount; j++) {
			Renderer.drawSlice(imageIndex, oX, oY, edgeSlices[EDGE_TOP], anchor, 0, layer);
			oX += edgeSlices[EDGE_TOP][SLICE_WIDTH];
		}
		Renderer.drawRegion(imageIndex, oX, oY, edgeSlices[EDGE_TOP][SLICE_X],
				edgeSlices[EDGE_TOP][SLICE_Y], cornerTopRightX - oX, edgeSlices[EDGE_TOP][SLICE_HEIGHT],
				anchor, 0, layer);
		// bottom
		oX = x;
		oY = y;
		oY -= edgeSlices[EDGE_BOTTOM][SLICE_INSET];
		oY += h;
		oY -= edgeSlices[EDGE_BOTTOM][SLICE_HEIGHT];
		oX += cornerSizes[CORNER_BOTTOM_LEFT][SLICE_WIDTH];
		for (int k = 0; k < this.bottomTileCount; k++) {
			Renderer.drawSlice(imageIndex, oX, oY, edgeSlices[EDGE_BOTTOM], anchor, 0, layer);
			oX += edgeSlices[EDGE_BOTTOM][SLICE_WIDTH];
		}
		Renderer.drawRegion(imageIndex, oX, oY, edgeSlices[EDGE_BOTTOM][SLICE_X],
				edgeSlices[EDGE_BOTTOM][SLICE_Y], cornerBottomRightX - oX, edgeSlices[EDGE_BOTTOM][SLICE_HEIGHT],
				anchor, 0, layer);
		// right
		oX = x;
		oY = y;
		oX -= edgeSlices[EDGE_RIGHT][SLICE_INSET];
		oX += w;
		oX -= edgeSlices[EDGE_RIGHT][SLICE_WIDTH];
		oY += cornerSizes[CORNER_TOP_RIGHT][SLICE_HEIGHT];
		for (int i = 0; i < this.rightTileCount; i++) {
			Renderer.drawSlice(imageIndex, oX, oY, edgeSlices[EDGE_RIGHT], anchor, 0, layer);
			oY += edgeSlices[EDGE_RIGHT][SLICE_HEIGHT];
		}
		Renderer.drawRegion(imageIndex, oX, oY, edgeSlices[EDGE_RIGHT][SLICE_X],
				edgeSlices[EDGE_RIGHT][SLICE_Y], edgeSlices[EDGE_RIGHT][SLICE_WIDTH], cornerBottomRightY - oY,
				anchor, 0, layer);
	}

	private void computeLayout(int x, int y, int width, int height) {
		cornerTopLeftX = (short) x;
		cornerTopLeftY = (short) y;
		cornerBottomLeftX = (short) x;
		cornerBottomLeftY = (short) (y + height - cornerSizes[CORNER_BOTTOM_LEFT][SLICE_HEIGHT]);
		cornerTopRightX = (short) (x + width - cornerSizes[CORNER_TOP_RIGHT][SLICE_WIDTH]);
		cornerTopRightY = (short) y;
		cornerBottomRightX = (short) (x + width - cornerSizes[CORNER_BOTTOM_RIGHT][SLICE_WIDTH]);
		cornerBottomRightY = (short) (y + height - cornerSizes[CORNER_BOTTOM_RIGHT][SLICE_HEIGHT]);
		// Tile counts divide the span between two corners by the tile size, dropping the
		// remainder, which drawEdges covers with a cut piece. Height 100 with 16-pixel corners and
		// 20-pixel left tiles gives (100-32)/20 = 3 tiles, and the last 8 pixels, from y+76 to the
		// bottom-left corner at y+84, are drawn cut.
		leftTileCount = (short) ((height - cornerSizes[CORNER_TOP_LEFT][SLICE_HEIGHT] - cornerSizes[CORNER_BOTTOM_LEFT][SLICE_HEIGHT]) / edgeSlices[EDGE_LEFT][SLICE_HEIGHT]);
		topTileCount = (short) ((width - cornerSizes[CORNER_TOP_LEFT][SLICE_WIDTH] - cornerSizes[CORNER_TOP_RIGHT][SLICE_WIDTH]) / edgeSlices[EDGE_TOP][SLICE_WIDTH]);
		bottomTileCount = (short) ((width - cornerSizes[CORNER_BOTTOM_LEFT][SLICE_WIDTH] - cornerSizes[CORNER_BOTTOM_RIGHT][SLICE_WIDTH]) / edgeSlices[EDGE_BOTTOM][SLICE_WIDTH]);
		rightTileCount = (short) ((height - cornerSizes[CORNER_TOP_RIGHT][SLICE_HEIGHT] - cornerSizes[CORNER_BOTTOM_RIGHT][SLICE_HEIGHT]) / edgeSlices[EDGE_RIGHT][SLICE_HEIGHT]);
	}

	public void drawBorder(Graphics g, int x, int y, int width, int height,
			int layer) {
		// The clip narrows drawing to the panel; drawMode puts the full-screen clip back
		// afterwards.
		g.setClip(x, y, width + 1, height + 1);
		if (fill != 0) {
			Renderer.fillRect((byte) 1,
					x + this.borderCount, y + this.borderCount,
					width - this.borderCount, height - this.borderCount, true, 20, fillColor,
					layer);
		}

		// Ring i is inset by i on every side and 2i smaller overall, in borderColors[i]: with x 0
		// and width 50, ring 0 starts at 0 with width 49 and ring 1 at 1 with width 47.
		for (int i = 0; i < this.borderCount; i++) {
			Renderer.fillRect((byte) 1,
					x + i, y + i, width - 1 - i * 2, height - 1 - i * 2, false, 20, this.borderColors[i], layer);
		}
	}

	public void drawSimpleBorder(Graphics g, int x, int y, int width,
			int height, int layer) {
		if (fill != 0) {
			Renderer.fillRect((byte) 1,
					x + 1, y + 1, width - 2, height - 2, true, 20, fillColor,
					layer);
		}
		// Two rectangles, one a pixel shorter at top and bottom, the other a pixel narrower at
		// each side, so borderColors needs at least two entries.
		Renderer.fillRect((byte) 1,
				x, y + 1, width, height - 2, false, 20, borderColors[0], layer);
		Renderer.fillRect((byte) 1,
				x + 1, y, width - 2, height, false, 20, borderColors[1], layer);
	}

	public void paint(Graphics g, int x, int y, int width, int height) {
		drawMode(g, x, y, width, height, 2000);
	}

	public void drawMode(Graphics g, int x, int y, int width, int height,
			int layer) {
		switch (mode) {
		case 0:
			draw(g, x, y, width, height, layer);
			break;

		case 1:
			drawBorder(g, x, y, width, height, layer);
			break;

		case 2:
			drawSimpleBorder(g, x, y, width, height, layer);
		}
		// Restored for every mode because drawBorder narrows the clip.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Here fillCode is a fill code, not an RGB value; in mode 0 it picks colors[fillCode - 1], and in
	 * the border modes only zero or non-zero matters.
	 */
	public void paintStyled(Graphics g, int x, int y, int width, int height,
			int fillCode) {
		byte savedFill = fill;
		fill = (byte) fillCode;
		paint(g, x, y, width, height);
		fill = savedFill;
	}
}
