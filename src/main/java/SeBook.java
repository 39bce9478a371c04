/*
 * Runs a MIDP e-book reader: startApp shows a logo form, reads the localized strings resource,
 * builds the shared commands and then hands the display to a TickerCanvas book view. commandAction
 * is the single listener for every screen and branches on which Displayable raised the command,
 * driving a goto slider, a chapter index, bookmarks kept in a record store, info and help alerts,
 * and a nested options menu. Option edits go to a copy of the view's params through showMenu,
 * updateItem and findMenu, which treat the open menu lists as a stack, and reach the view only
 * when the top menu is closed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SeBook extends MIDlet implements CommandListener {
	/**
	 * Commands are created once in startApp with localized labels and shared by all screens;
	 * commandAction tells them apart by identity, so the same object (for example cmdGoto) means
	 * different things depending on the screen it came from.
	 */
	private static Command cmdBookmarks = null;
	private static Command cmdIndex = null;
	private static Command cmdGotoTo = null;
	private static Command cmdBookInfo = null;
	private static Command cmdOptions = null;
	private static Command cmdHelp = null;
	private static Command cmdExit = null;
	private static Command cmdBack = null;
	public static Command cmdCancel = null;
	private static Command cmdOk = null;
	private static Command cmdSave = null;
	private static Command cmdGoto = null;
	private static Command cmdOpen = null;
	private static Command cmdDelete = null;
	private static Command cmdDone = null;
	private static Command cmdChange = null;
	/**
	 * Holds key to text pairs from the resource read in startApp; it must be filled before any
	 * call to localize.
	 */
	private static Hashtable strings = null;
	/**
	 * Set on the first startApp and cleared on exit, so a later startApp after a pause does not
	 * rebuild the screens.
	 */
	private static MIDlet midlet = null;
	
	public static Display display = null;

	private static TickerCanvas bookView = null;
    
	/**
	 * Maps each open option List to its rows, one int[4] per row holding menu id, item id, list
	 * position and the depth at which the menu was opened; findMenu reads these depths to find the
	 * parent menu.
	 */
	private Hashtable menus = new Hashtable();
	
	/**
	 * Non-null only while the goto slider is on screen; commandAction compares the current
	 * Displayable against it.
	 */
	private SliderScreen gotoScreen = null;
	
	/**
	 * True while a choice list, slider or colour list opened from an option row is shown;
	 * commandAction uses it to route commands that come from neither a menu nor the book view.
	 */
	private boolean inOptionEdit = false;
 	private List optionList = null;
 	/**
 	 * Non-null only while a colour option is edited, holding red, green and blue at indexes 0, 1
 	 * and 2, each 0 to 255.
 	 */
 	private int [] rgbValues = null;
 	private SliderScreen sliderEditor = null;

 	/**
 	 * Working copy of the first 23 view params; edits change only this array until the top menu is
 	 * closed with Done.
 	 */
 	private int [] optionValues = null;
 	/**
 	 * Marks the currently selected value in choice lists; both icons are loaded when options open
 	 * and dropped when the options menu closes.
 	 */
 	private Image okIcon = null;
 	private Image emptyIcon = null;

	// type, edit mode, min, max, step
	private int [] optionTable = new int [] {
 		1, // DROW
 			0, -10, 10, 1,
 		0, // WORDWRAP
 			0, 0, 0, 0,
 		0, // FONT
 			2, 0, 0, 0,
 		0, // ALIGNWIDTH
 			0, 0, 0, 0,
 		0, // VPROGRESS
 			0, 0, 0, 0,
 		0, // GPROGRESS
 			0, 0, 0, 0,
 		0, // ROTATE
 			2, 0, 0, 0,
 		0, // FULLSCREEN
 			0, 0, 0, 0,
 		0, // AUTOSCROLL
 			2, 0, 0, 0,
 		1, // AUTOSCROLLTIME
 			0, 1, 30000, 32,
 		1, // SCROLLTIME
 			0, 1, 30000, 32,
 		2, // COLORBG
 			0, 0, 0, 0,
 		2, // COLORTEXT
 			0, 0, 0, 0,
 		2, // COLOR
 			0, 0, 0, 0,
 		0, // LEFT
 			1, 0, 8, 1,
 		0, // RIGHT
 			1, 0, 8, 1,
 		0, // TOP
 			1, 0, 8, 1,
 		0, // BOTTOM
 			1, 0, 8, 1,
 		0, // LIGHT
 			2, 0, 0, 0,
 		1, // DELTAHOURS
 			0, -24, 24, 1,
	};

	// menu id, item id
	private int [] menuTable = new int [] {
 		1000, // OPTIONS
 			1,
 		1000, // OPTIONS
 			3,
 		1000, // OPTIONS
 			0,
 		1000, // OPTIONS
 			2,
 		1000, // OPTIONS
 			6,
 		1000, // OPTIONS
 			1001,
 		1001, // PROGRESS
 			4,
 		1001, // PROGRESS
 			5,
 		1000, // OPTIONS
 			1002,
 		1002, // COLORS
 			11,
 		1002, // COLORS
 			12,
 		1002, // COLORS
 			13,
 		1000, // OPTIONS
 			1003,
 		1003, // OFFSET
 			14,
 		1003, // OFFSET
 			15,
 		1003, // OFFSET
 			16,
 		1003, // OFFSET
 			17,
 		1000, // OPTIONS
 			1004,
 		1004, // SCROLL
 			10,
 		1004, // SCROLL
 			8,
 		1004, // SCROLL
 			9,
 		1000, // OPTIONS
 			18,
 		1000, // OPTIONS
 			19,
 		
	};
    
	/**
	 * Index, bookmark and editor state shared between the screens that commandAction switches
	 * between.
	 */
	private static List indexList = null;
	private static List bookmarkList = null;
	private static Form bookmarkForm = null;
	/**
	 * Slot 0 always stands for the EMPTY row, with position -1 and a null name, so list rows line
	 * up with array indexes once saved bookmarks are appended after it.
	 */
	private static int[] bookmarkPositions = null;
	private static String[] bookmarkNames = null;
	/**
	 * Argument of the last fillIndex call; -1 means the top level of the index.
	 */
	private static int indexChapter;
	private static TextField bookmarkNameField = null;

	/**
	 * The midlet check makes setup run only once, because startApp is called again whenever the
	 * application resumes from a pause.
	 */
	protected void startApp () {
		if (midlet == null) {
			midlet = this;
			display = Display.getDisplay(this);
			
			// A logo form stays up while the strings are read; if the image cannot be loaded, the
			// item is appended with a null image.
			Form f = new Form ("");
			Image i = null;
			try {
				i = Image.createImage ("/logo.png");
			} catch (Exception e) {
				i = null;
			}
			f.append (new ImageItem ("", i, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null));
			display.setCurrent (f);
			
			// try to load localization file
			strings = new Hashtable ();
			// Any read failure ends parsing, and the pairs stored so far are kept; a key that
			// never arrived makes localize return it in angle brackets.
			try {
				DataInputStream is = new DataInputStream (getClass ().getResourceAsStream ("/l"));
				// skip byte order mark
				is.read ();
				is.read ();
				// The resource is read as UTF-16 little-endian: low byte first, then high byte
				// shifted by 8. Keys end at '=', values at '\r'; '\n' is dropped in both and '\r' in
				// keys, so each line reads as key=value followed by CR LF, and blank lines are
				// skipped.
				int i1 = 0;
				char c1 = 0;
				while (i1 != -1) {
					// 1st string
					c1 = 0;
					// The buffer grows by one char for each character read, by copying it into a
					// new array one element longer.
					char [] ch1 = new char [0];
					while (c1 != '=' && i1 != -1) {
						i1 = is.read ();
						char c = (char)((is.read () << 8) + i1);
						c1 = c;
						if (c1 != '=' && i1 != -1 && c1 != '\n' && c1 != '\r') {
							char [] ch3 = ch1;
							ch1 = new char [ch3.length + 1];
							System.arraycopy (ch3, 0, ch1, 0, ch3.length);
							ch1 [ch3.length] = c;
						}
					}
					// An empty key, as produced by a blank line, skips reading a value, so the
					// loop goes straight on to the next key.
					if (ch1.length > 0) {
						String key = new String (ch1);
						// 2nd string
						c1 = 0;
						ch1 = new char [0];
						while (c1 != '\r' && i1 != -1) {
							i1 = is.read ();
							char c = (char)((is.read () << 8) + i1);
							c1 = c;
							if (c1 != '\r' && i1 != -1 && c1 != '\n') {
								char [] ch3 = ch1;
								ch1 = new char [ch3.length + 1];
								System.arraycopy (ch3, 0, ch1, 0, ch3.length);
								ch1 [ch3.length] = c;
							}
						}
						String value = new String (ch1);
						strings.put (key, value);
					}
				}
				is.close ();
			} catch (Exception e) {
			}
			
			// Within each command type, the lower priority numbers are listed first on the device
			// menu.
			cmdBookmarks = new Command (localize ("BOOKMARKS"), Command.ITEM, 1);
			cmdIndex = new Command (localize ("INDEX"), Command.ITEM, 3);
			cmdGotoTo = new Command (localize ("GOTOTO"), Command.ITEM, 3);
			cmdBookInfo = new Command (localize ("BOOKINFO"), Command.ITEM, 5);
			cmdOptions = new Command (localize ("OPTIONS"), Command.ITEM, 6);
			cmdHelp = new Command (localize ("HELP"), Command.HELP, 7);
			cmdExit = new Command (localize ("EXIT"), Command.ITEM, 8);
			
			cmdBack = new Command (localize ("BACK"), Command.BACK, 1);
			cmdCancel = new Command (localize ("CANCEL"), Command.CANCEL, 1);
			cmdOk = new Command (localize ("OK"), Command.OK, 1);
			cmdSave = new Command (localize ("SAVE"), Command.ITEM, 1);
			cmdGoto = new Command (localize ("GOTO"), Command.ITEM, 2);
			cmdOpen = new Command (localize ("OPEN"), Command.ITEM, 3);
			cmdDelete = new Command (localize ("DELETE"), Command.ITEM, 4);
			cmdDone = new Command (localize ("GOTOVO"), Command.BACK, 1);
			cmdChange = new Command (localize ("CHANGE"), Command.OK, 1);
			
			bookView = new TickerCanvas ();
			bookView.addCommand (cmdBookmarks);
			// The index command is offered only when the view reports index entries, and the goto
			// command only when the text range holds more than one position.
			if (bookView.indexSize > 0) {
				bookView.addCommand (cmdIndex);
			}
			if (bookView.startPos < bookView.endPos) {
				bookView.addCommand (cmdGotoTo);
			}
			bookView.addCommand (cmdBookInfo);
			bookView.addCommand (cmdOptions);
			bookView.addCommand (cmdHelp);
			bookView.addCommand (cmdExit);
			display.setCurrent (bookView);
			bookView.setCommandListener (this);
		}
	}
	/**
	 * Settings are saved on every shutdown; the backlight is reset unless params[18], the LIGHT
	 * option, holds 2, which is the DEFAULT entry in that option's list.
	 */
	protected void destroyApp (boolean uncond) {
		bookView.saveSettings();
		if (bookView.params[18] != 2) {
			TickerCanvas.setBacklight (0);
		}
		midlet = null;
	}
	protected void pauseApp () {
		bookView.stopScroll ();
	}
	/**
	 * Scrolling is stopped before any command is handled, so an open screen never scrolls the view
	 * underneath it.
	 */
	public void commandAction (Command c, Displayable d) {
		bookView.stopScroll ();
		if (d == gotoScreen) {
			if (c == cmdGoto) {
				// Only the goto command applies the slider value as the view's position (param
				// 22); the back command just returns to the book.
				bookView.setParam (22, gotoScreen.value);
			}
			display.setCurrent (bookView);
			gotoScreen = null;
		} else if (d == bookView) {
			if (c == cmdGotoTo) {
				// The slider starts at the current position and runs from startPos to endPos - 1
				// in steps of 1.
				gotoScreen = new SliderScreen (bookView.params[22], bookView.startPos, bookView.endPos - 1, 1);
				gotoScreen.addCommand (cmdBack);
				gotoScreen.addCommand (cmdGoto);
				gotoScreen.setCommandListener (this);
				display.setCurrent (gotoScreen);
			} else if (c == cmdBookmarks) {
				bookmarkList = new List (localize ("BOOKMARKS"), List.IMPLICIT);
				// Row 0 is always EMPTY; saving while it is selected creates a new bookmark, while
				// saving over another row overwrites that bookmark.
				bookmarkList.append (localize ("EMPTY"), null);
				try {
					RecordStore rs = RecordStore.openRecordStore ("bookmarks", true);
					if (rs.getNumRecords () > 0) {
						// Record 1 holds every bookmark: an int count, then for each bookmark an
						// int length, that many chars and an int position; slots 1 to count
						// receive them.
						byte [] r = rs.getRecord (1);
						ByteArrayInputStream bais = new ByteArrayInputStream (r);
						DataInputStream dis = new DataInputStream (bais);
						bookmarkPositions = new int [dis.readInt () + 1];
						bookmarkNames = new String [bookmarkPositions.length];
						for (int i = 1; i < bookmarkPositions.length; i++) {
							char [] ch = new char [dis.readInt ()];
							for (int j = 0; j < ch.length; j++) {
								ch [j] = dis.readChar ();
							}
							bookmarkNames [i] = new String (ch);
							bookmarkPositions [i] = dis.readInt ();
						}
						dis.close ();
					} else {
						bookmarkPositions = new int [1];
						bookmarkNames = new String [1];
					}
					// Slot 0 is reset after loading, whether or not any records were present.
					bookmarkPositions [0] = -1;
					bookmarkNames [0] = null;
					rs.closeRecordStore ();
				} catch (Exception e) {
				}
				for (int i = 0; i < bookmarkNames.length; i++) {
					if (bookmarkNames [i] != null) {
						bookmarkList.append (bookmarkNames [i], null);
					}
				}
				bookmarkList.setSelectedIndex (0, true);
				bookmarkList.addCommand (cmdBack);
				bookmarkList.addCommand (cmdSave);
				bookmarkList.addCommand (cmdGoto);
				bookmarkList.addCommand (cmdDelete);
				bookmarkList.setCommandListener (this);
				display.setCurrent (bookmarkList);
			} else if (c == cmdExit) {
				bookView.saveSettings();
				if (bookView.params[18] != 2) {
					TickerCanvas.setBacklight (0);
				}
				midlet.notifyDestroyed ();
				midlet = null;
				display = null;
			} else if (c == cmdBookInfo) {
				Alert a = new Alert (localize ("BOOKINFO"));
				a.setTimeout (Alert.FOREVER);
				// The length line shows the start and end positions followed by the view's
				// character count.
				a.setString (localize ("AUTHOR") + ":\n " + bookView.author + "\n" + localize ("NAME") + ":\n " + bookView.title + "\n" + localize ("COMMENT") + ":\n " + bookView.comment + "\n" + localize ("LENGTH") + ":\n " + bookView.startPos + "-" + bookView.endPos + " (" + bookView.charCount + ") " + localize ("chars"));
				// Shown after the book view that the command menu restores, and returns to it.
				display.setCurrent (a);
			} else if (c == cmdHelp) {
				Alert a = new Alert (localize ("HELP"));
				a.setTimeout (Alert.FOREVER);
				String orig = localize ("HELPTEXT");
				String nl = "\n";
				// The help text stores line breaks as the two characters backslash and n, and this
				// loop turns each such pair into a real newline.
				String repl = "\\n";
				// replace escaped line breaks with real ones
				String s = orig;
				StringBuffer sb = new StringBuffer ();
				char [] text = s.toCharArray ();
				char [] subs = repl.toCharArray ();
				int i;
				// The loop stops where fewer than two characters remain, and the tail is appended
				// after it; for example, a, backslash, n, b gives a match at i = 1, i moves to 2
				// and then 3, and the loop ends so that b is appended, giving a, newline, b.
				for (i = 0; i < s.length () - subs.length + 1; i++) {
					if (repl.equals (new String (text, i, subs.length))) {
						sb.append (nl);
						i += subs.length - 1;
					} else {
						sb.append (text [i]);
					}
				}
				sb.append (new String (text, i, s.length () - i));
				orig = sb.toString ();
				
				a.setString (orig);
				display.setCurrent (a);
			} else if (c == cmdOptions) {
				// A missing icon leaves that field null and the lists are then shown without
				// marks.
				try {
					okIcon = Image.createImage ("/ok.png");
					emptyIcon = Image.createImage ("/empty.png");
				} catch (Exception e) {}
				// Only the first 23 params are copied, which is enough to cover option ids 0 to 19
				// and the position at 22; menu 1000 is the top OPTIONS menu.
				optionValues = new int [23];
				System.arraycopy (bookView.params, 0, optionValues, 0, optionValues.length);
				showMenu (1000);
			} else if (c == cmdIndex) {
				indexList = new List (localize ("INDEX"), List.IMPLICIT);
				indexList.addCommand (cmdBack);
				indexList.addCommand (cmdCancel);
				indexList.addCommand (cmdGoto);
				indexList.addCommand (cmdOpen);
				display.setCurrent (indexList);
				// The list is made current before fillIndex fills it, so an alert raised by
				// fillIndex for an empty level returns to this list.
				fillIndex (-1);
			}
		} else if (d == indexList) {
			// Cancel leaves indexList and indexChapter as they are, so a later Back from the list
			// can still find its level; only Back at the top level drops the list.
			if (c == cmdCancel) {
				display.setCurrent (bookView);
			} else if (c == cmdBack) {
				if (indexChapter == -1) {
					display.setCurrent (bookView);
					indexList = null;
				} else {
					// Query 2 on the current chapter gives the argument for the level above, which
					// is then refilled.
					fillIndex (bookView.indexQuery (2, indexChapter));
				}
			} else {
				if (indexList.size () > 0) {
					// The selected row is turned into an index entry by starting from the entry
					// given by query 1 and applying query 4 once per row, the same walk fillIndex
					// uses to build the rows.
					int s = indexList.getSelectedIndex ();
					int i = bookView.indexQuery (1, indexChapter);
					while (s > 0) {
						i = bookView.indexQuery (4, i);
						s--;
					}
					if (c == cmdGoto) {
						// установить открываемую главу
						int p = bookView.indexQuery (5, i);
						// Query 5 gives the entry's position; a position outside startPos..endPos
						// shows NOCURPOS and then returns to the list.
						if (p >= bookView.startPos && p <= bookView.endPos) {
							bookView.setParam (22, p);
							display.setCurrent (bookView);
							indexList = null;
						} else {
							Alert a = new Alert (localize ("WARNING"));
							a.setTimeout (Alert.FOREVER);
							a.setString (localize ("NOCURPOS"));
							display.setCurrent (a, indexList);
						}
					} else if (c == cmdOpen) {
						// показать главы вложенного уровня для выбранной
						fillIndex (i);
					}
				}
			}
		} else if (d == bookmarkForm) {
			if (c == cmdBack) {
				display.setCurrent (bookmarkList);
				bookmarkForm = null;
			} else {
				// The form's Save, Delete or Goto acts on the row still selected in bookmarkList;
				// Save and Delete rewrite the record, and all three drop bookmarkList so it is
				// reloaded the next time it is opened.
				if (c == cmdSave) {
					int sel = bookmarkList.getSelectedIndex ();
					bookmarkNames [sel] = bookmarkNameField.getString ();
					bookmarkPositions [sel] = bookView.params [22];
					saveBookmarks ();
					display.setCurrent (bookView);
					bookmarkList = null;
				} else {
					if (c == cmdDelete) {
						int sel = bookmarkList.getSelectedIndex ();
						bookmarkNames [sel] = null;
						// A deleted slot is left as null, and saveBookmarks skips null names, so
						// the slot disappears from the record.
						bookmarkPositions [sel] = -1;
						saveBookmarks ();
						display.setCurrent (bookView);
						bookmarkList = null;
					} else {
						if (c == cmdGoto) {
							int sel = bookmarkList.getSelectedIndex ();
							bookView.setParam (22, bookmarkPositions [sel]);
							display.setCurrent (bookView);
							bookmarkList = null;
						}
					}
				}
			}
		} else if (d == bookmarkList) {
			if (c == cmdBack) {
				display.setCurrent (bookView);
				bookmarkList = null;
			} else if (c == cmdSave) {
				bookmarkForm = new Form (localize ("BOOKMARK"));
				// The name field starts with the current position as text, limited to 32
				// characters.
				String pos = Integer.toString (bookView.params [22]);
				bookmarkNameField = new TextField (localize ("BOOKMARKNAME"), pos, 32, TextField.ANY);
				bookmarkForm.append (bookmarkNameField);
				bookmarkForm.append (new StringItem (localize ("POSITION") + ": ", pos));
				bookmarkForm.addCommand (cmdBack);
				bookmarkForm.addCommand (cmdSave);
				bookmarkForm.setCommandListener (this);
				display.setCurrent (bookmarkForm);
			} else {
				// Delete and Goto first show a form for confirmation, with the same command added
				// to it; row 0 (EMPTY) is ignored.
				if (c == cmdDelete || c == cmdGoto) {
					int i = bookmarkList.getSelectedIndex ();
					if (i > 0) {
						bookmarkForm = new Form (localize ("BOOKMARK"));
						bookmarkForm.append (new StringItem (localize ("BOOKMARKNAME") + ": ", bookmarkNames [i]));
						bookmarkForm.append (new StringItem (localize ("POSITION") + ": ", Integer.toString (bookmarkPositions [i])));
						bookmarkForm.addCommand (cmdBack);
						bookmarkForm.addCommand (c);
						bookmarkForm.setCommandListener (this);
						display.setCurrent (bookmarkForm);
					}
				}
			}
		} else if (menus.containsKey (d)) {
			// Done closes the menu on top; findMenu finds its parent before the entry is removed,
			// and a null parent means the top OPTIONS menu closed, so changed values are written
			// into the params, saved, and the view is rebuilt at param 22.
			if (c == cmdDone) {
				List l = findMenu (d);
				menus.remove (d);
				if (l != null) {
					display.setCurrent (l);
				} else {
					boolean changed = false;
					for (int i = 0; i < optionValues.length; i++) {
						if (bookView.params [i] != optionValues [i]) {
							bookView.params [i] = optionValues [i];
							changed = true;
						}
					}
					if (changed) {
						bookView.saveSettings();
						bookView.current_pos = bookView.params [22];
						bookView.rebuild ();
					}
					display.setCurrent (bookView);
					okIcon = null;
					emptyIcon = null;
				}
			} else if (c == cmdChange) {
				// показ опции
				List l = (List)d;
				int [][] menu = (int [][])menus.get (d);
				// докапываемся до пункта в меню
				int o = menu [l.getSelectedIndex ()][1];
				if (o >= 1000) {
					// пункт открывает вложенное меню
					showMenu (o);
				} else {
					// редактируем значение опции
					updateItem (1, l, menu [l.getSelectedIndex ()]);
				}
			}
		} else if (inOptionEdit) {
			// Done comes from the colour component list; it commits the three components into the
			// option selected in the top menu.
			if (c == cmdDone) {
				List l = findMenu (null);
				updateItem (2, l, ((int [][])menus.get (l))[l.getSelectedIndex ()]);
			} else if (c == cmdChange) {
				// Change from the colour list opens a 0..255 slider in steps of 16 for the
				// selected component.
				sliderEditor = new SliderScreen (rgbValues [optionList.getSelectedIndex ()], 0, 255, 16);
				sliderEditor.addCommand (cmdCancel);
				sliderEditor.addCommand (cmdOk);
				sliderEditor.addCommand (cmdCancel);
				sliderEditor.setCommandListener (this);
				display.setCurrent (sliderEditor);
			} else if (rgbValues != null && d == sliderEditor) {
				int s = optionList.getSelectedIndex ();
				if (c == cmdOk) {
					rgbValues [s] = sliderEditor.value;
					updateItem (1000 + s, optionList, null);
				}
				display.setCurrent (optionList);
				sliderEditor = null;
			} else {
				// Generic editor commands: OK commits into the row selected in the top menu, while
				// Cancel returns to that menu and leaves optionValues unchanged.
				List l = findMenu (null);
				if (c == cmdOk) {
					updateItem (2, l, ((int [][])menus.get (l))[l.getSelectedIndex ()]);
				} else if (c == cmdCancel) {
					display.setCurrent (l);
				}
			}
		} 
	}
	/**
	 * A key without a translation comes back wrapped in angle brackets, such as <HELP>, so missing
	 * entries can be seen on screen.
	 */
	public static String localize (String sourceString) {
		String localeString;
		if (strings.get (sourceString) == null) {
			localeString = "<" + sourceString + ">";
		} else {
			localeString = (String)strings.get (sourceString);
		}
		return localeString;
	}
	/**
	 * Query 0 on the requested level tells whether it has entries; a result of 0 shows NOSUBINDEX
	 * and leaves the list and indexChapter as they were.
	 */
	private void fillIndex (int i) {
		if (bookView.indexQuery (0, i) == 0) {
			// показать сообщение об ошибке
			Alert a = new Alert (localize ("WARNING"));
			a.setTimeout (Alert.FOREVER);
			a.setString (localize ("NOSUBINDEX"));
			display.setCurrent (a);
		} else {
			// The listener is detached while the rows are rebuilt and set again once the new level
			// is complete.
			indexList.setCommandListener (null);
			while (indexList.size () > 0) {
				indexList.delete (0);
			}
			indexChapter = i;
			i = bookView.indexQuery (1, indexChapter);
			// Query 1 gives the first entry of the level and query 4 the one after it; a negative
			// result ends the level.
			while (i >= 0) {
				indexList.append (bookView.indexTitles [i], null);
				i = bookView.indexQuery (4, i);
			}
			indexList.setCommandListener (this);
		}
	}
	/**
	 * The record is rewritten with only the slots that have names, so the slot 0 reserved for
	 * EMPTY is written too once a name has been saved there.
	 */
	private static void saveBookmarks () {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			DataOutputStream dos = new DataOutputStream (baos);
			int c = 0;
			for (int i = 0; i < bookmarkNames.length; i++) {
				if (bookmarkNames [i] != null) {
					c++;
				} 
			}
			dos.writeInt (c);
			for (int i = 0; i < bookmarkNames.length; i++) {
				if (bookmarkNames [i] != null) {
					dos.writeInt (bookmarkNames [i].length ());
					for (int j = 0; j < bookmarkNames [i].length (); j++) {
						dos.writeChar (bookmarkNames [i].charAt (j));
					}
					dos.writeInt (bookmarkPositions [i]);
				}
			}
			dos.flush ();
			dos.close ();
			// Both arrays are cleared after writing, so bookmarks are read again from the store
			// the next time the list opens.
			bookmarkNames = null;
			bookmarkPositions = null;
			byte [] b = baos.toByteArray ();
			try {
				RecordStore rs = RecordStore.openRecordStore ("bookmarks", true);
				if (rs.getNumRecords () > 0) {
					rs.setRecord (1, b, 0, b.length);
				} else {
					rs.addRecord (b, 0, b.length);
				}
				rs.closeRecordStore ();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Maps option ids 0 to 19 and menu ids 1000 to 1004 to localization keys; any other id gives
	 * <???> without a lookup.
	 */
	private static String optionTitle (int i) {
		String title = null;
 		switch (i) {
		case 0: // DROW
			title = "DROW";
			break;
		case 1: // WORDWRAP
			title = "WORDWRAP";
			break;
		case 2: // FONT
			title = "FONT";
			break;
		case 3: // ALIGNWIDTH
			title = "ALIGNWIDTH";
			break;
		case 4: // VPROGRESS
			title = "VPROGRESS";
			break;
		case 5: // GPROGRESS
			title = "GPROGRESS";
			break;
		case 6: // ROTATE
			title = "ROTATE";
			break;
		case 7: // FULLSCREEN
			title = "FULLSCREEN";
			break;
		case 8: // AUTOSCROLL
			title = "AUTOSCROLL";
			break;
		case 9: // AUTOSCROLLTIME
			title = "AUTOSCROLLTIME";
			break;
		case 10: // SCROLLTIME
			title = "SCROLLTIME";
			break;
		case 11: // COLORBG
			title = "COLORBG";
			break;
		case 12: // COLORTEXT
			title = "COLORTEXT";
			break;
		case 13: // COLOR
			title = "COLOR";
			break;
		case 14: // LEFT
			title = "LEFT";
			break;
		case 15: // RIGHT
			title = "RIGHT";
			break;
		case 16: // TOP
			title = "TOP";
			break;
		case 17: // BOTTOM
			title = "BOTTOM";
			break;
		case 18: // LIGHT
			title = "LIGHT";
			break;
		case 19: // DELTAHOURS
			title = "DELTAHOURS";
			break;
		// меню
		case 1000: // меню OPTIONS
			title = "OPTIONS";
			break;
		case 1001: // меню PROGRESS
			title = "PROGRESS";
			break;
		case 1002: // меню COLORS
			title = "COLORS";
			break;
		case 1003: // меню OFFSET
			title = "OFFSET";
			break;
		case 1004: // меню SCROLL
			title = "SCROLL";
			break;
		}
		String defTitle = "<???>";
		if (title != null) {
			defTitle = localize (title);
		}
		return defTitle;
	}
	/**
	 * Builds the list for one menu id from menuTable, whose entries come in pairs of menu id and
	 * item id, and puts it on top of the menus stack.
	 */
	private void showMenu (int id) {
		String title = optionTitle (id);
		List list = new List (title, List.IMPLICIT);
		// вот тут мы проверяем, стоит ли давать делать выбор между разными шрифтами
		int [] f = new int [] {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
		Font font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, f [0]);
		boolean showFontOption = false;
		for (int i = 1; i < f.length && !showFontOption; i++) {
			Font ff = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, f [i]);
			if (font.getHeight () != ff.getHeight ()) {
				showFontOption = true;
			}
			font = ff;
		}
		// узнаём, сколько записей в меню
		int nCount = 0;
		// The first pass counts rows so that the rows array can be sized; the second pass fills it
		// in the same order.
		for (int i = 0; i < menuTable.length; i += 2) {
			if (menuTable [i] == id) {
				if (menuTable [i + 1] != 2 || showFontOption) {
					nCount++;
				}
			}
		}
		int [][] menu = new int [nCount][4]; // menu id / item id / list item num / menu index
		// заполняем менюшку
		nCount = 0;
		for (int i = 0; i < menuTable.length; i += 2) {
			if (menuTable [i] == id) {
				if (menuTable [i + 1] != 2 || showFontOption) {
					System.arraycopy (menuTable, i, menu [nCount], 0, 2);
					menu [nCount][2] = nCount; // номер в списке
					// The depth recorded is the number of menus already open, so the top menu gets
					// 0, a submenu opened from it gets 1, and so on.
					menu [nCount][3] = menus.size (); // номер меню
					list.append ("", null);
					// Mode 3 fills the row's label with the current value without showing an
					// editor.
					updateItem (3, list, menu [nCount]);
					nCount++;
				}
			}
		}
		menus.put (list, menu);
		list.addCommand (cmdDone);
		list.addCommand (cmdChange);
		list.setCommandListener (this);
		display.setCurrent (list);
	}
	/**
	 * The what argument gives the mode: 1 opens an editor for the row, 2 commits the editor into
	 * optionValues and the row label, 3 does both at once to fill the initial label, and 1000 plus
	 * n redraws component n of a colour list.
	 */
	private void updateItem (int what, List list, int [] item) {
		if (rgbValues != null && what >= 1000) {
			// редактируем RGB-значение
			int num = what - 1000;
			String [] n = {"RED", "GREEN", "BLUE"};
			Image img = Image.createImage (12, 12);
			Graphics gr = img.getGraphics ();
			// The component is shifted into its own byte, so the swatch shows that channel alone;
			// for example, a red value of 51 at n = 0 becomes 51 << 16, which is 0x330000.
			gr.setColor (rgbValues [num] << (16 - (num << 3)));
			gr.fillRect (0, 0, img.getWidth (), img.getHeight ());
			list.set (num, localize (n [num]) + ": " + Integer.toString (rgbValues [num]), Image.createImage (img));
		} else {
			int ofs = item [2];
			// здесь делаем то, что можно делать для каждой опции
			int id = item [1];
			String title = optionTitle (id);
			if (id >= 1000) {
				list.set (ofs, title, null);
			} else {
				// optionTable holds five ints for each option id: type (0 is a choice list, 1 a
				// numeric slider, 2 an RGB colour), edit mode, minimum, maximum and step; for
				// example, id 14 reads 0, 1, 0, 8, 1, which gives a list from 0 to 8.
				int type = optionTable [id * 5];
				int editmode = optionTable [id * 5 + 1];
				int vmin = optionTable [id * 5 + 2];
				int vmax = optionTable [id * 5 + 3];
				int vstep = optionTable [id * 5 + 4];
				// по нажатию Select
				if (what == 1 || what == 3) {
					switch (type) {
					case 0:
						// строим список доступных значений
						optionList = new List (title, Choice.IMPLICIT);
						int index = -1;
						// For choice lists, edit mode 0 offers NO and YES, mode 1 offers numbers
						// from vmin to vmax in steps of vstep, and mode 2 offers a fixed set of
						// labels chosen by option id.
						switch (editmode) {
						case 0:
							optionList.append (localize ("NO"), emptyIcon);
							optionList.append (localize ("YES"), emptyIcon);
							index = optionValues [id];
							break;
						case 1:
							for (int i = vmin; i <= vmax; i += vstep) {
								optionList.append (Integer.toString (i), emptyIcon);
							}
							index = optionValues [id] + vmin;
							break;
						case 2:
							switch (id) {
							case 2:
								optionList.append (localize ("SMALL"), emptyIcon);
								optionList.append (localize ("MEDIUM"), emptyIcon);
								optionList.append (localize ("LARGE"), emptyIcon);
								break;
							case 6:
								optionList.append (localize ("0GR"), emptyIcon);
								optionList.append (localize ("90GR"), emptyIcon);
								optionList.append (localize ("180GR"), emptyIcon);
								optionList.append (localize ("270GR"), emptyIcon);
								break;
							case 8:
								optionList.append (localize ("AUTONO"), emptyIcon);
								optionList.append (localize ("AUTOROW"), emptyIcon);
								optionList.append (localize ("AUTOPAGE"), emptyIcon);
								optionList.append (localize ("AUTOPIXEL"), emptyIcon);
								break;
							case 18:
								optionList.append (localize ("YES"), emptyIcon);
								optionList.append (localize ("NO"), emptyIcon);
								optionList.append (localize ("DEFAULT"), emptyIcon);
								break;
							}
							index = optionValues [id];
							break;
						}
						// The current value is marked with okIcon and selected, which the commit
						// step later reads back through getSelectedIndex.
						optionList.set (index, optionList.getString (index), okIcon);
						optionList.setSelectedIndex (index, true);
						if (what == 1) {
							optionList.addCommand (cmdCancel);
							optionList.addCommand (cmdOk);
							optionList.setCommandListener (this);
							display.setCurrent (optionList);
						}
						break;
					case 1:
						// задаём значение
						sliderEditor = new SliderScreen (optionValues [id], vmin, vmax, vstep);
						if (what == 1) {
							sliderEditor.addCommand (cmdCancel);
							sliderEditor.addCommand (cmdOk);
							sliderEditor.setCommandListener (this);
							display.setCurrent (sliderEditor);
						}
						break;
					case 2:
						// определяем RGB компоненты
						rgbValues = new int [3];
						optionList = new List (title, Choice.IMPLICIT);
						int rgb =  optionValues [id];
						// The colour is split from the high byte down, so red, green and blue fill
						// indexes 0, 1 and 2; for example, 0x336699 gives 51, 102 and 153.
						for (int i = 16; i >= 0; i -= 8) {
							rgbValues [optionList.size ()] = (rgb >> i) & 0xFF;
							optionList.append ("", null);
							updateItem (1000 + optionList.size () - 1, optionList, null);
						}
						if (what == 1) {
							optionList.addCommand (cmdDone);
							optionList.addCommand (cmdChange);
							optionList.setCommandListener (this);
							display.setCurrent (optionList);
						}
						break;
					}
					// The editor flag is raised even in mode 3, where the exit step that follows
					// at once lowers it again.
					inOptionEdit = true;
				}
				// при выходе
				if (what == 2 || what == 3) {
					switch (type) {
					case 0:
						int i = optionList.getSelectedIndex ();
						list.set (ofs, title + ": " + optionList.getString (i), null);
						switch (editmode) {
						case 0:
						case 2:
							optionValues [id] = optionList.getSelectedIndex ();
							break;
						case 1:
							optionValues [id] = optionList.getSelectedIndex () - vmin;
							break;
						}
						optionList = null;
						break;
					case 1:
						list.set (ofs, title + ": " + Integer.toString (sliderEditor.value), null);
						optionValues [id] = sliderEditor.value;
						sliderEditor = null;
						break;
					case 2:
						// The components are packed back into 0xRRGGBB, and the row shows a swatch
						// of the result instead of text.
						optionValues [id] = (rgbValues [2] | (rgbValues [1] << 8) | (rgbValues [0] << 16));
						rgbValues = null;
						optionList = null;
						Image img = Image.createImage (12, 12);
						Graphics gr = img.getGraphics ();
						gr.setColor (optionValues [id]);
						gr.fillRect (0, 0, img.getWidth (), img.getHeight ());
						list.set (ofs, title, Image.createImage (img));
						break;
					}
					inOptionEdit = false;
					// Returns to the menu on top of the stack; during mode 3 inside showMenu, the
					// new list is not yet in menus, and showMenu makes it current itself
					// afterwards.
					display.setCurrent (findMenu (null));
				}
			}
		}
	}
	/**
	 * With a list, finds the list opened one level lower than that list, or null if no such list
	 * is open; with null, finds the list whose depth equals the number of open menus minus one,
	 * which is the menu on top.
	 */
	private List findMenu (Object o) {
		// ищем меню, из которого был открыт optionList / slider
		List result = null;
		if (o != null) {
			// ставим ранее открывшееся меню
			int [][] menu = (int [][])menus.get (o);
			// Every row of a menu carries the same depth, so row 0 is enough; for example, a
			// submenu at depth 1 leads to the list recorded at depth 0, and the top menu at depth
			// 0 looks for -1 and returns null.
			int menuId = menu [0][3];
			if (menuId >= 0) {
				menuId--;
				Enumeration e = menus.keys ();
				while (e.hasMoreElements () && result == null) {
					result = (List)e.nextElement ();
					menu = (int [][])menus.get (result);
					if (menu [0][3] != menuId) {
						result = null;
					}
				}
			}
		} else {
			// ставим последнее открытое
			Enumeration e = menus.keys ();
			while (e.hasMoreElements () && result == null) {
				result = (List)e.nextElement ();
				int [][] menu = (int [][])menus.get (result);
				if (menus.size () - 1 != menu [0][3]) {
					result = null;
				}
			}
		}
		return result;
	}
}
