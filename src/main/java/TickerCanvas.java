/*
 * Lays out a character stream read through charAt into wrapped, optionally justified lines and
 * draws them onto an off-screen image, which paint then copies to the screen at a rotation.
 * rebuild sizes the image and fonts from params, then setParam(22, …) lays out lines from a text
 * position and calls drawLines. scrollBy moves the view by pixels, lines or pages: it lays out new
 * lines at the edges and redraws. The per-line results are kept in parallel arrays used as a ring
 * of viewHeight slots. Keys call scrollBy directly or start a worker thread whose run loop calls
 * scrollBy on a timer, and stopScroll joins that thread before any layout is rebuilt.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs on two threads: key and paint callbacks on the UI thread, and the scroll worker started by
 * startScroll, which runs run on this same object.
 */
public final class TickerCanvas extends TickerBase implements Runnable
{
	/**
	 * True while the worker should keep stepping; run reads it under stateLock after each step,
	 * and stopScroll clears it.
	 */
	private boolean scrolling;
	/**
	 * Worker step type: 1 line down, 2 page down, 3 and any other value pixel down, 4 pixel up.
	 */
	private int mode;
	private long delayMs;
	/**
	 * While true, paint shows a clock instead of the text buffer.
	 */
	private boolean paused;
	/**
	 * Serializes scrollBy, so the worker and key presses never change the line ring at the same
	 * time.
	 */
	private Object scrollLock;
	/**
	 * Guards scrolling, mode, delayMs and worker; run also holds it for each whole scroll step.
	 */
	private Object stateLock;
	private Object drawLock;
	private Object paramLock;
	private Thread worker;

	/**
	 * Size of the unrotated buffer after margins; viewHeight is also the number of ring slots.
	 */
	private int viewWidth, viewHeight;
	private Graphics bufferGraphics;
	private Image bufferImage;

	/**
	 * Ring slots of laid-out lines, indexed from topLine and wrapping at viewHeight; lineStarts
	 * and lineEnds hold the text indices of each line's first and last character.
	 */
	private int[] lineStarts;
	private int[] lineEnds;
	/**
	 * Bits 0–15 hold the line length in characters, bits 16–30 the space count, and bit 31 is set
	 * when the line ends a paragraph, which turns justification off for that line.
	 */
	private int[] lineInfo;
	private int[] lineHeights;   // Младшие 16 бит - высота, старшие - ширина
	private int[] lineMargins;   // Старшие 16 бит - пропуск в начале, младшие - число видимых символов

	/**
	 * topLine is the ring slot drawn first; bottomLine is the last slot drawn with nonzero height.
	 */
	private int topLine;
	private int bottomLine;
	private int visibleCount;
	/**
	 * Pixel y of the bottom of the last drawn line; scrollBy uses it to stop pixel scrolling at
	 * the end of the text.
	 */
	private int scrollLimit;

	private Font[] fonts;
	private Font currentFont;
	/**
	 * Last font code applied to bufferGraphics: bits 0–2 select the style in fonts and bits 4–7
	 * select the colour in colors.
	 */
	private int fontIndex;

	/**
	 * Pixels of the top line that are hidden above the view; drawing starts at y = -pixelOffset.
	 */
	private int pixelOffset;


	public TickerCanvas()
	{
		scrolling = false;
		mode = 0;
		delayMs = 100;
		paused = false;
		scrollLock = new Object();
		stateLock = new Object();
		drawLock = new Object();
		paramLock = new Object();
		worker = null;

		bufferGraphics = null;
		bufferImage = null;

		lineStarts = null;
		lineEnds = null;
		lineInfo = null;
		lineHeights = null;
		lineMargins = null;

		topLine = -1;

		fonts = new Font[8];
		for (int i=0; i<8; i++)
			fonts[i] = null;

		// Builds the buffer, fonts and first layout straight away, so the canvas can be painted as
		// soon as it is constructed.
		rebuild();
	}//Constructor()


