/*
 * Shows a dialog box that types its text out one character per paint, pages through it on key
 * presses, and can follow or replace the text with a vertical menu of options. Callers run
 * setBounds, then setText and/or setOptions, and state picks the mode (1 text, 2 options, 3 text
 * then options). update consumes input and paint draws. When paint finds state 4 it marks the
 * dialog finished and reports the previous state and selected index to the listener. Text, paging
 * and option data are static, so all instances share one dialog's content, while box and menu
 * geometry belong to each instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DialogScene extends Screen 
{
	/**
	 * Shared frame loaded once by loadBackground; drawFrame uses it for the box and the title tab,
	 * and falls back to a black fill for the box only when it is null.
	 */
	public static Frame  background;
	public static Sprite cursor;
	/**
	 * Character cell is one pixel wider than the font's char width; the line pitch is the font
	 * height plus two.
	 */
	public static final byte charWidth  = (byte) (GameCanvas.charWidth  + 1);
	public static final byte lineHeight = (byte) (GameCanvas.fontHeight + 2);
	private short  boxX;
	private short  boxY;
	private short boxWidth;
	private short boxHeight;
	
	/**
	 * shownLines counts how many lines of the current page are drawn, starting at firstLine, the
	 * page's top line; paging moves firstLine by maxVisible.
	 */
	private static byte shownLines;
	private static byte  firstLine;
	
	/**
	 * revealCounts[i] is how many characters of line i are drawn so far; drawText grows the last
	 * shown line by one per call, up to charsPerLine.
	 */
	private static byte[] revealCounts;
	private static char[] chars = new char[0];
	private static String title;
	private static byte charsPerLine = 8;
	private static byte lineCount;
	
	static byte padding = 8;
	public static byte pauseTimer;

	/**
	 * Palette indexed by the digit after a backslash in setText; index 0 is the default for body
	 * text and the title.
	 */
	public static final int[] colors = 
	{
		16776396, 16776960, 65535, 65280, 
		16711935, 12632256, 65535, 16777215,
		0
	};
	/**
	 * Palette index for each character, aligned with chars, with each tag carried forward to later
	 * characters; -1 before the first tag.
	 */
	private byte[] charColors;
	
	/**
	 * previousState keeps the mode that was active when state turned 4, and paint passes it to the
	 * listener.
	 */
	public static byte previousState;
	public static byte state;
	/**
	 * waitedOnce is set the first time paint finds the state 3 text complete, so the pre-menu
	 * pause is armed once; update takes option input only after that.
	 */
	public static boolean waitedOnce;
	public static boolean visible;
	public static boolean finished;
	private static Vector options = new Vector();
	private static Frame optionBackground;
	private short optionX;
	private short optionY;
	public  short optionWidth;
	public  short optionRowHeight;
	private byte selectedIndex;
	static boolean textComplete;

	/**
	 * linesPerPage becomes maxVisible, the number of lines on one page, not the inner padding.
	 */
	public void setBounds(int x, int y, int w, int h,int linesPerPage) 
	{
		boxX = (short)x;
		boxY = (short)y;
		boxWidth  = (short)w;
		boxHeight = (short)h;
		maxVisible = (byte)linesPerPage;
	}
	
	/**
	 * Must follow setBounds, since charsPerLine is derived from boxWidth here. Paging restarts at
	 * the first line, with one line shown and nothing revealed.
	 */
	public void setText(String newText)
	{
		// a backslash followed by a digit selects the color of the text after it
		finished = false;
		visible  = true;
		textComplete = false;
		// Example: a 176-pixel box with padding 8 leaves 160 pixels, which at a 10-pixel cell
		// gives 16 characters per line.
		charsPerLine = (byte)( (boxWidth  - padding * 2) / charWidth);
		// Text before the first full-width colon becomes the title drawn in a tab above the box;
		// only the rest is shown inside it.
		int separatorIndex = newText.indexOf('：');
		if ( separatorIndex != -1 ) 
		{
			title   = newText.substring(0, separatorIndex);
			newText = newText.substring(separatorIndex + 1, newText.length());
		} 
		else
		{
			title = null;
		}
		StringBuffer buffer = new StringBuffer(newText);
		int length = buffer.length();
		// Walking backwards lets each deletion happen without moving positions still to be
		// visited. tags uses original positions: -2 marks a removed backslash or digit, a digit
		// value marks the character after it, and -1 means no change.
		int[] tags = new int[length];
		
		for (int idx = length - 1; idx >= 0; --idx) 
		{
			tags[idx] = -1;
			if (buffer.charAt(idx) == '\\') 
			{
				buffer.deleteCharAt(idx);
				tags[idx] = -2;
				if (idx + 1 < length) 
				{
					tags[idx + 1] = -2;
					// After the first delete the digit sits at idx. Its value is tagged on the
					// character after it, originally at idx + 2.
					// A digit that ends the text has nothing to color.
					if (idx + 2 < length)
					{
						tags[idx + 2] = buffer.charAt(idx) - '0';
					}
					buffer.deleteCharAt(idx);
				}
			}
		}
		
		Vector colorList = new Vector();
		for (int idx = 0; idx < length; ++idx)
		{
			if (tags[idx] != -2) 
			{
				colorList.addElement(new Integer(tags[idx]));
			}
		}

		// Trace for the text ab\1cd: tags -1 -1 -2 -2 1 -1, colorList -1 -1 1 -1, charColors -1 -1
		// 1 1 and chars abcd, so c and d use colors[1].
		charColors = new byte[colorList.size()];
		byte lastColor = -1;
		int idx = 0;
		
		while (idx < charColors.length) 
		{
			charColors[idx] = ((Integer) colorList.elementAt(idx)).byteValue();
			if (charColors[idx] != -1) 
			{
				lastColor = charColors[idx];
			}
			else
			{
				charColors[idx] = lastColor;
			}
			++idx;
		}
		
		chars              =  buffer.toString().toCharArray();
		// Ceiling division: 20 characters at 8 per line give 2 full lines plus a partial one, so
		// lineCount is 3.
		lineCount          = (byte)(chars.length / charsPerLine);
		if (chars.length % charsPerLine != 0) ++lineCount;
		shownLines         = 1;
		firstLine          = 0;	
		revealCounts       = new byte[lineCount];	
	}

	public DialogScene(int width, int height) 
	{
		super(width, height);		

	}
	
	public void loadBackground() 
	{
		if (background == null) 
		{
			background = new Frame();
			background.load("/ui/k6.ini");
		}
	}
	
	private static byte maxVisible;

	/**
	 * Draws the current page from firstLine, each line cut to its reveal count, then reveals one
	 * more character on the last shown line; once that line is full one more line is shown, up to
	 * maxVisible. Drawing the text's final character sets textComplete and returns before the
	 * reveal step.
	 */
	public void drawText(Graphics gfx) 
	{
		gfx.setClip(0, 0,  GameCanvas.screenWidth,  GameCanvas.screenHeight);
		// maxIndex is one past the last line drawn, kept within the text on the final page.
		int maxIndex = Math.min(firstLine + shownLines, lineCount);
		
		if ((firstLine < maxIndex) && (chars != null)) 
		{
			int currentColor = colors[0];
			int row = firstLine;
			int col = 0;
			// lineRow is the row on screen within the page, while row indexes lines of the whole
			// text.
			int lineRow = 0;
			while (row < maxIndex)
			{
				for (col = 0; col < revealCounts[row]; col++) 
				{
					// The length check keeps a shorter charColors from being read past its end;
					// otherwise the colour carries over from the previous character.
					if ((row * charsPerLine + col < charColors.length) && (charColors[row * charsPerLine + col] != -1)) 
					{
						currentColor = colors[charColors[row * charsPerLine + col]];
					}
					gfx.setColor(currentColor);
					gfx.drawString(""+chars[row * charsPerLine + col], 
											(boxX + padding) + col * charWidth, 
											(boxY + padding) + lineRow * lineHeight,
											Graphics.TOP | Graphics.LEFT);
				
					if ((row * charsPerLine + col) >= (chars.length-1)) 
					{
						textComplete = true;
						return;
					}
					
				}
				row++;
				lineRow++;
				
			}
			
			revealCounts[maxIndex - 1]++;
			if (revealCounts[maxIndex - 1] >= charsPerLine) 
			{
				revealCounts[maxIndex - 1] = charsPerLine;

				
				
				shownLines = (byte)Math.min(shownLines + 1, maxVisible);
			}
		}
		else
		{
			 // Nothing to draw, for example after reset or with empty text, counts as complete, so
			 // the next advance press closes the dialog.
			 textComplete        = true;
		}
	}
	
	/**
	 * pauseTimer ticks down once per call. While it is positive, or after finishing, all input
	 * flags are cleared so key presses are dropped.
	 */
	public void update() 
	{
		if ((pauseTimer > 0) || finished)
		{			
			pauseTimer--;
			Flags.bits = 0;
		}
		else 
		{
			// 1: text only, 2: options only, 3: text followed by options, 4: closed
			switch(state) 
			{
			case 1:
				advanceText();
				break;
			case 2:
				handleOptionInput();
				break;
			case 3:
				// In state 3 the text is handled first; options take input only after paint has
				// set waitedOnce and the pause has run out.
				if (!textComplete)
				{
					advanceText();
				}
				else if (waitedOnce)
				{
					handleOptionInput();
				}
			}
		}
	}
	
	private void advanceText() 
	{
		if ((Flags.testAndClear(131136))		|| (Flags.testAndClear(16896))			|| (Flags.testAndClear(8200))			|| (Flags.testAndClear(32800))		|| (Flags.testAndClear(65664))
				) 
		{
			if (textComplete) 
			{
				// In state 3 a completed text leads into the menu, so a short pause starts instead
				// of closing.
				if (state == 3)
				{
					pauseTimer = 8;
				}
				else 
				{
					previousState = state;
					state         = 4;
				}
			}
			else
			{
				try 
				{
					int progressIndex = firstLine + shownLines - 1;
					if ((progressIndex >= 0) && (progressIndex < lineCount)) 
					{
						if ( (shownLines == maxVisible) && (revealCounts[progressIndex] >= charsPerLine) )
						{
							// On the final page nothing changes; a press closes the dialog only
							// once drawText reports the text complete.
							if (firstLine + maxVisible < lineCount) 
							{
								firstLine += maxVisible;
								shownLines = 1;
							}
							return;					
						}
						
						if (shownLines != maxVisible) 
						{
							shownLines = maxVisible;
							int end = Math.min(firstLine + shownLines, lineCount);
							for (int idx = firstLine; idx < end; idx++) 
							{
								revealCounts[idx] = charsPerLine;
							}							
						}
					}		
				}
				catch(Exception ex)
				{
					
					GameCanvas.logMessage(ex.toString());
				}			
			}		
		}
	}
	
	/**
	 * One key mask moves to the next option and another to the previous one, both wrapping; a
	 * third confirms by setting state 4, which paint reports. Example with 3 options: next from
	 * index 2 gives 0, previous from 0 gives 2.
	 */
	private void handleOptionInput()
	{
		if ((Flags.testAndClear(16896))) 
		{
			selectedIndex++;
			if (selectedIndex >= options.size()) 
			{
				selectedIndex = 0;
			}
		}
		else
		{
			if ((Flags.testAndClear(8200))) 
			{
				selectedIndex--;
				if (selectedIndex < 0)
				{
					selectedIndex = (byte)(options.size()-1);
				}
			}
			else if ((Flags.testAndClear(131136))) 
			{
				previousState = state;
				state         = 4;
			}
		}
	}

	
	/**
	 * Clears the shared text and options and sets state 0, on which update and paint take no
	 * action; instance geometry and charColors are left as they were.
	 */
	public static void reset() 
	{
		chars     = null;
		options.removeAllElements();
		visible        =false;
		charsPerLine   = 0;
		title          = null;
		lineCount      = 0;
		revealCounts   = new byte[0];
		shownLines     = 0;
		firstLine      = 0;
		waitedOnce     = false;
		state          = 0;
	}
	
	public void updateState() {
		switch(state) 
		{
		case 0:
		case 1:
		case 2:		
		case 3:
		case 4:
		}
	}
	
	public void beginPaint(Graphics gfx) 
	{
		phase = 1;
	}

	/**
	 * State 4 becomes the finished flag here, after drawing, so the listener is called on the
	 * paint that follows the confirming input, with previousState and selectedIndex as arguments.
	 */
	public void paint(Graphics gfx) 
	{

		if (finished)
		{
			return;
		}
		
		switch(state) 
		{
		case 1:
			try
			{
				if (chars != null)
				{
					drawFrame(gfx);
				}
			}
			catch(Exception ex)
			{
				GameCanvas.logMessage( "dug:"+ex.toString());
			}
			break;
		case 2:
			drawOptions(gfx);
			break;
		case 3:
			drawFrame(gfx);
			if (textComplete) 
			{
				// The first paint that finds the text complete arms an 8-tick pause, so input is
				// dropped for 8 update calls before the menu reacts.
				if (!waitedOnce) 
				{
					pauseTimer = 8;
					waitedOnce = true;
				}
				drawOptions(gfx);
			}
			break;
		}
		
		if (state == 4)
		{
			finished = true;
			listener.handleScreenEvent(id, previousState, selectedIndex, null);
			textComplete = false;
		}
	}
	
	/**
	 * The selected row is drawn from image 216 as a left cap, a repeated middle and a right cap.
	 * Example: optionWidth 88 and image width 20 give capWidth 18 and 3 middles at 18, 34 and 50.
	 */
	private void drawOptions(Graphics gfx) 
	{
		int buttonCount = options.size();		
		if (optionBackground != null)
		{
			// Panel height is one row height per option plus 8, matching the 4-pixel inset where
			// rows start.
			optionBackground.drawMode(gfx, optionX, optionY, optionWidth, 8 + optionRowHeight* buttonCount, 2100);
		}

		for (int idx = 0; idx < buttonCount; ) 
		{
			String buttonLabel = (String)options.elementAt(idx);
			int color;
			if (idx == selectedIndex) 
			{
				int imageWidth  = Renderer.imageWidth(216);
				int imageHeight = Renderer.imageHeight(216);
				int capWidth   = (optionWidth - 8) / 2 + 1;
				int centerPos   = 0;
				int middleCount = 0;
				// A narrow menu uses only the two caps, each about half the inner width, and they
				// can overlap. Example: optionWidth 28 and image width 20 give capWidth 11, with
				// the left cap at optionX+4 and the right cap at optionX+13.
				if (capWidth >= imageWidth - 1) 
				{
					capWidth   = imageWidth - 2;
					middleCount = (optionWidth - 8 - capWidth * 2) / (imageWidth - 4) + 1;
					centerPos   = capWidth;
				}
				
				int padTop = 4;
				Renderer.drawRegion(216, optionX + 4,
								optionY + padTop + optionRowHeight * idx,
								0, 0, capWidth, imageHeight,
								Graphics.TOP | Graphics.LEFT, 0, 2100);
				
				for (int s = 0; s < middleCount; s++)
				{
					Renderer.drawRegion(216, 4 + optionX + centerPos, 
									optionY + padTop + optionRowHeight * idx,
									2, 0, imageWidth - 4, imageHeight,
									Graphics.TOP |Graphics.LEFT, 0, 2100);
					centerPos += imageWidth - 4;
				}
				
				Renderer.drawRegion(216, optionX + optionWidth - capWidth - 4,
								optionY + padTop + optionRowHeight * idx,
								imageWidth - capWidth, 0, capWidth, imageHeight, Graphics.TOP | Graphics.LEFT, 0, 2100);
				
				color = 0x400000;
			} 
			
			else
			{
				// Unselected labels get a shadow: first drawn in colour 0 one pixel right and
				// down, then again in the label colour by the call below.
				color = 0xF1F1B3; 
				Renderer.drawString(buttonLabel, 1 + optionX + optionWidth / 2, optionY + idx * optionRowHeight + 5,
								Graphics.HCENTER | Graphics.TOP, 0, 2100);
			}

			// The loop counter advances inside this call, after the row's y is computed, so this
			// call must stay the last step of the loop body.
			Renderer.drawString(buttonLabel, optionX + optionWidth / 2, optionY + idx++ * optionRowHeight + 4,
							Graphics.HCENTER | Graphics.TOP, color, 2100);
		}		
	}
	
	/**
	 * Draws the box, then the text through drawText, which also advances the reveal, then the
	 * cursor sprite near the bottom-right corner and the title tab above the box.
	 */
	private void drawFrame(Graphics gfx) 
	{
		
		if (background != null) 
		{
			background.drawMode(gfx, boxX, boxY, boxWidth, boxHeight, 2100);
		}
		else 
		{
			gfx.setClip(boxX, boxY, boxWidth, boxHeight);
			gfx.setColor(0);
			gfx.fillRect(boxX, boxY, boxWidth, boxHeight);
		}
		drawText(gfx);
		if (cursor  != null) 
		{
			cursor.update();
			cursor.paint(boxX + boxWidth - 10, boxY + boxHeight - 8, 2100, null);
		}
		if (title != null) 
		{
			// The title tab reuses background, sized to the title's width plus four paddings; it
			// starts one lineHeight above the box and overlaps its top edge by padding.
			background.drawMode(gfx, boxX + 8, boxY - GameCanvas.fontHeight - 2,
							(GameCanvas.font.stringWidth(title)) + padding * 4, lineHeight + padding,
							2100);
			Renderer.drawString(title, boxX + padding * 2 + 8, boxY - GameCanvas.fontHeight + padding/2, Graphics.TOP | Graphics.LEFT, colors[0],
							2100);
		}
	}

	public void setOptionOrigin(int x, int y) 
	{
		optionX = (short)x;
		optionY = (short)y;
	}
	
	public void setOptionSize(int w, int rowHeight) 
	{
		optionWidth     = (short)w;
		optionRowHeight = (short)rowHeight;
	}
	
	/**
	 * Loads a separate frame from the same file for the menu panel, plus images 222 and 216;
	 * drawOptions uses 216 for the highlighted row.
	 */
	public static void loadOptionAssets() 
	{
		if (optionBackground == null) 
		{
			optionBackground = new Frame();
			optionBackground.load("/ui/k6.ini");
		}
		Renderer.loadImage(222);
		Renderer.loadImage(216);
	}
	
	/**
	 * With a null list it logs and returns after already making the dialog visible, keeping the
	 * previous labels. Otherwise the new labels replace the old ones and the first is selected.
	 */
	public void setOptions(String[] optionList) 
	{
		finished   = false;
		visible    = true;
		selectedIndex = 0;
		if (optionList == null) 
		{
			GameCanvas.logMessage("addSelect wrong :null");
			return;
		}
		if (options != null)
		{
			options.removeAllElements();
		} 
		else
		{
			options = new Vector();
		}

		int length = optionList.length;
		
		for (int idx = 0; idx < length; ) 
		{
			options.addElement(optionList[idx++]);
		}
	}

	
	
	
}
