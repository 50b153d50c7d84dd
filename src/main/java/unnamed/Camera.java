package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map and the view on it. GameWorld loads it in phases: 0 reads NAME + ".map" (the
 * name is like "/map/m1"), 1 builds the layers and cells, 2 loads the tile sheets, 3 hands the
 * objects to the attached Updatable, 4 prepares the view; setViewport then makes the buffer.
 *
 * The map file is UTF-8 text, one statement per line, tokens separated by one space:
 *   size COLS ROWS                    map size in 16 px tiles
 *   tileset PATH                      a tile sheet image (sheets are numbered from 1)
 *   tile N SHEET FRAME MODE           tile number N: sheet, frame (both 1-based, 0 none), transform
 *   layer                             starts a layer; the next row/cell lines belong to it
 *   row T T T ...                     one row of tile numbers
 *   cell ..##12..                     one row of cells: . free, # blocked, 1-9 free with a height
 *   portal COL ROW SCRIPT             walking into the tile runs SCRIPT at "main"
 *   object TYPE SUB X Y DATA EXTRA    Updatable.spawnObject(TYPE, SUB, X, Y, DATA, EXTRA)
 * Lines starting with # are comments.
 */
public class Camera
{
	public static Camera instance;
	/** Cells with a height above 0 block even when passable. */
	public static boolean blockRaisedTiles;

	public int shakeX;
	public int shakeY;
	/** Map size in pixels. */
	public short pixelWidth;
	public short pixelHeight;
	public short baseX;
	public short baseY;
	private int x;
	private int y;
	private Updatable owner;
	private String path;
	private Vector lines = new Vector();
	private int columns;
	private int rows;
	private TileInfo[] layers;
	private MapCell[][][] cells;
	private Portal[] portals;
	private TileSprite[] tileSprites;
	private Vector sheetPaths = new Vector();
	private TiledView view;

	public Camera()
	{
		instance = this;
	}

	public void attach(Updatable owner)
	{
		this.owner = owner;
	}

	public void setMap(String name)
	{
		path = name + ".map";
	}

	public void setPhase(int phase)
	{
		switch (phase)
		{
			case 0:
				readLines();
				break;
			case 1:
				parse();
				break;
			case 2:
				tileSprites = new TileSprite[sheetPaths.size()];
				for (int i = 0; i < tileSprites.length; i++)
				{
					try
					{
						byte[] data = Renderer.readBytes((String) sheetPaths.elementAt(i));
						tileSprites[i] = new TileSprite(Image.createImage(data, 0, data.length), 16, 16);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
			case 3:
				for (int i = 0; i < lines.size(); i++)
				{
					String[] t = MathUtil.split((String) lines.elementAt(i), ' ');
					if (t[0].equals("object"))
					{
						owner.spawnObject(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]),
								Integer.parseInt(t[4]), t[5], Integer.parseInt(t[6]));
					}
				}
				break;
			case 4:
				lines = null;
				pixelWidth = (short) (columns * 16);
				pixelHeight = (short) (rows * 16);
				baseX = pixelWidth;
				baseY = pixelHeight;
				break;
			default:
				break;
		}
	}