	public final void rebuild()
	{

		int i;

		// The worker lays out lines in the buffers dropped below, so it stops first.
		stopScroll();

		if (bufferGraphics != null)
			bufferGraphics = null;

		if (bufferImage != null)
			bufferImage = null;

		if (lineStarts != null)
			lineStarts = null;

		if (lineEnds != null)
			lineEnds = null;

		if (lineInfo != null)
			lineInfo = null;

		if (lineHeights != null)
			lineHeights = null;

		if (lineMargins != null)
			lineMargins = null;

		for (i=0; i<8; i++)
		{
			if (fonts[i] != null)
				fonts[i] = null;
		}

		// Odd values of params[6] mean a 90 or 270 degree rotation, so the buffer width comes from
		// the canvas height.
		if ((params[6] & 1) == 0)
		{
			viewWidth = params[20];
			viewHeight = params[21];
		}
		else
		{
			viewWidth = params[21];
			viewHeight = params[20];
		}

		// params[14] to params[17] are the left, right, top and bottom margins; paint fills them
		// separately.
		viewWidth -= params[14] + params[15];
		viewHeight -= params[16] + params[17];

		if (viewWidth > 0 && viewHeight > 0)
		{
			// При нехватке памяти буфер уменьшается по высоте, пока не создастся
			boolean createBuffer = true;
			// On OutOfMemoryError the height drops by one pixel and the loop retries, so a failing
			// 200-pixel buffer is next tried at 199; any other exception ends the loop and leaves
			// bufferImage null.
			while (createBuffer)
			{
				createBuffer = false;

				try
				{
					bufferImage = Image.createImage(viewWidth, viewHeight);
				}
				catch (Exception e)
				{
				}
				catch (OutOfMemoryError e2)
				{
					createBuffer = true;
					viewHeight--;
					bufferImage = null;
				}
			}

			if (bufferImage != null)
				bufferGraphics = bufferImage.getGraphics();

			// Each laid-out line is at least one pixel high, so viewHeight slots can hold every
			// line that fits in the view.
			lineStarts = new int[viewHeight];
			lineEnds = new int[viewHeight];
			lineInfo = new int[viewHeight];
			lineHeights = new int[viewHeight];
			lineMargins = new int[viewHeight];

			// params[2] picks the size: 1 medium, 2 large, anything else small.
			int fontSize = Font.SIZE_SMALL;
			if (params[2] == 1)
				fontSize = Font.SIZE_MEDIUM;
			else if (params[2] == 2)
				fontSize = Font.SIZE_LARGE;

			// Slot index bits are bold 1, italic 2, underlined 4, so slot 5 is bold underlined;
			// this matches the style bits of a character's font code.
			fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
			fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
			fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, fontSize);
			fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, fontSize);
			fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, fontSize);
			fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, fontSize);
			fonts[6] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, fontSize);
			fonts[7] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, fontSize);
			fontIndex = 0;
			// fontIndex is 0 here, so colour slot 0 becomes the text colour params[12].
			colors[(fontIndex >> 8) & 15] = params[12];
			currentFont = fonts[fontIndex & 7];
			bufferGraphics.setFont(currentFont);
			bufferGraphics.setColor(colors[(fontIndex >> 4) & 15]);

			setBacklight(params[18]);
			// Re-applies the current position, which invalidates all slots, lays out the view and
			// draws it.
			setParam(22, current_pos);
		}

	}//rebuild()


	// Раскладка одной строки от startIndex в направлении direction; возвращает высоту строки
	private int layoutLine(int lineIndex, int direction, int startIndex)
	{

		// A slot already laid out from the same start (or, backward, the same end) is reused;
		// setParam(22) sets every slot to -1 so this cache is cleared.
		if (direction > 0)
		{
			if (lineStarts[lineIndex] == startIndex)
				return (lineHeights[lineIndex] & 0xFFFF);
		}
		else
		{
			if (lineEnds[lineIndex] == startIndex)
				return (lineHeights[lineIndex] & 0xFFFF);
		}

		int maxWidth = 0;
		int maxHeight = 0;

		int index = startIndex;
		int spaces = 0;

		int wordLength = 0;
		int wordWidth = 0;

		// mode steps through the line: 0 for leading spaces, 1 for visible characters, 2 for
		// trailing spaces, and 3 to stop; counts[mode] tallies the characters in each part.
		int mode = 0;
		int[] counts = new int[3];
		for (int m=0; m<3; m++)
			counts[m] = 0;

		if ((index >= minIndex) || (maxIndex <= index))
		{

			int nextLine = 0;

			// Going backward, a break at startIndex closes the previous line, so it is counted
			// first and skipped, and nextLine marks it.
			if (direction < 0)
			{
				int c = charAt(index) & 0xFF;
				if (c == breakChar)
				{
					counts[0]++;
					index--;
					nextLine = 1;
				}
			}

			while ((mode != 3) && (minIndex <= index) && (index < maxIndex))
			{

				int ixc = charAt(index);
				int c = ixc & 0xFF;

				if (c != breakChar)
				{

					if (c == spaceChar)
						spaces++;

					if (mode == 1)
					{
						int charWidth, charHeight;
						if (c != imageChar)
						{
							// A charAt value keeps the character index in bits 0–7 and the font
							// code above them; for example 0x1341 is character 0x41 in style 3
							// (bold italic) with colour 1.
							int newFontIndex = ixc >> 8;
							if (newFontIndex != fontIndex)
							{
								currentFont = fonts[newFontIndex & 7];
								bufferGraphics.setFont(currentFont);
								bufferGraphics.setColor(colors[(newFontIndex >> 4) & 15]);
								fontIndex = newFontIndex;
							}

							charWidth = currentFont.charWidth(chars[c]);
							charHeight = currentFont.getHeight();
						}
						else
						{
							int ii = imageIndex(index);
							charWidth = imageSizes[ii] & 0xFFFF;
							charHeight = (imageSizes[ii] >> 16) & 0xFFFF;
						}

						// The character would reach the right edge: the line ends here and this
						// character is not advanced over.
						if ((maxWidth + charWidth) >= viewWidth)
						{
							mode++;

							// If nothing has fit yet, one character is counted anyway so that a
							// glyph wider than the view cannot make the layout stall.
							if (counts[1] == 0)
							{
								counts[1]++;
								maxWidth = charWidth;
								maxHeight = charHeight;
							}

							// A space at the wrap point is un-counted; the next pass sees it again
							// in mode 2 and counts it as trailing.
							if (c == spaceChar)
							{
								spaces--;
							}
							else if (params[1] == 1)
							{
								// With word wrap on, a word that does not fit is removed from the
								// line in one step, unless that word is the whole line, in which
								// case it is broken.
								if (counts[1] != wordLength)
								{
									counts[1] -= wordLength;
									maxWidth -= wordWidth;
								}
								mode = 3;
							}
						}
						else
						{
							// wordLength and wordWidth count the characters and width since the
							// last break point, so they can be removed in one step.
							wordLength++;
							wordWidth += charWidth;
							// Characters whose code is below breakLimit are break points, so the
							// word in progress starts again after them.
							if (c < breakLimit)
							{
								wordLength = 0;
								wordWidth = 0;
							}

							index += direction;
							maxWidth += charWidth;
							maxHeight = Math.max(maxHeight, charHeight);
							counts[mode]++;
						}
					}
					else if (c == spaceChar)
					{
						index += direction;
						counts[mode]++;
					}
					else if (c == breakChar)
					{
						index += direction;
						counts[mode]++;
						mode++;
					}
					else
					{
						mode++;
					}
				}
				else
				{
					// An empty line or a lone break still gets a height of at least 8 pixels, so
					// the user can scroll past it.
					if (((counts[0] + counts[1]) == 0) || (nextLine == 1))
						maxHeight = Math.max(maxHeight, 8);

					if (nextLine == 0)
					{
						// Going forward, a break met in the visible part counts as trailing; going
						// backward it belongs to the line above and is left out.
						if (mode != 1)
							counts[mode]++;
						else if (direction > 0)
							counts[2]++;
					}

					mode = 3;
				}

			}//while
		}

		// params[0] is added as line spacing; a negative value can shrink the height, but never
		// below 1, so a nonempty line never ends the layout loops.
		if (maxHeight != 0)
		{
			maxHeight += params[0];
			if (maxHeight <= 0)
				maxHeight = 1;
		}
		else if ((counts[0] + counts[2]) > 0)
			maxHeight = 8;

		// Backward layout counted characters leftward, so the start is moved back; for example
		// startIndex 50 with 10 counted characters gives a start of 41 and a line covering 41 to
		// 50.
		if (direction == -1)
			startIndex -= counts[0] + counts[1] + counts[2] - 1;

		// counts[1 - direction] is the leading part in text order: counts[0] going forward,
		// counts[2] going backward.
		int endIndex = startIndex + counts[1 - direction] + counts[1] - 1;

		int lineLength = counts[0] + counts[1] + counts[2];
		boolean nextLine = false;

		if (lineLength > 0)
		{
			int prevc = charAt(startIndex + lineLength - 1) & 0xFF;
			if (prevc == breakChar)
				nextLine = true;
		}

		int tempSpaceWidth = currentFont.charWidth(' ');

		// Trailing spaces move from the visible count into the trailing count, so they are neither
		// drawn nor stretched; forward, " ab \n" ends with counts 1, 2, 2 and spaces 1.
		if (startIndex < endIndex)
		{
			while (((charAt(endIndex) & 0xFFFF) == spaceChar) && (endIndex < maxIndex))
			{
				counts[1]--;
				counts[1 + direction]++;
				endIndex -= 1;
				spaces--;
				maxWidth -= tempSpaceWidth;
			}
		}

		// A backward layout also moves leading spaces out of the visible part into counts[2],
		// which is its leading count.
		if (direction < 0)
		{
			int startIndex2 = startIndex + counts[2];
			while (((charAt(startIndex2) & 0xFFFF) == spaceChar) && (startIndex2 < maxIndex))
			{
				counts[1]--;
				counts[2]++;
				startIndex2 += 1;
				spaces--;
				maxWidth -= tempSpaceWidth;
			}
		}

		lineLength = counts[0] + counts[1] + counts[2];

		// The line also ends a paragraph when the next character is a break or when the line
		// reaches wrapLimit.
		if ((lineLength <= 0) || (((startIndex + lineLength) < wrapLimit) && (((charAt(startIndex + lineLength) & 0xFF) != breakChar))))
			;
		else
			nextLine = true;

		lineLength = counts[0] + counts[1] + counts[2];

		lineStarts[lineIndex] = startIndex;
		lineEnds[lineIndex] = startIndex + lineLength - 1;
		lineInfo[lineIndex] = (spaces << 16) | lineLength;
		lineHeights[lineIndex] = (maxWidth << 16) | maxHeight;
		// Stores the number of leading characters to skip in the high half and the number of
		// visible characters in the low half; drawLines draws only that span.
		lineMargins[lineIndex] = (counts[1 - direction] << 16) | counts[1];

		if (nextLine)
			lineInfo[lineIndex] |= 0x80000000;

		return maxHeight;

	}//layoutLine()


	private void drawLines()
	{

		synchronized (drawLock)
		{

		int l = visibleCount;
		int startIndex, endIndex;
		int y = -pixelOffset;
		int i = 0;

		// The top line's start is saved as the current position, so a later setParam(22) or
		// rebuild returns to the same place.
		if (l > 0)
			params[22] = lineStarts[topLine];

		bufferGraphics.setStrokeStyle(Graphics.SOLID);
		bufferGraphics.setColor(params[11]);
		bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
		bufferGraphics.setColor(colors[(fontIndex >> 4) & 15]);

		int realCharWidth = 0;
		int spaceStep = 0;
		int extraSpace = 0;

		// Walks visibleCount slots from topLine, wrapping at viewHeight, and moves down by each
		// line's height.
		for (i=topLine; l > 0; l--)
		{

			boolean nextLine = ((lineInfo[i] >> 31) & 1) == 1;
			int spaces = (lineInfo[i] >> 16) & 0x7F;
			int tempHeight = lineHeights[i] & 0xFFFF;
			int tempWidth = lineHeights[i] >> 16;

			spaceStep = 0;
			extraSpace = 0;

			// Justification spreads the free width over the spaces: with viewWidth 100, width 90
			// and 3 spaces, spaceStep is 3 and extraSpace is 4, so the gaps grow by 3, 3 and 4.
			if (spaces > 0)
			{
				spaceStep = (viewWidth - tempWidth) / spaces;
				extraSpace = viewWidth - tempWidth - (spaces - 1) * spaceStep;
			}

			startIndex = lineStarts[i] + (lineMargins[i] >> 16);
			endIndex = startIndex + (lineMargins[i] & 0xFFFF);

			int x = 0;
			// Glyphs and images are bottom-aligned on a common line; params[0] spacing is taken
			// off so the extra space falls below the text.
			int charY = y + tempHeight - params[0];

			realCharWidth = 0;
			int tempI = 0;

			for (int j=startIndex; j < endIndex; j++)
			{

				int ixc = charAt(j);
				int c = ixc & 0xFF;

				int newFontIndex = ixc >> 8;
				if (newFontIndex != fontIndex)
				{
					currentFont = fonts[newFontIndex & 7];
					bufferGraphics.setFont(currentFont);
					bufferGraphics.setColor(colors[(newFontIndex >> 4) & 15]);
					fontIndex = newFontIndex;
				}

				if (c != breakChar)
				{

					if (c != imageChar)
					{

						realCharWidth = currentFont.charWidth(chars[c]);
						int textY = charY - currentFont.getHeight();

						bufferGraphics.drawChar(chars[c], x, textY, Graphics.TOP | Graphics.LEFT);

					}
					else
					{

						int ii = imageIndex(j);
						realCharWidth = imageSizes[ii] & 0xFFFF;
						int imageY = charY - ((imageSizes[ii] >> 16) & 0xFFFF);

						if (images[ii] != null)
							bufferGraphics.drawImage(images[ii], x, imageY, Graphics.TOP | Graphics.LEFT);

						else
						{
							boolean drawPlaceholder = true;

							// Image type 2 gets no placeholder; any other missing image is shown
							// as a red box of the image's size, and the colour is restored
							// afterwards.
							switch (imageTypes[ii])
							{
								case 2:
									int prevColor = bufferGraphics.getColor();
									int l2 = imageSizes[ii] & 0xFFFF;
									int[] palette = new int[l2];
									for (int p=0; p < l2; p++)
										palette[p] = 0xFF000000 | (p << 16) | (p << 8) | (p + p >> 2);
									bufferGraphics.setColor(prevColor);
									drawPlaceholder = false;
									break;
							}
							
							if (drawPlaceholder)
							{
								int prevColor2 = bufferGraphics.getColor();
								bufferGraphics.setColor(255, 0, 0);
								bufferGraphics.fillRect(x, imageY, imageSizes[ii] & 0xFFFF, (imageSizes[ii] >> 16) & 0xFFFF);
								bufferGraphics.setColor(prevColor2);
							} 
						}

					}

				}

				x += realCharWidth;

				if (c == spaceChar)
				{
					// Justification happens only when params[3] is 1 and the line neither ends a
					// paragraph nor reaches the end of the text.
					if ((params[3] != 1) || (nextLine) || (endIndex >= maxIndex))
						;
					else if (spaces == 1)
					{
						x += extraSpace;
					}
					else
					{
						x += spaceStep;
						if ((extraSpace == spaces - 1) && (extraSpace > 0))
						{
							x++;
							extraSpace--;
						}
					}

					spaces--;
				}

			}//for (j >= startIndex; j < endIndex)

			y += tempHeight;

			// Zero-height slots are not counted, so bottomLine names the last line with content.
			if (tempHeight > 0)
				bottomLine = i;

			i++;
			if (i == viewHeight)
				i = 0;

		}//for (i = topLine; l > 0)

		// scrollBy compares this with viewHeight to find how far the last line hangs below the
		// view.
		scrollLimit = y;

		int prevColor3 = bufferGraphics.getColor();
		bufferGraphics.setColor(params[13]);

		// Markers sit in proportion to the top line's offset in the text: with viewHeight 200,
		// offset 500 and textLength 1000, the right-edge mark starts at y 100 and is 4 pixels
		// long.
		int lineOffset = lineStarts[topLine] - minIndex;

		if (params[4] == 1)
		{
			// Scroll markers are placed in proportion to the top line's character offset within
			// the text length.
			int cy = (viewHeight * lineOffset) / textLength;
			bufferGraphics.drawLine(viewWidth - 1, cy, viewWidth - 1, cy + 3);
		}

		if (params[5] == 1)
		{
			int cx = (viewWidth * lineOffset) / textLength;
			bufferGraphics.drawLine(cx, viewHeight - 1, cx + 3, viewHeight - 1);
		}

		bufferGraphics.setColor(prevColor3);

		// No repaint while a stop is in progress (scrolling false but worker still set);
		// stopScroll repaints after the join.
		if (scrolling || (worker == null))
			repaint();

		}//synchronized (drawLock)

	}//drawLines()


	final void setParam(int index, int value)
	{

		// Position values are clamped to [minIndex, maxIndex - 1]; other indices are stored as
		// they are, and only index 22 triggers layout.
		if (index == 22)
		{
			if (value < minIndex)
				value = minIndex;
			else if (value >= maxIndex)
				value = maxIndex - 1;
		}

		synchronized (paramLock)
		{
			params[index] = value;
		}

		if (index == 22)
		{

			stopScroll();

			// Resets every slot to -1, so no cached layout is reused for the new position.
			for (int i=0; i<viewHeight; i++)
				lineStarts[i] = lineEnds[i] = -1;
			pixelOffset = 0;

			int y = -pixelOffset;
			int i = 0;
			visibleCount = 0;

			int tempHeight;

			// Lays out lines from the position into slots 0, 1, … until the view is full or a line
			// has zero height at the end of the text.
			do
			{
				tempHeight = layoutLine(i, 1, value);
				y += tempHeight;
				value += lineInfo[i] & 0xFFFF;
				if (tempHeight > 0)
				{
					i++;
					visibleCount++;
				}
			}
			while ((tempHeight > 0) && (y < viewHeight));

			topLine = 0;
			
			drawLines();

		} 

	}//setParam()


	private void scrollBy(int type, int amount)
	{

		synchronized (scrollLock)
		{

		if (amount == 0)
			return;

		int prevProperty;
		int i;

		switch (type)
		{

			// Type 0 scrolls by pixels, type 1 by lines and type 2 by pages; a positive amount
			// moves toward the end of the text.
			case 0:

				if (amount > 0)
				{
					// When the last drawn line reaches the end of the text, the step is capped at
					// the overhang; for example scrollLimit 230 and viewHeight 200 allow at most
					// 30 more pixels.
					if ((lineEnds[bottomLine] + 1) >= maxIndex)
					{
						amount = Math.min(scrollLimit - viewHeight, amount);
					}

					if (amount > 0)
					{
						pixelOffset += amount;
						// With pixelOffset 5, amount 10 and a 12-pixel top line, the offset
						// reaches 15, so the top line is dropped and the offset becomes 3; at most
						// one line is dropped per call.
						if (pixelOffset >= (lineHeights[topLine] & 0xFFFF))
						{
							pixelOffset -= lineHeights[topLine] & 0xFFFF;
							topLine++;
							if (topLine == viewHeight)
								topLine = 0;
						}
					}

				}
				else
				{

					pixelOffset += amount;
					int tempHeight = 1;

					// Scrolling up lays out lines backward, above the top, until the negative
					// offset is covered or the first line of the text is on top.
					while ((pixelOffset < 0) && (tempHeight > 0))
					{

						if (lineStarts[topLine] == minIndex)
						{
							pixelOffset = 0;
						}
						else
						{
							i = topLine;
							if (topLine == 0)
								topLine = viewHeight - 1;
							else
								topLine--;

							tempHeight = layoutLine(topLine, -1, lineStarts[i] - 1);
							pixelOffset += tempHeight;
							if (tempHeight > 0)
								visibleCount++;
						}

					}//while

				}

				break;

			case 1:

				if (amount > 0)
				{
					// A partly hidden top line is first snapped flush, and that uses one step.
					if (pixelOffset != 0)
					{
						pixelOffset = 0;
						amount--;
					}

					int scrolledLines = 0;
					int ii = bottomLine;

					// Lays out the lines after bottomLine one per step, stopping at the end of the
					// text, and then moves topLine on by the same count.
					while ((lineEnds[ii] + 1 < maxIndex) && (amount != 0))
					{
						amount--;
						scrolledLines++;

						prevProperty = ii;
						ii++;
						if (ii == viewHeight)
							ii = 0;

						layoutLine(ii, 1, lineEnds[prevProperty] + 1);
					}

					// If no new line exists but the drawn text overflows the view, the top still
					// moves one line, so content taller than the view can be reached.
					if (scrolledLines == 0 && scrollLimit >= viewHeight && topLine != bottomLine)
						scrolledLines++;

					topLine += scrolledLines;
					if (topLine >= viewHeight)
						topLine -= viewHeight;

				}
				else
				{
					if (pixelOffset != 0)
					{
						pixelOffset = 0;
						amount++;
					}

					int scrolledLines = 0;
					int ii = topLine;

					while ((lineStarts[ii] > minIndex) && (amount != 0))
					{
						amount++;
						scrolledLines++;

						prevProperty = ii;
						if (ii == 0)
							ii = viewHeight - 1;
						else
							ii--;

						layoutLine(ii, -1, lineStarts[prevProperty] - 1);
					}

					topLine -= scrolledLines;
					if (topLine < 0)
						topLine += viewHeight;

				}

				break;

			case 2:

				if (amount > 0)
				{
					while (amount > 0)
					{
						int height = pixelOffset;
						if (pixelOffset != 0)
							pixelOffset = 0;
						// A page advances lines while their total height stays below the view
						// height; the second test still lets a single line taller than the view be
						// passed.
						while ((((height + (lineHeights[topLine] & 0xFFFF)) < viewHeight) || ((height == 0) && ((lineHeights[topLine] & 0xFFFF) > viewHeight))) && ((lineEnds[topLine] + 1) < maxIndex))
						{
							height += lineHeights[topLine] & 0xFFFF;
							i = topLine;
							topLine++;
							if (topLine == viewHeight)
								topLine = 0;

							layoutLine(topLine, 1, lineEnds[i] + 1);
						}

						amount--;
					}

				}
				else
				{

					while (amount < 0)
					{
						int height = pixelOffset;
						if (pixelOffset != 0)
							pixelOffset = 0;

						while ((((height + (lineHeights[topLine] & 0xFFFF)) < viewHeight) || ((height == 0) && ((lineHeights[topLine] & 0xFFFF) > viewHeight))) && (lineStarts[topLine] > minIndex))
						{
							height += lineHeights[topLine] & 0xFFFF;
							i = topLine;
							if (topLine == 0)
								topLine = viewHeight - 1;
							else
								topLine--;

							layoutLine(topLine, -1, lineStarts[i] - 1);
						}

						amount++;
					}
				}

				break;
		}//switch (type)

		// Re-lays out the view from topLine's start, reusing slots with matching starts, and
		// recounts the visible lines before drawing.
		int y = -pixelOffset;
		visibleCount = 0;

		int tempHeight;

		i = topLine;
		prevProperty = lineStarts[i];

		do
		{
			tempHeight = layoutLine(i, 1, prevProperty);

			y += tempHeight;
			prevProperty += lineInfo[i] & 0xFFFF;

			if (tempHeight <= 0)
				break;

			visibleCount++;

			i++;
			if (i == viewHeight)
				i = 0;

		}
		while (y < viewHeight);

		drawLines();

		}//synchronized (scrollLock)

	}//scrollBy()


	public final void paint(Graphics g)
	{

		// On a size change, the new canvas size is stored and the whole layout is rebuilt;
		// setParam for 20 and 21 only stores the value.
		if ((getWidth() != params[20]) || (getHeight() != params[21]))
		{
			setParam(20, getWidth());
			setParam(21, getHeight());
			rebuild();
		}

		if (!paused)
	    {
	      int x = params[14];
	      int y = params[16];
	      
	      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	      int anchor = Graphics.TOP | Graphics.LEFT;
	      int[] rotations = {0, 90, 180, 270};
	      // params[6] selects 0, 90, 180 or 270 degrees, so it must be between 0 and 3.
	      dg.drawImage(bufferImage, x, y, anchor, rotations[params[6]]);
	      g.setColor(params[11]);
	      
	      // The margin bands around the buffer are filled with the background colour.
	      if (params[14] > 0)
	        g.fillRect(0, 0, params[14], params[21]);
	      
	      if (params[15] > 0)
	        g.fillRect(params[20] - params[15], 0, params[20], params[21]);
	      
	      if (params[16] > 0)
	        g.fillRect(0, 0, params[20], params[16]);
	      
	      if (params[17] > 0)
	        g.fillRect(0, params[21] - params[17], params[20], params[21]);
	    }
	    else
	    {
	      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	      g.setFont(font);
	      g.setColor(params[11]);
	      g.fillRect(0, 0, params[20], params[21]);
	      g.setColor(params[12]);
	      
	      long currentTimeInMillis = System.currentTimeMillis();
	      // params[19] is an hour offset from UTC: with 3 and a UTC time of 10:05, the clock reads
	      // 13:05.
	      currentTimeInMillis += params[19] * 60 * 60 * 1000;
	      int m = (int)((currentTimeInMillis / 1000L / 60L) % 60L);
	      int h = (int)((currentTimeInMillis / 1000L / 60L / 60L) % 24L);
	      
	      String currentTimeInText = "";
	      if (h < 10)
	        currentTimeInText = currentTimeInText + "0";
	      
	      currentTimeInText = currentTimeInText + Integer.toString(h);
	      currentTimeInText = currentTimeInText + ":";
	      
	      if (m < 10)
	        currentTimeInText = currentTimeInText + "0";
	      
	      currentTimeInText = currentTimeInText + Integer.toString(m);
	      int k = font.stringWidth(currentTimeInText);
	      int i1 = font.getHeight();
	      // Subtraction binds tighter than the shift, so this computes (width - textWidth) / 2 and
	      // centres the text.
	      g.drawString(currentTimeInText, getWidth() - k >> 1, getHeight() - i1 >> 1, Graphics.TOP | Graphics.LEFT);
	    }

	}//paint()


	protected final void keyPressed(int keyPressed)
	{
		int gameAction = getGameAction(keyPressed);

		System.out.println("keyCode=" + keyPressed);
		System.out.println("gakeyCode=" + gameAction);

		// The soft keys and select key give up the view and show the command menu.
		if ((keyPressed != KEY_SOFTKEY1) && (keyPressed != KEY_SOFTKEY2) && (keyPressed != KEY_SOFTKEY3))
		{
			// Game actions are turned into the digit keys with the same role, so the joystick and
			// the keypad share one switch.
			switch (gameAction)
			{
				case UP:
					keyPressed = '2';
					break;

				case LEFT:
					keyPressed = '4';
					break;

				case RIGHT:
					keyPressed = '6';
					break;

				case DOWN:
					keyPressed = '8';
					break;

				case FIRE:
					keyPressed = '5';
					break;
			}

			switch (keyPressed)
			{

				// Holding 0 shows the clock; keyReleased clears paused when 0 is released.
				case '0':
					paused = true;
					repaint();
					break;

				case '1':
					// Keys 1 and 7 change the stored delay; the worker reads it only when
					// scrolling starts again.
					synchronized (paramLock)
					{
						params[9] += 100;
					}
					break;

				// 2 and 8 scroll by a line, 4 and 6 by a page.
				case '2':
					scrollBy(1, -1);
					break;

				// Holding 3 scrolls up by pixels at the delay in params[10], and holding 9 scrolls
				// down in the same way; releasing either key stops it.
				case '3':
					synchronized (paramLock)
					{
						startScroll(4, params[10]);
					}
					break;

				case '4':
					scrollBy(2, -1);
					break;

				case '5':
					// Key 5 toggles the automatic scroll; params[8] chooses the mode and must be
					// positive; keys 1 and 7 change the delay params[9] by 100 ms, down to 1.
					boolean mark = false;
					synchronized (stateLock)
					{
						mark = !scrolling;
					}
					synchronized (paramLock)
					{
						if (params[8] > 0)
						{
							if (mark)
								startScroll(params[8], params[9]);
							else
								stopScroll();
						}
					}
					break;

				case '6':
					scrollBy(2, 1);
					break;

				case '7':
					synchronized (paramLock)
					{
						params[9] = Math.max(params[9] - 100, 1);
					}
					break;

				case '8':
					scrollBy(1, 1);
					break;

				case '9':
					synchronized (paramLock)
					{
						startScroll(5, params[10]);
					}
					break;
				
				default:
					break;

			}

		}
		else
		{
			// Remembers the screen being shown before the menu replaces it.
			m_returnablecurrent = SeBook.display.getCurrent();
			SeBook.display.setCurrent(menu);
		}

	}//keyPressed()


	protected final void keyReleased(int keyReleased)
	{
		switch (getGameAction(keyReleased))
		{
			case FIRE:
				keyReleased = '5';
				break;
		}

		switch (keyReleased)
		{
			case '0':
				paused = false;
				repaint();
				break;

			// Ends the pixel scrolling started while 3 or 9 was held.
			case '3':
			case '9':
				stopScroll();
				break;
		}

	}//keyReleased()

	
	public final void run()
	{
		boolean current_scrolling = true;

		while (current_scrolling)
		{

			try
			{
				Thread.yield();
				// The sleep comes before each step, so the first move happens one delay after the
				// start.
				Thread.sleep(delayMs);
			}
			catch (Exception exception)
			{
			}

			// Each step runs under stateLock, so stopScroll cannot clear scrolling in the middle
			// of a step.
			synchronized (stateLock)
			{
				if ((mode == 1) || (mode == 2))
				{
					scrollBy(mode, 1);
				}
				else if (mode == 3)
				{
					scrollBy(0, 1);
				}
				else if (mode == 4)
				{
					scrollBy(0, -1);
				}
				else
				{
					// Mode 5, from key 9, and any other value scroll down by one pixel.
					scrollBy(0, 1);	
				}

				current_scrolling = scrolling;
			}

		}//while (current_scrolling)

	}//run()


	private void startScroll(int mode, int delayMs)
	{
		synchronized (stateLock)
		{
			// Ignored while already scrolling, so a second start neither replaces the mode nor
			// starts a second thread.
			if (!scrolling)
			{
				scrolling = true;
				this.mode = mode;
				this.delayMs = delayMs;
				worker = new Thread(this);
				try
				{
					// A failure to lower the priority is ignored, and the thread still starts.
					worker.setPriority(Thread.MIN_PRIORITY);
				}
				catch (Exception exception)
				{
				}
				worker.start();
			}
		}

	}//startScroll()


	public final void stopScroll()
	{
		synchronized (stateLock)
		{
			if (worker != null)
				scrolling = false;
		}

	    // The join happens outside stateLock, because the worker must take that lock to finish its
	    // current step and see scrolling as false.
	    if (worker != null)
	    {
	      try
	      {
	        worker.join();
	      }
	      catch (Exception e)
	      {
	      }
	      repaint();
	    }
	    
	    synchronized (stateLock)
	    {
	      // Clearing worker lets drawLines repaint again and lets the next startScroll create a
	      // new thread.
	      worker = null;
	    }

	}//stopScroll()


	public static void setBacklight(int param)
	{
		// 1 turns light 0 fully on, 0 or any negative value turns it off, and 2 or more leaves it
		// unchanged.
		if (param < 2)
		{
			if (param == 1)
				DeviceControl.setLights(0, 255);
			else
				DeviceControl.setLights(0, 0);
		}

	}//setBacklight()


}//class TickerCanvas
