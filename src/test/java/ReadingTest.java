/*
 * Checks reading the sample book, or books made by BookWriter, in the running MIDlet. It covers
 * key movement, word wrap, the image cache, automatic and pixel scrolling, the clock, and decoding
 * any position across blocks and resource files. Some tests change fields of the view by
 * reflection after start, such as the ring size, the cache limit and params, then call rebuild or
 * the decoding methods directly. The text kept in the BookWriter gives the expected characters,
 * and Phone's render and shown give the painted screen and the lines the view holds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2 to 4: reading, automatic scrolling and the clock, and the decoding they rest on. */
public class ReadingTest extends Phone
{
	/**
	 * The sample book's first paragraph, which firstParagraph must give back when lines end at
	 * spaces.
	 */
	static final String PARAGRAPH = "The island was no bigger than a village square, a hump of grey stone that the sea had "
		+ "been trying to swallow for ten thousand years. On its highest point stood a white tower, and in the tower "
		+ "lived Tomas Vell, who had kept the light there for thirty-one winters.";

	/** 40000 characters of random words in two resource files, with an image at 20000. */
	static BookWriter longBook() throws Exception
	{
		// Seeded, so each run writes the same text: a space follows about one letter in six, and a
		// newline follows now and then.
		Random r = new Random(7);
		StringBuilder s = new StringBuilder();
		while (s.length() < 40000)
			s.append((char)('a' + r.nextInt(26))).append(r.nextInt(6) == 0 ? " " : r.nextInt(90) == 0 ? "\n" : "");
		BufferedImage img = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
		// The '\r' marker that image appends stands at 20000 in place of s's character 20000, so
		// later offsets match s.
		return new BookWriter("Long", "Writer", "Two files").text(s.substring(0, 20000)).image(img)
			.text(s.substring(20001));
	}

	/** The ring of decoded text as small as on a phone, so that going back seeks. */
	void smallRing() throws Exception
	{
		Field f = CachedImageCanvas.class.getDeclaredField("size");
		f.setAccessible(true);
		f.setInt(book, 2048);
	}

	Object worker() throws Exception
	{
		return field(TickerCanvas.class, book, "worker");
	}

	int pixelOffset() throws Exception
	{
		return (Integer) field(TickerCanvas.class, book, "pixelOffset");
	}

	@Test
	public void keysMoveByLineAndScreenAndStopAtTheEnds() throws Exception
	{
		start(null);
		String first = shown();
		String[] lines = first.split("\n");
		// The first shown line takes ten characters, the same ten firstParagraph skips, so one
		// line forward puts the position at 10.
		key('8');
		assertEquals(10, book.params[22]);
		assertTrue(shown().startsWith(lines[1] + "\n"));
		key(-1);
		assertEquals(first, shown());
		key('2');
		assertEquals(first, shown());
		// A screen forward keeps the old screen's last line as the new screen's first.
		key('6');
		assertTrue(shown().startsWith(lines[lines.length - 1] + "\n"));
		key(-3);
		assertEquals(first, shown());
		// Twelve presses of -4 reach the end: after them neither 6 nor -2 moves the position, and
		// the last screen ends with came.
		for (int i = 0; i < 12; i++)
			key(-4);
		int end = book.params[22];
		key('6');
		key(-2);
		assertEquals(end, book.params[22]);
		assertTrue(shown().endsWith("came.\n"));
		// 4 still moves back from the end, yet the screen keeps the end of the text in view.
		key('4');
		assertTrue(book.params[22] < end);
		assertTrue(shown().endsWith("came.\n"));
	}

