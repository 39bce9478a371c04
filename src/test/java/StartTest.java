import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest
{
	@After
	public void stop() throws Exception
	{
		Phone.stop();
	}

	@Test
	public void startShowsTheBookAndItsCommands() throws Exception
	{
		Phone.start(null);
		assertSame(Phone.book(), Phone.current());
		assertEquals(0, Phone.book().params[22]);
		assertTrue(Phone.shown(), Phone.shown().startsWith("Gull Rock\nThe island was no"));
		Phone.key(-6);
		assertArrayEquals(new String[] {"Bookmarks", "Index", "Go to position", "Book info", "Options", "Help", "Exit"},
			Phone.rows());
		Phone.command("Cancel");
		assertSame(Phone.book(), Phone.current());
	}
}