	private void readLines()
	{
		try
		{
			InputStream in = "".getClass().getResourceAsStream(path);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				data.write(buffer, 0, n);
			}
			in.close();
			String[] all = MathUtil.split(new String(data.toByteArray(), "UTF-8"), '\n');
			for (int i = 0; i < all.length; i++)
			{
				String line = all[i].trim();
				if (line.length() > 0 && !line.startsWith("#"))
				{
					lines.addElement(line);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void parse()
	{
		byte[] imageIndex = new byte[256];
		byte[] spriteIndex = new byte[256];
		byte[] spriteMode = new byte[256];
		Vector tileRows = new Vector();
		Vector cellRows = new Vector();
		Vector portalList = new Vector();
		for (int i = 0; i < lines.size(); i++)
		{
			String[] t = MathUtil.split((String) lines.elementAt(i), ' ');
			if (t[0].equals("size"))
			{
				columns = Integer.parseInt(t[1]);
				rows = Integer.parseInt(t[2]);
			}
			else if (t[0].equals("tileset"))
			{
				sheetPaths.addElement(t[1]);
			}
			else if (t[0].equals("tile"))
			{
				int n = Integer.parseInt(t[1]);
				imageIndex[n] = (byte) Integer.parseInt(t[2]);
				spriteIndex[n] = (byte) Integer.parseInt(t[3]);
				spriteMode[n] = (byte) Integer.parseInt(t[4]);
			}
			else if (t[0].equals("layer"))
			{
				tileRows.addElement(new Vector());
				cellRows.addElement(new Vector());
			}
			else if (t[0].equals("row"))
			{
				short[] row = new short[t.length - 1];
				for (int c = 0; c < row.length; c++)
				{
					row[c] = (short) Integer.parseInt(t[c + 1]);
				}
				((Vector) tileRows.lastElement()).addElement(row);
			}
			else if (t[0].equals("cell"))
			{
				((Vector) cellRows.lastElement()).addElement(t[1]);
			}
			else if (t[0].equals("portal"))
			{
				portalList.addElement(new Portal(Integer.parseInt(t[1]), Integer.parseInt(t[2]), t[3]));
			}
		}
		layers = new TileInfo[tileRows.size()];
		cells = new MapCell[layers.length][][];
		for (int l = 0; l < layers.length; l++)
		{
			Vector grid = (Vector) tileRows.elementAt(l);
			short[][] tiles = new short[grid.size()][];
			grid.copyInto(tiles);
			layers[l] = new TileInfo(tiles, 16, 16, imageIndex, spriteIndex, spriteMode);
			Vector cellGrid = (Vector) cellRows.elementAt(l);
			cells[l] = new MapCell[cellGrid.size()][];
			for (int r = 0; r < cells[l].length; r++)
			{
				String row = (String) cellGrid.elementAt(r);
				cells[l][r] = new MapCell[row.length()];
				for (int c = 0; c < row.length(); c++)
				{
					char ch = row.charAt(c);
					if (ch == '#')
					{
						cells[l][r][c] = new MapCell(false, 0);
					}
					else if (ch >= '1' && ch <= '9')
					{
						cells[l][r][c] = new MapCell(true, ch - '0');
					}
				}
			}
		}
		portals = new Portal[portalList.size()];
		portalList.copyInto(portals);
	}

	public void setViewport(int width, int height)
	{
		view = new TiledView(this);
		view.createBuffer(width, height);
		view.setClip(0, 0, width, height);
	}

	/** Offset of the tile image ids; the tile sheets here are loaded by path, so it changes nothing. */
	public void setZoom(byte value)
	{
	}

	public void update()
	{
		if (view != null)
		{
			view.setScroll(getX(), getY());
			view.updateScroll();
		}
	}

	public void paint(Graphics g)
	{
		update();
		view.paint(g);
	}

	public void release()
	{
		view = null;
		tileSprites = null;
		layers = null;
		cells = null;
	}

	public int getX()
	{
		return x + shakeX;
	}

	public int getY()
	{
		return y + shakeY;
	}

	public void setScroll(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void scroll(int dx, int dy)
	{
		x += dx;
		y += dy;
	}

	public TileInfo getLayer(int index)
	{
		return layers[index];
	}

	public int getLayerCount()
	{
		return layers.length;
	}

	public TileSprite getTileSprite(int index)
	{
		return tileSprites[index];
	}

	/** null where the layer has no cell: the tile is free there. */
	public MapCell getCell(int layer, int col, int row)
	{
		if (row >= cells[layer].length || col >= cells[layer][row].length)
		{
			return null;
		}
		return cells[layer][row][col];
	}

	public int getColumns()
	{
		return columns;
	}

	public int getRows()
	{
		return rows;
	}

	public Portal[] getPortals()
	{
		return portals;
	}
}