	@Test
	public void embeddedImageIsDecodedCachedAndDrawn() throws Exception
	{
		start(null);
		// No image is loaded until the view first reaches its marker; the '\r' then stands on a
		// line of its own.
		assertNull(book.images);
		key('6');
		key('6');
		assertTrue(shown().contains("night:\n\r\nThe great lens"));
		Image lamp = book.images[0];
		assertNotNull(lamp);
		// Sizes are packed as width | height << 16, as BookWriter writes them: 32 by 24 here.
		assertEquals(32 | 24 << 16, book.imageSizes[0]);
		assertTrue(Arrays.stream(render()).anyMatch(p -> (p & 0xffffff) == 0x203050));
		for (int i = 0; i < 10; i++)
			key('6');
		for (int i = 0; i < 10; i++)
			key('4');
		key('6');
		key('6');
		// After ten screens forward and back the same Image object comes back, so the cache kept
		// it and did not decode it again.
		assertSame(lamp, book.images[0]);
		assertTrue(Arrays.stream(render()).anyMatch(p -> (p & 0xffffff) == 0x203050));
	}

	@Test
	public void key5ScrollsInTheAutoscrollModeAndKeys3And9WhileHeld() throws Exception
	{
		start(null);
		String first = shown();
		// Each autoscroll mode in params[8] is started and stopped by 5; in mode 1 the new first
		// line is one of the first screen's lines, mode 2 stops moving once 5 is pressed again,
		// and mode 3 moves the pixel offset.
		book.params[8] = 1;
		key('5');
		assertTrue(until(() -> book.params[22] > 0));
		key('5');
		assertNull(worker());
		assertTrue(first.contains("\n" + shown().substring(0, shown().indexOf('\n') + 1)));
		book.params[8] = 2;
		key('5');
		assertTrue(until(() -> book.params[22] > 300));
		key('5');
		int at = book.params[22];
		Thread.sleep(300);
		assertEquals(at, book.params[22]);
		book.params[8] = 3;
		key('5');
		assertTrue(until(() -> pixelOffset() > 0));
		// Pausing the MIDlet also ends the worker, and the position stays where mode 2 left it.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNull(worker());
		assertEquals(at, book.params[22]);

		// 1 sets params[9] to 200, and two presses of 7 bring it to 1.
		key('1');
		assertEquals(200, book.params[9]);
		key('7');
		key('7');
		assertEquals(1, book.params[9]);

		// Held 9 scrolls forward and held 3 scrolls back, each only while held: release leaves no
		// worker.
		press('9');
		assertTrue(until(() -> book.params[22] > at));
		release('9');
		assertNull(worker());
		int down = book.params[22];
		press('3');
		assertTrue(until(() -> book.params[22] < down));
		release('3');
		assertNull(worker());
	}

