/*
 * Starts the app through the inherited Phone helpers and checks that the book opens on its first
 * chapter, that the left soft key lists the commands, and that Cancel returns to the book.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Phone
{
	@Test
	public void startShowsTheBookAndItsCommands() throws Exception
	{
		start(null);
		assertSame(book, current());
		assertEquals(0, book.params[22]);
		assertTrue(shown(), shown().startsWith("Gull Rock\nThe island was no"));
		// -6 matches FullCanvas.KEY_SOFTKEY1, the left soft key.
		key(-6);
		assertArrayEquals(new String[] {"Bookmarks", "Index", "Go to position", "Book info", "Options", "Help", "Exit"},
			rows());
		command("Cancel");
		assertSame(book, current());
	}
}
