import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/**
 * Runs SeBook in MicroEmulator's headless host, with record stores of its own, and works it as
 * the host does: keys, list choices and commands. A test book is written to the test classes,
 * which come first on the class path and so hide the shipped book until stop.
 */
abstract class Phone
{
	static final File DIR = new File("target/test-classes");

	TickerCanvas book;

	void start(BookWriter writer) throws Exception
	{
		if (writer != null)
			writer.write(DIR);
		// The system class loader lets the test classes, first on the class path, supply the book.
		Headless.main(new String[] {"--usesystemclassloader", "SeBook"});
		sync();
		book = view();
	}

	/** The host ends the MIDlet, if it still runs, and starts it again. */
	void restart() throws Exception
	{
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		sync();
		book = view();
	}

	@After
	public void stop() throws Exception
	{
		// Deleting the written resources lets the next test see the shipped book again.
		if (running())
			MIDletBridge.getMIDletAccess().destroyApp(true);
		for (String n : new String[] {"0", "1", "2", "h"})
			new File(DIR, n).delete();
	}

	static DisplayAccess da()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Thread events;

	static boolean running()
	{
		return MIDletBridge.getCurrentMIDlet() instanceof SeBook;
	}

	/** Waits until the host has handled every event sent so far, and the repaints they ask for. */
	static void sync()
	{
		// Two rounds: the first waits for the queued events, the second for the repaints they
		// queued.
		for (int i = 0; i < 2; i++)
		{
			CountDownLatch done = new CountDownLatch(1);
			DisplayAccess d = da();
			if (d != null)
				d.getDisplay().callSerially(() -> {
					// Kept so that an ended MIDlet's event thread can be joined.
					if (running())
						events = Thread.currentThread();
					done.countDown();
				});
			try
			{
				// Polls in 10 ms steps for up to 10 seconds. It stops early when the MIDlet ends,
				// since the callback may then never run.
				for (int t = 0; t < 1000 && running() && !done.await(10, TimeUnit.MILLISECONDS); t++)
					;
				// An ended MIDlet's event thread finishes the event that ended it, then stops.
				if (!running())
				{
					events.join(5000);
					return;
				}
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	static Displayable current()
	{
		return da().getCurrent();
	}

	static void press(int key)
	{
		// Keys go only to a running MIDlet, but sync still runs so an ending can finish.
		if (running())
			da().keyPressed(key);
		sync();
	}

	static void release(int key)
	{
		if (running())
			da().keyReleased(key);
		sync();
	}

	static void key(int key)
	{
		press(key);
		release(key);
	}

	/** The command with this label on the current screen, as its soft key delivers it. */
	static void command(String label)
	{
		for (Object o : da().getCurrentUI().getCommandsUI())
		{
			Command c = ((CommandUI) o).getCommand();
			if (c.getLabel().equals(label))
			{
				// Runs the command's action directly, not through the host's command menu.
				da().commandAction(c, current());
				sync();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	/** Presses the host's soft button that shows this label, as the phone window does. */
	static void softKey(String label)
	{
		J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object o : DeviceFactory.getDevice().getSoftButtons())
		{
			SoftButton b = (SoftButton) o;
			if (b.getCommand() != null && b.getCommand().getLabel().equals(label))
			{
				im.buttonPressed((J2SEButton) b, '\0');
				im.buttonReleased((J2SEButton) b, '\0');
				sync();
				return;
			}
		}
		throw new AssertionError("no soft key " + label + " on " + current());
	}

	/** Selects the row of the current list with this text. */
	static void select(String row)
	{
		((List) current()).setSelectedIndex(Arrays.asList(rows()).indexOf(row), true);
	}

	/** Chooses the row of the current list with this text: selects it and presses select. */
	static void choose(String row)
	{
		select(row);
		key(-5);
	}

	static String[] rows()
	{
		List l = (List) current();
		String[] r = new String[l.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = l.getString(i);
		return r;
	}

	/** Waits up to five seconds for a condition. */
	static boolean until(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 500 && !condition.call(); i++)
			Thread.sleep(10);
		return condition.call();
	}

	/** The pixels of the current screen as the host paints it. */
	static int[] render()
	{
		sync();
		// The 176 by 220 screen that the clock and scroll limit checks assume.
		Image img = Image.createImage(176, 220);
		da().paint(img.getGraphics());
		int[] rgb = new int[176 * 220];
		img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		return rgb;
	}

	static TickerCanvas view() throws Exception
	{
		return (TickerCanvas) field(SeBook.class, null, "bookView");
	}

	static Object field(Class<?> c, Object o, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The text of the lines the book view shows, as drawLines draws it. */
	static String shown() throws Exception
	{
		TickerCanvas b = view();
		// lineStarts is a ring: screen line k is (topLine + k) mod its length.
		int[] starts = (int[]) field(TickerCanvas.class, b, "lineStarts");
		int[] margins = (int[]) field(TickerCanvas.class, b, "lineMargins");
		int top = (Integer) field(TickerCanvas.class, b, "topLine");
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < (Integer) field(TickerCanvas.class, b, "visibleCount"); k++)
		{
			int i = (top + k) % starts.length;
			// The margin word holds the characters to skip in the high 16 bits and the count to
			// draw in the low 16.
			int from = starts[i] + (margins[i] >> 16);
			for (int j = from; j < from + (margins[i] & 0xFFFF); j++)
				s.append(b.chars[b.charAt(j)]);
			s.append('\n');
		}
		return s.toString();
	}
}