	@Test
	public void rebuildingTheViewStopsTheAutomaticScrollBeforeItDropsTheBuffers() throws Exception
	{
		start(null);
		book.params[8] = 3;
		book.params[9] = 1;
		// An exception escaping any thread, the worker included, lands in errors; the default
		// handler is reset in finally so later tests are not affected.
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		try
		{
			for (int i = 0; i < 30 && errors.isEmpty(); i++)
			{
				// Each round starts the scroll and lets it run a few milliseconds, so the rebuild
				// may come while it is running; the worker must be gone afterwards and no thread
				// may have failed.
				key('5');
				Thread.sleep(3);
				// On the event thread, as Done in the options menu and paint on a size change do.
				da().getDisplay().callSerially(book::rebuild);
				sync();
				assertNull(worker());
			}
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals(Collections.emptyList(), errors);
	}

	/** The screen that paint draws for the clock, hours:minutes with the hour offset. */
	static int[] clock(TickerCanvas book)
	{
		// The clock is GMT moved by params[19] hours, with the text in params[12] on a params[11]
		// background.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		now.add(Calendar.HOUR_OF_DAY, book.params[19]);
		String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		Image img = Image.createImage(176, 220);
		Graphics g = img.getGraphics();
		g.setColor(book.params[11]);
		g.fillRect(0, 0, 176, 220);
		g.setColor(book.params[12]);
		// Face 0, style 1 and size 16 are MIDP's system face, bold and large. 176 - width >> 1
		// parses as (176 - width) >> 1, since minus binds tighter than shift, which centres the
		// time on the 176 by 220 screen.
		Font f = Font.getFont(0, 1, 16);
		g.setFont(f);
		g.drawString(time, 176 - f.stringWidth(time) >> 1, 220 - f.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		int[] rgb = new int[176 * 220];
		img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		return rgb;
	}

	@Test
	public void key0HeldShowsTheClock() throws Exception
	{
		start(null);
		book.params[19] = 5;
		int[] page = render();
		press('0');
		// The minute may turn between building the expected clock and painting, so the shown
		// screen may match the clock made before or after it.
		int[] before = clock(book), shown = render();
		assertTrue(Arrays.equals(before, shown) || Arrays.equals(clock(book), shown));
		release('0');
		// Releasing 0 brings back the page exactly.
		assertArrayEquals(page, render());
	}

	@Test
	public void goingToAPositionInTheSecondResourceFileReadsItsText() throws Exception
	{
		BookWriter writer = longBook();
		start(writer);
		// A book of 40000 characters takes more than one 16 KB resource, so file 1 must exist.
		assertTrue(new java.io.File(DIR, "1").exists());
		smallRing();
		String text = writer.text.toString();
		// The slider value is set directly. 30000 after 36000 goes backwards, behind a
		// 2048-character ring. The first shown line must occur in the text at or after the target
		// and no further than params[22] + 1.
		for (int to : new int[] {36000, 30000})
		{
			key(-6);
			choose("Go to position");
			((SliderScreen) current()).value = to;
			command("Go to");
			String line = shown().split("\n")[0];
			int at = text.indexOf(line, to);
			assertTrue(line, at >= to && at <= book.params[22] + 1);
		}
	}

	@Test
	public void decodesAnyPositionAcrossBlocksFilesAndFromBehindTheRing() throws Exception
	{
		BookWriter writer = longBook();
		start(writer);
		smallRing();
		String text = writer.text.toString();
		// The positions go downward, so most reads go back behind the ring. They straddle block
		// edges at 1023/1024, 23552 = 23 * 1024 and 31743/31744 = 31 * 1024, the image marker at
		// 20000/20001, and both files.
		for (int p : new int[] {39999, 37500, 35000, 31744, 31743, 29000, 26000, 23552, 20001, 20000, 15000, 1024, 1023, 0})
			assertEquals("at " + p, text.charAt(p), book.chars[book.charAt(p)]);
		// One past the last character gives -1.
		assertEquals(-1, book.charAt(40000));
	}

	@Test
	public void imageEntryIsSkippedBySeekAndDecodeAndLoadedByLoadImage() throws Exception
	{
		BookWriter writer = longBook();
		start(writer);
		String text = writer.text.toString();
		// Decoding from 20001 must step over the image entry's bytes. imageIndex then loads the
		// entry without disturbing the decoder, since the next readByte gives character 20002.
		book.seekAndDecode(20001);
		assertEquals(text.charAt(20001), book.chars[book.readByte()]);
		int slot = book.imageIndex(20000);
		Image img = book.images[slot];
		assertEquals(5 | 3 << 16, book.imageSizes[slot]);
		assertEquals(5, img.getWidth());
		assertEquals(text.charAt(20002), book.chars[book.readByte()]);
		// A second call finds the entry cached: the same slot and the same Image.
		assertEquals(slot, book.imageIndex(20000));
		assertSame(img, book.images[slot]);
		// After decoding at 39000 and 10 through a small ring, the entry is loaded again into a
		// new Image.
		smallRing();
		book.charAt(39000);
		book.charAt(10);
		slot = book.imageIndex(20000);
		assertNotSame(img, book.images[slot]);
	}

	/** The text offsets of the live image cache entries, in order. */
	List<Integer> cached() throws Exception
	{
		List<Integer> at = new ArrayList<>();
		// Unused slots hold -1 and are left out.
		for (int o : (int[]) field(CachedImageCanvas.class, book, "i_o"))
			if (o != -1)
				at.add(o);
		Collections.sort(at);
		return at;
	}

	@Test
	public void imageCacheEvictsOtherEntriesFromTheLowestOffsetAndCountsWhatItHolds() throws Exception
	{
		// Twelve copies of the paragraph come first; each entry that follows is put after a space.
		BookWriter writer = new BookWriter("Images", "Writer", "Cache").text(String.join("\n", Collections.nCopies(12, PARAGRAPH)));
		// An entry that does not decode, held as 8 by 8, then images of 10, 10, 10, 20, 10 and 40
		// by 10 pixels: 3 * w * h + 32 bytes each.
		writer.text(" ").entries.put(writer.text.length(), new byte[] {1, 0, 0, 0, 8, 0, 10, 0, 10, 1, 2, 3, 4});
		writer.text("\r");
		for (int w : new int[] {10, 10, 10, 20, 10, 40})
			writer.text(" ").image(new BufferedImage(w, 10, BufferedImage.TYPE_INT_RGB));
		start(writer);
		assertNull(book.images);
		Field limit = CachedImageCanvas.class.getDeclaredField("bufsize");
		limit.setAccessible(true);
		// The cache limit is lowered to 1200 bytes before any image is loaded.
		limit.setInt(book, 1200);
		// The TreeSet sorts the marker offsets, so at[k] follows text order: at[0] is the entry
		// that does not decode, and at[4] is the 20 by 10 image.
		Integer[] at = new TreeSet<>(writer.entries.keySet()).toArray(new Integer[0]);
		for (int k = 0; k < 6; k++)
			book.imageIndex(at[k]);
		// After the first six loads only at[4] and at[5] are left, 632 + 332 = 964 bytes; one more
		// 332-byte entry would make 1296, above 1200, so the lower offsets were evicted.
		assertEquals(Arrays.asList(at[4], at[5]), cached());
		assertEquals(632 + 332, field(CachedImageCanvas.class, book, "bufused"));
		// Larger than the whole cache: everything else goes, and it is still shown.
		int slot = book.imageIndex(at[6]);
		assertEquals(40, book.images[slot].getWidth());
		assertEquals(Arrays.asList(at[6]), cached());
		// The 40 by 10 image costs 3 * 400 + 32 = 1232, above the 1200 limit, yet it is kept alone
		// and counted in full.
		assertEquals(1232, field(CachedImageCanvas.class, book, "bufused"));
	}

	/** The lines of the sample book's first paragraph on the first screen, joined. */
	static String firstParagraph(String shown, String joint)
	{
		// Skips the first line's ten characters, ends just after winters., eight characters on,
		// and joins the paragraph's lines with joint.
		return String.join(joint, shown.substring(10, shown.indexOf("winters.") + 8).split("\n"));
	}

	@Test
	public void wordWrapEndsLinesAtBreakCharacters() throws Exception
	{
		start(null);
		// Without wrap only the spaces differ: lines end inside words, so joining them with spaces
		// does not give the paragraph.
		assertEquals(PARAGRAPH.replace(" ", ""), firstParagraph(shown(), "").replace(" ", ""));
		assertNotEquals(PARAGRAPH, firstParagraph(shown(), " "));
		book.params[1] = 1;
		book.current_pos = 0;
		book.rebuild();
		assertEquals(PARAGRAPH, firstParagraph(shown(), " "));
	}

	@Test
	public void pixelScrollingStopsAtTheEndsOfTheText() throws Exception
	{
		start(null);
		// With params[0] at 1 and the view rebuilt, holding 3 at the start moves neither the
		// position nor the pixel offset.
		book.params[0] = 1;
		book.rebuild();
		press('3');
		Thread.sleep(300);
		release('3');
		assertEquals(0, book.params[22]);
		assertEquals(0, pixelOffset());
		// Moves forward line by line until the screen ends with came.
		while (!shown().endsWith("came.\n"))
			key('8');
		int last = book.params[22];
		press('9');
		Thread.sleep(1500);
		release('9');
		// Held 9 on the last screen moves only the pixel offset, scrollLimit is 220, the screen
		// height render uses, and the text end stays in view.
		int offset = pixelOffset(), scrollLimit = (Integer) field(TickerCanvas.class, book, "scrollLimit");
		assertEquals(last, book.params[22]);
		assertTrue(offset > 0);
		assertEquals(220, scrollLimit);
		assertTrue(shown().endsWith("came.\n"));
	}
}
