/*
 * Drives the sample book, or one built with BookWriter, through the command menu with keys, list
 * choices and soft-key commands. After each step it checks the screen, the props and bookmarks
 * record stores, and the book view's params. Each test calls start first and Phone's stop runs
 * after it. restart keeps the record stores, so saved settings, positions and bookmarks can be
 * read back. Positions are read from book.params[22]: the slider opens at it and Go to sets it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 5 to 12: the command menu and the commands it runs, and the rules they rest on. */
public class CommandsTest extends Phone
{
	/**
	 * The Options rows as they read with the sample book's settings and no props record; each row
	 * shows its current value, so a changed setting changes its row text.
	 */
	static final String[] OPTIONS = {"Word wrap: No", "Justify lines: Yes", "Line spacing: 0", "Font size: Medium",
		"Rotation: 0 degrees", "Progress", "Colours", "Margins", "Scrolling", "Backlight off: Default",
		"Clock offset (hours): 0"};

	/**
	 * Opens the command menu with the key the tests use as a soft key, then chooses the row, which
	 * selects it and presses select.
	 */
	void menu(String command)
	{
		key(-6);
		choose(command);
	}

	/** Selects a row and edits it with Change. */
	void change(String row)
	{
		select(row);
		command("Change");
	}

	/**
	 * Reads record 1 of a store; with false the open throws if the store does not exist, so the
	 * test fails when nothing was saved.
	 */
	static byte[] record(String store) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] r = rs.getRecord(1);
		rs.closeRecordStore();
		return r;
	}

	@Test
	public void softKeysAndSelectShowTheCommandMenuAndCancelReturns() throws Exception
	{
		start(null);
		// Both soft keys and select each open the same seven-row menu, and Cancel returns to the
		// book view.
		for (int key : new int[] {-6, -7, -5})
		{
			key(key);
			assertEquals("Bookmarks", rows()[0]);
			assertEquals(7, rows().length);
			command("Cancel");
			assertSame(book, current());
		}
		// One screen forward gives a position that opening Go to position must leave unchanged,
		// since the slider only takes the current value.
		key('6');
		int at = book.params[22];
		menu("Go to position");
		assertTrue(current() instanceof SliderScreen);
		assertEquals(at, book.params[22]);
	}

	@Test
	public void bookmarksAreSavedVisitedDeletedAndKeptAcrossRestarts() throws Exception
	{
		start(null);
		key('6');
		int at = book.params[22];
		menu("Bookmarks");
		assertArrayEquals(new String[] {"(empty)"}, rows());
		// Save leads to a form whose first item is a text field prefilled with the position as
		// text; the name typed here replaces it.
		command("Save");
		TextField name = (TextField) ((Form) current()).get(0);
		assertEquals("" + at, name.getString());
		name.setString("Lamp");
		command("Save");
		assertSame(book, current());
		key('6');
		menu("Bookmarks");
		// Go to first shows a form whose second item holds the saved position, and a second Go to
		// moves there.
		select("Lamp");
		command("Go to");
		assertEquals("" + at, ((StringItem) ((Form) current()).get(1)).getText());
		command("Go to");
		assertEquals(at, book.params[22]);
		// The bookmarks store outlives restart, so Lamp is listed again under the (empty) row;
		// Delete is given twice, on the list and on the screen it leads to.
		restart();
		menu("Bookmarks");
		assertArrayEquals(new String[] {"(empty)", "Lamp"}, rows());
		select("Lamp");
		command("Delete");
		command("Delete");
		menu("Bookmarks");
		assertArrayEquals(new String[] {"(empty)"}, rows());
		command("Back");
		assertSame(book, current());
	}

	@Test
	public void indexOpensChaptersAndGoesToThem() throws Exception
	{
		start(null);
		menu("Index");
		assertArrayEquals(new String[] {"Gull Rock", "The Lamp", "The Storm"}, rows());
		// Open lies in the host's command menu, which restores the list before it runs Open.
		select("Gull Rock");
		softKey("Menu");
		choose("Open");
		// Gull Rock has no child entries, so Open only alerts, and OK returns to the same
		// top-level list.
		assertEquals("This chapter has no sub-chapters.", ((Alert) current()).getString());
		command("OK");
		assertArrayEquals(new String[] {"Gull Rock", "The Lamp", "The Storm"}, rows());
		select("The Storm");
		softKey("Menu");
		choose("Open");
		// The Storm holds one child, Morning; Back climbs one level at a time and then leaves to
		// the book view.
		assertArrayEquals(new String[] {"Morning"}, rows());
		command("Back");
		assertArrayEquals(new String[] {"Gull Rock", "The Lamp", "The Storm"}, rows());
		command("Back");
		assertSame(book, current());
		menu("Index");
		command("Cancel");
		assertSame(book, current());
		menu("Index");
		select("The Lamp");
		command("Go to");
		assertSame(book, current());
		// Go to starts the view at the chapter's position, so the chapter title is the first shown
		// line.
		assertTrue(shown().startsWith("The Lamp\nThe lamp was older"));

		// The running MIDlet is ended and the written files deleted before start writes the new
		// book into the test classes.
		stop();
		BookWriter writer = new BookWriter("T", "A", "C").chapter(-1, "Inside").text("Some text.").chapter(-1, "Past");
		// The text is ten characters long, so moving the second entry to offset 99 puts it past
		// the end, and Go to must refuse it with an alert.
		writer.toc.get(1)[1] = 99;
		start(writer);
		menu("Index");
		select("Past");
		command("Go to");
		assertEquals("This chapter lies outside the text.", ((Alert) current()).getString());
	}

	@Test
	public void goToPositionSlidesOverTheTextAndGoesThere() throws Exception
	{
		start(null);
		key('6');
		int at = book.params[22];
		menu("Go to position");
		SliderScreen slider = (SliderScreen) current();
		// Keys change only the slider value; Back leaves the position as it was.
		assertEquals(at, slider.value);
		key('6');
		assertEquals(at + 1, slider.value);
		key('2');
		key('2');
		key('4');
		assertEquals(at - 3, slider.value);
		key('8');
		key('6');
		assertEquals(at - 1, slider.value);
		command("Back");
		assertEquals(at, book.params[22]);
		// Twelve presses of 2 and two of 6 stop at endPos - 1, and three presses of 4 stop at
		// startPos, so the value holds at both ends.
		menu("Go to position");
		for (int i = 0; i < 12; i++)
			key('2');
		key('6');
		key('6');
		assertEquals(book.endPos - 1, ((SliderScreen) current()).value);
		for (int i = 0; i < 3; i++)
			key('4');
		assertEquals(book.startPos, ((SliderScreen) current()).value);
		// From startPos, 8 then 6 give 2048, which Go to then sets as the position.
		key('8');
		key('6');
		command("Go to");
		assertEquals(2048, book.params[22]);
	}

	@Test
	public void bookInfoShowsTheBook() throws Exception
	{
		start(null);
		menu("Book info");
		// The length line gives the text range 0-2799 and its size, after the author, title and
		// comment the sample book stores.
		assertEquals("Author:\n Mara Lindqvist\nTitle:\n The Keeper of Gull Rock\nComment:\n A short tale, the sample book of "
			+ "SeBook\nLength:\n 0-2799 (2799) chars", ((Alert) current()).getString());
		command("OK");
		assertSame(book, current());
	}

	@Test
	public void helpShowsTheKeysLineByLine() throws Exception
	{
		start(null);
		menu("Help");
		String help = ((Alert) current()).getString();
		// The help has one key rule per line, and no backslash escape may be left in the text.
		assertTrue(help, help.startsWith("2 or up: line back\n8 or down: line forward\n"));
		assertTrue(help, help.endsWith("\nSoft keys or select: commands"));
		assertFalse(help.contains("\\"));
	}

	@Test
	public void optionsChangeSaveAndRestoreTheSettings() throws Exception
	{
		start(null);
		// Done without a change must leave the page pixel for pixel the same and write no props
		// record; opening the store with true creates it empty if absent.
		int[] page = render();
		menu("Options");
		command("Done");
		assertSame(book, current());
		assertArrayEquals(page, render());
		assertEquals(0, RecordStore.openRecordStore("props", true).getNumRecords());

		menu("Options");
		assertArrayEquals(OPTIONS, rows());
		change("Word wrap: No");
		select("Yes");
		command("OK");
		// Progress opens its own sub-list, and Done there returns to Options, where Word wrap
		// already reads Yes.
		change("Progress");
		assertArrayEquals(new String[] {"Vertical progress mark: Yes", "Horizontal progress mark: Yes"}, rows());
		command("Done");
		assertEquals("Word wrap: Yes", rows()[0]);
		command("Done");
		assertSame(book, current());
		assertEquals(1, book.params[1]);
		// The props record holds each setting as a big-endian int, the layout
		// propsRecordIsReadBackAtTheNextStart writes, so params[1] fills bytes 4 to 7 and its
		// value 1 lands in byte 7.
		assertEquals(1, record("props")[7]);
		// With wrap on, the first paragraph's lines joined by spaces give the paragraph back.
		assertEquals(ReadingTest.PARAGRAPH, ReadingTest.firstParagraph(shown(), " "));

		key('6');
		int at = book.params[22];
		// Both the wrap setting and the position come back after restart.
		restart();
		assertEquals(1, book.params[1]);
		assertEquals(at, book.params[22]);

		// Wrap is turned off and the view rebuilt at position 0 by hand, giving the unrotated page
		// that the rotated screen is compared with.
		book.params[1] = 0;
		book.current_pos = 0;
		book.rebuild();
		page = render();
		menu("Options");
		change("Rotation: 0 degrees");
		select("180 degrees");
		command("OK");
		command("Done");
		// At 180 degrees the screen is the page turned about its centre, so pixel i equals pixel
		// length - 1 - i.
		int[] turned = render();
		for (int i = 0; i < page.length; i++)
			assertEquals(page[page.length - 1 - i], turned[i]);
	}

	@Test
	public void exitSavesTheSettingsAndPositionAndEndsTheMIDlet() throws Exception
	{
		// The test reads setLights calls as text from standard output, so the output is captured
		// here and restored in finally.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			start(null);
			// With params[18] at 1, Exit prints setLights(0, 0), clears SeBook's static midlet
			// field and ends the MIDlet; the next start prints setLights(0, 255).
			book.params[18] = 1;
			key('6');
			int at = book.params[22];
			menu("Exit");
			assertNull(field(SeBook.class, null, "midlet"));
			assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SeBook);
			assertTrue(out.toString().contains("DeviceControl.setLights(0, 0)"));
			restart();
			assertEquals(at, book.params[22]);
			assertEquals(1, book.params[18]);
			assertTrue(out.toString().contains("DeviceControl.setLights(0, 255)"));

			// With params[18] at 2, restart prints no setLights call, and the position is still
			// kept.
			book.params[18] = 2;
			key('6');
			at = book.params[22];
			out.reset();
			restart();
			assertFalse(out.toString().contains("setLights"));
			assertEquals(at, book.params[22]);
		}
		finally
		{
			System.setOut(stdout);
		}
	}

	@Test
	public void indexQueriesWalkTheTableOfContents() throws Exception
	{
		start(null);
		// The expected values are fixed by the sample book's table of contents, whose entry at
		// index 3 is Morning; several queries answer -1.
		assertEquals(3, book.indexQuery(0, -1));
		assertEquals(0, book.indexQuery(1, -1));
		assertEquals(1, book.indexQuery(0, 2));
		assertEquals(3, book.indexQuery(1, 2));
		assertEquals(0, book.indexQuery(0, 0));
		assertEquals(-1, book.indexQuery(1, 0));
		assertEquals(2, book.indexQuery(2, 3));
		assertEquals(-1, book.indexQuery(2, 0));
		assertEquals(0, book.indexQuery(3, 1));
		assertEquals(-1, book.indexQuery(3, 3));
		assertEquals(1, book.indexQuery(4, 0));
		assertEquals(-1, book.indexQuery(4, 2));
		assertEquals(816, book.indexQuery(5, 1));
		assertEquals("Morning", book.indexTitles[3]);
	}

	@Test
	public void bookmarkRecordIsWrittenAndReadBackWithDeletions() throws Exception
	{
		start(null);
		// Three bookmarks named a, b and c are saved one screen apart, and the list shows the
		// newest first under (empty).
		int[] at = new int[3];
		for (int i = 0; i < 3; i++)
		{
			key('6');
			at[i] = book.params[22];
			menu("Bookmarks");
			command("Save");
			((TextField) ((Form) current()).get(0)).setString("abc".substring(i, i + 1));
			command("Save");
		}
		menu("Bookmarks");
		assertArrayEquals(new String[] {"(empty)", "c", "b", "a"}, rows());
		select("b");
		command("Delete");
		command("Delete");
		// After b is deleted the record holds the count 2, then for each bookmark an int, the name
		// char and its position, c before a as the list shows; read() gives -1, so nothing
		// follows.
		DataInputStream r = new DataInputStream(new ByteArrayInputStream(record("bookmarks")));
		assertEquals(2, r.readInt());
		for (int i = 2; i >= 0; i -= 2)
		{
			assertEquals(1, r.readInt());
			assertEquals("abc".charAt(i), r.readChar());
			assertEquals(at[i], r.readInt());
		}
		assertEquals(-1, r.read());
		menu("Bookmarks");
		assertArrayEquals(new String[] {"(empty)", "c", "a"}, rows());
	}

	@Test
	public void optionRowsStoreChoicesSlidersAndColours() throws Exception
	{
		start(null);
		menu("Options");
		// Margins opens a sub-list; Left margin offers nine choices, and choosing 3 becomes
		// params[14].
		change("Margins");
		change("Left margin: 0");
		assertEquals(9, rows().length);
		select("3");
		command("OK");
		assertEquals("Left margin: 3", rows()[0]);
		command("Done");
		change("Clock offset (hours): 0");
		// Thirty presses of 4 leave the offset at -24, so the slider stops there.
		for (int i = 0; i < 30; i++)
			key('4');
		command("OK");
		assertEquals("Clock offset (hours): -24", rows()[10]);
		change("Colours");
		change("Text colour");
		change("Red: 0");
		key('6');
		command("OK");
		assertEquals("Red: 16", rows()[0]);
		change("Blue: 0");
		key('2');
		key('6');
		command("OK");
		command("Done");
		command("Done");
		command("Done");
		// The three Done calls climb out of the colour, Colours and Options lists; red 16 and blue
		// 32 pack into params[12] as 16 << 16 | 32 = 0x100020.
		assertEquals(3, book.params[14]);
		assertEquals(-24, book.params[19]);
		assertEquals(0x100020, book.params[12]);
	}

	@Test
	public void propsRecordIsReadBackAtTheNextStart() throws Exception
	{
		start(null);
		key('6');
		menu("Exit");
		// The props record is replaced by two big-endian ints, 3 and 1. At the next start they
		// become params[0] and params[1], params[2] reads 1, and the position is 0, not the one
		// saved at Exit.
		RecordStore rs = RecordStore.openRecordStore("props", false);
		byte[] two = {0, 0, 0, 3, 0, 0, 0, 1};
		rs.setRecord(1, two, 0, two.length);
		rs.closeRecordStore();
		restart();
		assertEquals(3, book.params[0]);
		assertEquals(1, book.params[1]);
		assertEquals(1, book.params[2]);
		assertEquals(0, book.params[22]);
	}
}
