/*
 * Holds the game's shared static state: locale texts, images, option bits, menu tables and the
 * current level. Menus go from openMenu to updateMenu, which fills menuItems lazily, then to
 * drawMenu, and menuSelect or menuBack pass an entry's action to menuAction. loadLevel fills grid,
 * the map arrays, units, triggers and links. updateGame then applies one queued trigger, counts
 * gates down and, while autoPlay is on, moves units every STEP_TICKS calls until none is moving,
 * then fills textMenu with the result. drawGame keeps the tiles in backBuffer until a camera move
 * or a flip clears bufferValid.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCore {
	static GameMIDlet midlet;
	static GameCanvas canvas;
	/**
	 * Set by the Progress constructor; runTask clears it and starts progressBar on a new thread.
	 */
	static boolean taskPending = false;
	// -20 = no key waiting
	static int pendingKey = -20;

	/**
	 * Maps an Integer id to a string and is refilled by setLocale; getText returns "" for ids it
	 * lacks.
	 */
	static Hashtable texts = new Hashtable();
	/**
	 * Maps a resource path to its Image; a name whose load failed has no entry, and drawFrame
	 * draws nothing for it.
	 */
	static Hashtable images = new Hashtable();
	static final String[] commonResources = { "/actors.png" };
	static final String[] levelResources = { "/tiles.png" };
	/**
	 * Only slot 703, the side margin, is set here.
	 */
	static int[] layoutValues;

	// per menu: 4 shorts an entry; entry 0 is {title, OK action, back action, parent menu}, the
	// others {text, action, kind, parameter}, kind 102 a selectable item and 100 a text line
	static short[][] menuData;
	/**
	 * Holds (frame, direction) pairs per orientation; getFrame reads the even slots and step reads
	 * the odd ones.
	 */
	static short[][] frameSets;
	static int levelCount;
	/**
	 * Holds the display strings of the current menu: element i is entry i+1, because entry 0 is
	 * the header. Emptying it makes updateMenu rebuild it.
	 */
	static Vector menuItems;
	static int currentMenu = -1;
	/**
	 * Index of the highlighted entry, with the header counted as 0; it is -1 when the menu has no
	 * entry of kind 102.
	 */
	static int menuSelection = -1;
	static int menuOkAction = -1;
	static int menuBackAction = -1;
	static boolean menuVisible = false;
	static boolean redrawAll = false;
	// a bit set: bit 0 sound on, bit 2 diagonal cursor
	static int options = 0;
	static Player music;

	/**
	 * Indexed [column][row], like every map array; a Cell has state only when it holds a device.
	 */
	static Cell[][] grid;
	/**
	 * Tile frame in /tiles.png: 1 on track and exit cells, 0 elsewhere. mapOverlays holds a second
	 * tile frame or -1.
	 */
	static byte[][] mapLayers;
	static byte[][] mapOverlays;
	// bit 1 track, bit 2 exit
	static byte[][] mapFlags;
	/**
	 * Each element is a one-element array holding a unit; only [i][0] is read.
	 */
	static Actor[][] units;
	/**
	 * drawGame draws these in array order, devices and units alike.
	 */
	static Actor[] actors;
	// per trigger: col, row, mode (0 the player, 1 a unit entering), target col, target row
	static byte[][] triggers;
	// per link: col1, row1, col2, row2
	static byte[][] triggerLinks;
	/**
	 * Trigger rows waiting to run; updateGame takes one per call, from the front.
	 */
	static Vector pendingEvents;
	/**
	 * True while pendingEvents still holds rows after updateGame.
	 */
	static boolean gameBusy = false;
	static boolean autoPlay = false;
	/**
	 * Four one-slot counters: [0] units saved, [1] units lost, [2] levels done, [3] steps. step
	 * and updateGame raise them, and menuAction case 2 zeroes all four.
	 */
	static int[][] playerStats;
	static int cursorCol = 0;
	static int cursorRow = 0;
	static int unitIndex = 0;
	static int viewX = 0;
	static int viewY = 0;
	static Image backBuffer;
	static Graphics backGraphics;
	/**
	 * Cleared whenever the view moves or a device flips; drawGame then redraws the tile layer into
	 * backBuffer.
	 */
	static boolean bufferValid = false;
	static int tick = 0;
	/**
	 * Shared result of getTrigger; each call overwrites its slot, so read it before calling again.
	 */
	static final byte[] foundTrigger = new byte[1];
	static final int TILE_W = 24;
	static final int TILE_H = 12;
	static final int ACTOR_W = 12;
	static final int ACTOR_H = 12;
	// units step every STEP_TICKS ticks; an open gate closes GATE_TICKS ticks after a unit entered
	static final int STEP_TICKS = 2;
	static final int GATE_TICKS = 6;
	// the cell steps of directions 0 to 3
	static final int[] DIR_COL = { 1, 0, -1, 0 };
	static final int[] DIR_ROW = { 0, 1, 0, -1 };

	boolean diagonalToggle = false;

	/**
	 * Sets the palette and fonts that the drawing code here uses. colors[1] is the menu
	 * background, [2] the selection bar, [4] the game background, [5] the cursor and autoplay
	 * label, [6] the text panel. fonts[0] is small plain, [1] bold medium for titles, [2] medium
	 * for items.
	 */
	static void init() {
		GameCanvas.colors = new int[] { 0xffffff, 0x203040, 0x4060a0, 0x000000, 0x304030, 0xffff00, 0x202020, 0, 0, 0xffffff, 0, 0xffffff, 0x000040, 0, 0, 0xffffff, 0x000000, 0, 0, 0x000000,
				0xffffff, 0x000000, 0xc0c0c0, 0x000000, 0xffffff };
		GameCanvas.fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM) };
	}

	/**
	 * Decodes the resource as UTF-8 one char at a time. It returns null when the resource is
	 * missing or reading throws, and setLocale falls back on that null.
	 */
	static String readText(final String name) {
		final InputStream in = GameCore.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		final StringBuffer sb = new StringBuffer();
		try {
			final Reader reader = new InputStreamReader(in, "UTF-8");
			int c;
			while ((c = reader.read()) != -1) {
				sb.append((char) c);
			}
			reader.close();
		} catch (final Exception ex) {
			return null;
		}
		return sb.toString();
	}

	// the non-empty lines of a text, without line ends
	static Vector lines(final String text) {
		// A text without a trailing newline still yields its last line, because the loop also runs
		// when start equals the length. Only one '\r' before each '\n' is dropped, and blank or
		// space-only lines vanish: "a\r\n\n b" gives "a" and " b". text must not be null.
		final Vector v = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			final String line = text.substring(start, end);
			if (line.trim().length() > 0) {
				v.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
			}
			start = end + 1;
		}
		return v;
	}

	/**
	 * Uses the first two letters as given, so "en_US" tries "/text_en.txt", and only a missing
	 * file loads "/text_EN.txt". Each line is split at its first '=', so the text itself may
	 * contain '='. The part before it must parse as an int, or parseInt throws.
	 */
	static void setLocale(final String locale) {
		String text = null;
		if (locale != null && locale.length() >= 2) {
			text = readText("/text_" + locale.substring(0, 2) + ".txt");
		}
		if (text == null) {
			text = readText("/text_EN.txt");
		}
		texts.clear();
		final Vector v = lines(text);
		for (int i = 0; i < v.size(); ++i) {
			final String line = (String) v.elementAt(i);
			final int eq = line.indexOf('=');
			texts.put(new Integer(Integer.parseInt(line.substring(0, eq))), line.substring(eq + 1));
		}
	}

	static String getText(final int id) {
		final String text = (String) texts.get(new Integer(id));
		return text == null ? "" : text;
	}

	/**
	 * Sets five boxes: 0 is the title line at an eighth of the height, 1 one item line that
	 * drawMenu moves row by row, 2 the body below the title, 3 a small label at the bottom left,
	 * and 4 a full-height panel. For a width of 240 the margin is 20, and boxes 0, 1, 2 and 4 are
	 * 200 wide.
	 */
	static void initScreen() {
		final int w = GameCanvas.screenWidth;
		final int h = GameCanvas.screenHeight;
		final Font[] fonts = GameCanvas.fonts;
		layoutValues = new int[704];
		// side margin of the menu and text panels
		layoutValues[703] = w / 12;
		final int m = layoutValues[703];
		final int titleY = h / 8;
		GameCanvas.setBoxRect(0, m, titleY, w - 2 * m, fonts[1].getHeight(), 4);
		GameCanvas.setBoxRect(1, m, 0, w - 2 * m, fonts[2].getHeight(), 4);
		GameCanvas.setBoxRect(2, m, titleY + fonts[1].getHeight() * 3 / 2, w - 2 * m, h - titleY - 2 * fonts[1].getHeight(), 0);
		GameCanvas.setBoxRect(3, 2, h - fonts[0].getHeight() - 2, w / 3, fonts[0].getHeight(), 0x10 | 1);
		GameCanvas.setBoxRect(4, m, 0, w - 2 * m, h, 4);
	}

	/**
	 * Each row follows menuData's layout. In menu 0, entry (2, 2, 102, 0) starts level 0, (3, 1,
	 * 102, 2) opens menu 2, (4, 3, 102, 0) toggles option 0 and shows text 4 or 5, and (8, 5, 102,
	 * 0) runs action 5. Menus 14, 15 and 19 hold only text lines, so they open with no selection.
	 */
	static void initData() {
		menuData = new short[20][];
		menuData[0] = new short[] { 1, -1, -1, -1, 2, 2, 102, 0, 3, 1, 102, 2, 4, 3, 102, 0, 6, 3, 102, 2, 8, 5, 102, 0 };
		menuData[1] = new short[] { 9, -1, -1, -1, 10, 6, 102, 1, 11, 6, 102, 0 };
		menuData[2] = new short[] { 3, -1, -1, 0, 12, 0, 100, 0, 40, 2, 102, 0, 41, 2, 102, 1 };
		menuData[13] = new short[] { 13, -1, 0, -1, 14, 0, 102, 0, 15, 1, 102, 14, 16, 4, 102, 0 };
		menuData[14] = new short[] { 15, -1, -1, 13, 40, 0, 100, 0 };
		menuData[15] = new short[] { 17, 0, 0, -1, 18, 0, 100, 0, 19, 0, 100, 0 };
		menuData[19] = new short[] { 22, -1, 0, -1, 23, 0, 100, 0, 24, 0, 100, 0, 25, 0, 100, 0, 26, 0, 100, 0, 28, 0, 100, 0, 27, 0, 100, 0 };
		// pairs (frame, direction) per orientation of a type-0 device
		frameSets = new short[][] { { 0, 0, 1, 1 } };
		// Menu 2 has a header, one text line and one entry per level, so 16 / 4 - 2 = 2.
		levelCount = menuData[2].length / 4 - 2;
	}

	/**
	 * Must run before openMenu, updateMenu or fireTrigger, which use these objects without checks.
	 */
	static void initObjects() {
		menuItems = new Vector();
		pendingEvents = new Vector();
		playerStats = new int[4][1];
	}

	/**
	 * Skips names already present. A failed createImage is swallowed and leaves the name absent,
	 * so a later call tries it again.
	 */
	static void loadResources(final String[] names) {
		for (int i = 0; i < names.length; ++i) {
			if (images.get(names[i]) == null) {
				try {
					images.put(names[i], Image.createImage(names[i]));
				} catch (final Exception ex) {}
			}
		}
	}

	/**
	 * Needs GameCanvas.progressBar to be set, as menuAction case 2 does right after the Progress
	 * constructor raised taskPending.
	 */
	static void runTask() {
		taskPending = false;
		new Thread(GameCanvas.progressBar).start();
	}

	/**
	 * Tests bit n of options: with options 5, hasOption(0) and hasOption(2) are true and
	 * hasOption(1) is false.
	 */
	static boolean hasOption(final int n) {
		return (options & (1 << n)) != 0;
	}

	/**
	 * Starts on the first entry of kind 102, or -1 when there is none. Clearing menuItems makes
	 * the next updateMenu build the new texts.
	 */
	static void openMenu(final int id) {
		currentMenu = id;
		menuSelection = -1;
		final short[] m = menuData[id];
		for (int i = 1; i < m.length / 4; ++i) {
			if (m[i * 4 + 2] == 102) {
				menuSelection = i;
				break;
			}
		}
		menuOkAction = m[1];
		menuBackAction = m[2];
		menuItems.removeAllElements();
		redrawAll = true;
	}

	/**
	 * Rebuilds only when menuItems is empty, so changing a text needs removeAllElements first. An
	 * option entry (action 3) shows the text after its own while its option bit is set: entry (4,
	 * 3, 102, 0) reads text 5 with sound on.
	 */
	static void updateMenu() {
		if (menuItems.isEmpty() && currentMenu >= 0) {
			final short[] m = menuData[currentMenu];
			for (int i = 1; i < m.length / 4; ++i) {
				int text = m[i * 4];
				if (m[i * 4 + 1] == 3 && hasOption(m[i * 4 + 3])) {
					++text;
				}
				menuItems.addElement(getText(text));
			}
		}
	}

	/**
	 * Below screen 9 the whole screen is cleared; from screen 9 on, only a panel around the items
	 * is. Items sit one lineHeight apart from box[21], in a column that starts at box[20] and is
	 * box[22] wide. Selection s is highlighted on row s - 1, because entry 0 is the header.
	 */
	static void drawMenu(final Graphics g) {
		final Font[] fonts = GameCanvas.fonts;
		final short[] box = GameCanvas.boxData;
		final int lineHeight = fonts[2].getHeight();
		g.setColor(GameCanvas.colors[1]);
		if (GameCanvas.screen < 9) {
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		} else {
			g.fillRect(box[20] - 4, box[1] - 4, box[22] + 8, box[21] - box[1] + menuItems.size() * lineHeight + 8);
		}
		if (menuSelection > 0) {
			g.setColor(GameCanvas.colors[2]);
			g.fillRect(box[20], box[21] + (menuSelection - 1) * lineHeight, box[22], lineHeight);
		}
		GameCanvas.drawText(getText(menuData[currentMenu][0]), 0, fonts[1], g);
		g.setFont(fonts[2]);
		for (int i = 0; i < menuItems.size(); ++i) {
			final String text = (String) menuItems.elementAt(i);
			final int y = box[21] + i * lineHeight;
			// The selected row is drawn through box 1, moved onto this row.
			if (i + 1 == menuSelection) {
				GameCanvas.setBoxRect(1, box[20], y, box[22], lineHeight, 4);
				GameCanvas.drawText(text, 1, fonts[2], g);
			} else {
				// centred; a line wider than the box starts at its left edge
				GameCanvas.drawLabel(text, box[20] + Math.max(0, box[22] - fonts[2].stringWidth(text)) / 2, y, 2, g);
			}
		}
	}

	// moves the selection to the next selectable entry in direction step, wrapping
	static void moveSelection(final int step) {
		// Adding count before the modulo keeps a step of -1 from going negative. In menu 0 (count
		// 5), a step of -1 from entry 1 gives (1 - 1 - 1 + 5) % 5 + 1 = 5, and a step of 1 from
		// entry 5 gives 1. The loop ends because the starting entry is itself of kind 102.
		if (menuSelection < 0) {
			return;
		}
		final short[] m = menuData[currentMenu];
		final int count = m.length / 4 - 1;
		int i = menuSelection;
		do {
			i = (i - 1 + step + count) % count + 1;
		} while (m[i * 4 + 2] != 102);
		menuSelection = i;
	}

	static void menuNext() {
		moveSelection(1);
	}

	static void menuPrevious() {
		moveSelection(-1);
	}

	/**
	 * Does nothing in a menu with no selectable entry.
	 */
	static void menuSelect() {
		if (menuSelection >= 0) {
			menuAction(menuData[currentMenu][menuSelection * 4 + 1]);
		}
	}

	/**
	 * Field 3 of the header is the parent; -1 leaves the menu open.
	 */
	static void menuBack() {
		final short parent = menuData[currentMenu][3];
		if (parent >= 0) {
			openMenu(parent);
		}
	}

	/**
	 * p is the parameter of the highlighted entry, or -1 without one. Action 0 closes the menu and
	 * restarts music 2 when it was menu 13. Action 1 opens menu p. Action 2 zeroes the four
	 * counters and loads level p through a Progress that shows screen 9. Action 3 flips option bit
	 * p and clears menuItems so its label changes. Actions 4 and 5 switch to screens 8 and 7.
	 * Action 6 sets the sound bit from menu 1 and opens menu 0. Other values do nothing.
	 */
	static void menuAction(final int action) {
		final int p = menuSelection >= 0 ? menuData[currentMenu][menuSelection * 4 + 3] : -1;
		switch (action) {
			case 0:
				menuItems.removeAllElements();
				menuVisible = false;
				redrawAll = true;
				if (currentMenu == 13) {
					stopSound();
					playSound(2);
				}
				break;
			case 1:
				openMenu(p);
				break;
			case 2:
				GameCanvas.currentLevel = p;
				for (int i = 0; i < 4; ++i) {
					playerStats[i][0] = 0;
				}
				menuAction(0);
				GameCanvas.progressBar = new Progress(canvas, 2, 9);
				break;
			case 3:
				options ^= 1 << p;
				menuItems.removeAllElements();
				// Only option 0 drives music; because the bit is flipped first, hasOption already
				// reports the new state.
				if (p == 0) {
					if (hasOption(0)) {
						playSound(1);
					} else {
						stopSound();
					}
				}
				break;
			case 4:
				canvas.setScreen(8);
				break;
			case 5:
				canvas.setScreen(7);
				break;
			case 6:
				options = p == 1 ? options | 1 : options & ~1;
				playSound(1);
				openMenu(0);
				break;
		}
	}

	/**
	 * Plays nothing without option 0. Ids 1 and 2 loop forever and are kept in music, so
	 * stopSound, pauseSound and resumeSound reach them; other ids play once and are not tracked. A
	 * music player that is already running is not closed here, and menuAction case 0 calls
	 * stopSound before starting track 2.
	 */
	static void playSound(final int id) {
		if (!hasOption(0)) {
			return;
		}
		try {
			final Player p = Manager.createPlayer(GameCore.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
			if (id == 1 || id == 2) {
				p.setLoopCount(-1);
				music = p;
			}
			p.start();
		} catch (final Exception ex) {
			// a host without audio plays nothing
		}
	}

	/**
	 * Closes the player and forgets it, so resumeSound does nothing until playSound stores a new
	 * one; pauseSound keeps the player.
	 */
	static void stopSound() {
		try {
			if (music != null) {
				music.close();
			}
		} catch (final Exception ex) {}
		music = null;
	}

	static void pauseSound() {
		try {
			if (music != null) {
				music.stop();
			}
		} catch (final Exception ex) {}
	}

	static void resumeSound() {
		try {
			if (music != null) {
				music.start();
			}
		} catch (final Exception ex) {}
	}

	static void handleKey(final int key) {
		// 0 resumes through GameCanvas's own pause action; resuming here too would pause again
		if (GameCanvas.paused && key != Canvas.KEY_NUM0) {
			GameCanvas.resumeGame();
		}
	}

	/**
	 * Returns the frame of orientation i in frame set set: frameSets[0] gives 0 for orientation 0
	 * and 1 for orientation 1.
	 */
	static int getFrame(final int set, final int i) {
		return frameSets[set][2 * i];
	}

	// the numbers of a level line, from index from on
	static int[] numbers(final String line, final int from) {
		// Runs of spaces are skipped, and from 1 skips the kind letter, so "U 0 0 1" gives {0, 0,
		// 1}. A non-numeric word makes parseInt throw.
		final Vector v = new Vector();
		int i = from;
		while (i < line.length()) {
			int end = line.indexOf(' ', i);
			if (end < 0) {
				end = line.length();
			}
			if (end > i) {
				v.addElement(line.substring(i, end));
			}
			i = end + 1;
		}
		final int[] n = new int[v.size()];
		for (int k = 0; k < n.length; ++k) {
			n[k] = Integer.parseInt((String) v.elementAt(k));
		}
		return n;
	}

	/**
	 * The file starts with "cols rows", then one map line per row, where '#' is track and 'E' a
	 * track exit. Object lines follow, read from their second character: D col row type frameSet
	 * frame dirOff dirOn; U col row direction; T col row mode targetCol targetRow; L col1 row1
	 * col2 row2. Lines with other letters are parsed and dropped. Devices and units are also added
	 * to actors in file order. At least one U line is needed, since the cursor starts on
	 * units[0][0].
	 */
	static void loadLevel(final Vector actors, final int n) {
		final Vector v = lines(readText("/level" + n + ".txt"));
		final int[] size = numbers((String) v.elementAt(0), 0);
		final int cols = size[0];
		final int rows = size[1];
		grid = new Cell[cols][rows];
		mapLayers = new byte[cols][rows];
		mapOverlays = new byte[cols][rows];
		mapFlags = new byte[cols][rows];
		for (int r = 0; r < rows; ++r) {
			final String line = (String) v.elementAt(1 + r);
			for (int c = 0; c < cols; ++c) {
				// Each map line needs at least cols characters; any character other than '#' and
				// 'E' is off-track ground.
				final char ch = line.charAt(c);
				grid[c][r] = new Cell();
				mapOverlays[c][r] = -1;
				if (ch == '#' || ch == 'E') {
					mapLayers[c][r] = 1;
					mapFlags[c][r] = 1;
				}
				if (ch == 'E') {
					mapOverlays[c][r] = 2;
					mapFlags[c][r] |= 2;
				}
			}
		}
		final Vector unitList = new Vector();
		final Vector triggerList = new Vector();
		final Vector linkList = new Vector();
		for (int i = 1 + rows; i < v.size(); ++i) {
			final String line = (String) v.elementAt(i);
			final int[] f = numbers(line, 1);
			final Actor a = new Actor();
			a.col = f[0];
			a.row = f[1];
			switch (line.charAt(0)) {
				case 'D': {
					final Cell cell = grid[f[0]][f[1]];
					final short[] state = new short[6];
					state[0] = (short) f[2];
					if (f[2] == 0) {
						// the frame field of a type-0 device is its orientation
						state[1] = (short) f[4];
						// For frame set 0, orientation 1 gives frame 1 and, in step, direction 1.
						state[2] = (short) getFrame(f[3], f[4]);
					} else {
						// Frames 1 and 2 are the on halves of the 0/1 and 3/2 pairs that flip
						// swaps, so a device loaded at frame 3 starts off (10).
						state[1] = (short) (f[4] == 1 || f[4] == 2 ? 11 : 10);
						state[2] = (short) f[4];
					}
					state[3] = (short) f[5];
					state[4] = (short) f[6];
					// -1 means no gate countdown is running.
					state[5] = -1;
					cell.state = state;
					cell.data = new short[12];
					cell.data[11] = (short) f[3];
					// Each type owns four frames in /actors.png, starting at 4 for type 0;
					// drawGame adds the shown frame to this base.
					a.base = 4 + 4 * f[2];
					a.frame = state[2];
					cell.actor = a;
					actors.addElement(a);
					break;
				}
				case 'U':
					a.frame = f[2];
					unitList.addElement(new Actor[] { a });
					actors.addElement(a);
					break;
				case 'T':
					triggerList.addElement(new byte[] { (byte) f[0], (byte) f[1], (byte) f[2], (byte) f[3], (byte) f[4] });
					break;
				case 'L':
					linkList.addElement(new byte[] { (byte) f[0], (byte) f[1], (byte) f[2], (byte) f[3] });
					break;
			}
		}
		units = new Actor[unitList.size()][];
		unitList.copyInto(units);
		triggers = new byte[triggerList.size()][];
		triggerList.copyInto(triggers);
		triggerLinks = new byte[linkList.size()][];
		linkList.copyInto(triggerLinks);
		autoPlay = false;
		tick = 0;
		// The cursor starts on the first unit, and updateCamera then centres the view on it.
		cursorCol = units[0][0].col;
		cursorRow = units[0][0].row;
		GameCanvas.game.updateCamera();
	}

	// the isometric projection of cell (c, r), before the view is taken off
	static int cellX(final int c, final int r) {
		// A column step moves left and down on screen and a row step right and down: cell (2, 1)
		// projects to x = (1 - 2) * 12 = -12, y = 3 * 6 = 18.
		return (r - c) * TILE_W / 2;
	}

	static int cellY(final int c, final int r) {
		return (r + c) * TILE_H / 2;
	}

	/**
	 * Leaves bufferValid alone when the cursor's projection is unchanged, so the tile layer is not
	 * redrawn.
	 */
	void updateCamera() {
		final int x = cellX(cursorCol, cursorRow) - GameCanvas.screenWidth / 2;
		final int y = cellY(cursorCol, cursorRow) - GameCanvas.screenHeight / 2;
		if (x != viewX || y != viewY) {
			viewX = x;
			viewY = y;
			bufferValid = false;
		}
	}

	// frame of an image strip, centred on cell (c, r) of a view at viewX, viewY
	static void drawFrame(final Graphics g, final String image, final int frame, final int w, final int h, final int c, final int r, final int viewX, final int viewY) {
		// Frames lie side by side, with frame i at x = i * w; an image missing from images draws
		// nothing.
		final Image img = (Image) images.get(image);
		if (img != null) {
			g.drawRegion(img, frame * w, 0, w, h, 0, cellX(c, r) - viewX, cellY(c, r) - viewY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * The tile layer and the autoplay label go into backBuffer only while bufferValid is false, so
	 * a change of autoPlay shows only after something clears bufferValid. Every call then draws
	 * the actors, except lost units, and a one-tile diamond cursor over it. The bottom-left label
	 * is the first text of menu 14.
	 */
	void drawGame(final Graphics g, final int viewX, final int viewY) {
		final int[] colors = GameCanvas.colors;
		if (!bufferValid) {
			final Graphics b = backGraphics;
			b.setColor(colors[4]);
			b.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int c = 0; c < grid.length; ++c) {
				for (int r = 0; r < grid[0].length; ++r) {
					drawFrame(b, "/tiles.png", mapLayers[c][r], TILE_W, TILE_H, c, r, viewX, viewY);
					if (mapOverlays[c][r] >= 0) {
						drawFrame(b, "/tiles.png", mapOverlays[c][r], TILE_W, TILE_H, c, r, viewX, viewY);
					}
				}
			}
			b.setFont(GameCanvas.fonts[0]);
			b.setColor(colors[5]);
			b.drawString(getText(autoPlay ? 20 : 21), GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			bufferValid = true;
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i].status != 2) {
				drawFrame(g, "/actors.png", actors[i].base + actors[i].frame, ACTOR_W, ACTOR_H, actors[i].col, actors[i].row, viewX, viewY);
			}
		}
		final int x = cellX(cursorCol, cursorRow) - viewX;
		final int y = cellY(cursorCol, cursorRow) - viewY;
		g.setColor(colors[5]);
		g.drawLine(x - TILE_W / 2, y, x, y - TILE_H / 2);
		g.drawLine(x, y - TILE_H / 2, x + TILE_W / 2, y);
		g.drawLine(x + TILE_W / 2, y, x, y + TILE_H / 2);
		g.drawLine(x, y + TILE_H / 2, x - TILE_W / 2, y);
		GameCanvas.drawText(getText(menuData[14][4]), 3, GameCanvas.fonts[0], g);
	}

	/**
	 * Only units that are still moving block a cell; arrived or lost units do not.
	 */
	static boolean canUse(final int c, final int r) {
		for (int i = 0; i < units.length; ++i) {
			final Actor u = units[i][0];
			if (u.status == 0 && u.col == c && u.row == r) {
				return false;
			}
		}
		return true;
	}

	/**
	 * False when (c, r) is one end of a link whose other end holds a moving unit; both ends of
	 * each link are checked.
	 */
	static boolean canToggle(final int c, final int r) {
		for (int i = 0; i < triggerLinks.length; ++i) {
			final byte[] l = triggerLinks[i];
			if ((l[0] == c && l[1] == r && !canUse(l[2], l[3])) || (l[2] == c && l[3] == r && !canUse(l[0], l[1]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Flips the far end of every link touching (c, r), but not the cell itself; a cell in several
	 * links flips each partner.
	 */
	static void toggleLinked(final int c, final int r) {
		for (int i = 0; i < triggerLinks.length; ++i) {
			final byte[] l = triggerLinks[i];
			if (l[0] == c && l[1] == r) {
				flip(l[2], l[3]);
			} else if (l[2] == c && l[3] == r) {
				flip(l[0], l[1]);
			}
		}
	}

	// switches a device between off and on
	static void flip(final int c, final int r) {
		// Ignores cells without a device. state[1] toggles between 10 and 11 and the frame moves
		// to its pair, so a type-3 device at frame 3 goes to 2. The device's actor is updated to
		// match.
		final Cell cell = grid[c][r];
		final short[] state = cell.state;
		if (state == null) {
			return;
		}
		state[1] = (short) (state[1] == 10 ? 11 : 10);
		// frames pair 0 with 1 and, for type 3, 3 with 2
		state[2] = (short) (state[2] == 0 ? 1 : state[2] == 1 ? 0 : state[2] == 3 ? 2 : 3);
		cell.actor.frame = state[2];
		bufferValid = false;
	}

	/**
	 * Stores the index of the first trigger on (c, r), or -1, in foundTrigger.
	 */
	static byte[] getTrigger(final int c, final int r) {
		foundTrigger[0] = -1;
		for (int i = 0; i < triggers.length; ++i) {
			if (triggers[i][0] == c && triggers[i][1] == r) {
				foundTrigger[0] = (byte) i;
				break;
			}
		}
		return foundTrigger;
	}

	/**
	 * Only queues the trigger; updateGame flips its target cell, fields 3 and 4, on a later call.
	 */
	static void fireTrigger(final int t) {
		pendingEvents.addElement(triggers[t]);
		gameBusy = true;
	}

	/**
	 * Handles one queued event per call, so several triggers take effect on successive calls. Gate
	 * countdowns run on every call, even without autoPlay: a gate entered on call N closes on call
	 * N + 6 if it is still open. ++tick is skipped while autoPlay is off, so once it is on, units
	 * step on every second call. When no unit is moving, the level ends: a win, with no unit lost,
	 * adds a level done and shows screen 15, and a loss shows screen 16.
	 */
	static void updateGame() {
		if (!pendingEvents.isEmpty()) {
			final byte[] event = (byte[]) pendingEvents.elementAt(0);
			pendingEvents.removeElementAt(0);
			flip(event[3], event[4]);
		}
		gameBusy = !pendingEvents.isEmpty();
		for (int c = 0; c < grid.length; ++c) {
			for (int r = 0; r < grid[0].length; ++r) {
				final short[] state = grid[c][r].state;
				if (state != null && state[0] == 2 && state[5] > 0 && --state[5] == 0) {
					state[5] = -1;
					if (state[1] == 11) {
						flip(c, r);
					}
				}
			}
		}
		if (!autoPlay || ++tick % STEP_TICKS != 0) {
			return;
		}
		boolean moving = false;
		boolean lost = false;
		for (int i = 0; i < units.length; ++i) {
			final Actor u = units[i][0];
			if (u.status == 0) {
				step(u);
			}
			// A unit waiting at a closed gate keeps status 0, so it keeps the level running.
			moving |= u.status == 0;
			lost |= u.status == 2;
		}
		if (!moving) {
			final int[][] s = playerStats;
			if (!lost) {
				++s[2][0];
			}
			GameCanvas.textMenu = new String[] { getText(lost ? 61 : 60), getText(62) + s[0][0], getText(63) + s[1][0], getText(64) + s[2][0], getText(65) + s[3][0],
					getText(lost ? 67 : 66) };
			menuVisible = false;
			canvas.setScreen(lost ? 16 : 15);
		}
	}

	// one step of a moving unit
	static void step(final Actor u) {
		// u.frame is the direction index, 0 to 3, into DIR_COL and DIR_ROW. Leaving the grid or
		// stepping onto a cell without track bit 1 loses the unit; a closed gate (type 2 at 10)
		// makes it wait without counting a step. Otherwise the unit moves and counts a step. A
		// type-0 device sets its direction from the frame set at orientation state[1], types 1 and
		// 3 give state[3] when off or state[4] when on, and an open gate restarts its countdown.
		// Mode-1 triggers then fire, and an exit cell marks the unit arrived.
		final int c = u.col + DIR_COL[u.frame];
		final int r = u.row + DIR_ROW[u.frame];
		if (c < 0 || r < 0 || c >= grid.length || r >= grid[0].length || (mapFlags[c][r] & 1) == 0) {
			u.status = 2;
			++playerStats[1][0];
			return;
		}
		final Cell cell = grid[c][r];
		final short[] state = cell.state;
		if (state != null && state[0] == 2 && state[1] == 10) {
			// a closed gate: wait
			return;
		}
		u.col = c;
		u.row = r;
		++playerStats[3][0];
		if (state != null) {
			switch (state[0]) {
				case 0:
					// With frame set 0, orientation 1 reads slot 3, which is direction 1 (row +
					// 1).
					u.frame = frameSets[cell.data[11]][2 * state[1] + 1];
					break;
				case 1:
				case 3:
					u.frame = state[1] == 10 ? state[3] : state[4];
					break;
				case 2:
					state[5] = GATE_TICKS;
					break;
			}
		}
		final int t = getTrigger(c, r)[0];
		if (t != -1 && triggers[t][2] == 1) {
			fireTrigger(t);
		}
		if ((mapFlags[c][r] & 2) != 0) {
			u.status = 1;
			++playerStats[0][0];
		}
	}

	// the text from index from in lines no wider than width, broken at spaces
	static String[] wrapText(final String text, final Font f, final int width, final int from) {
		// Works greedily: end moves past each character that still fits, remembering the last
		// space. If text remains, the line breaks at that space; if not even one character fits,
		// one is taken anyway so the loop advances. With room for four characters, "ab cd" stops
		// at end 4, breaks at the space to give "ab", skips the space and gives "cd". A word wider
		// than width is cut at the last character that fits, and empty text yields one "" line.
		final Vector v = new Vector();
		int start = from;
		while (start < text.length()) {
			int end = start;
			int space = -1;
			while (end < text.length() && f.substringWidth(text, start, end - start + 1) <= width) {
				if (text.charAt(end) == ' ') {
					space = end;
				}
				++end;
			}
			if (end < text.length() && space > start) {
				end = space;
			} else if (end == start) {
				++end;
			}
			v.addElement(text.substring(start, end).trim());
			start = end;
			while (start < text.length() && text.charAt(start) == ' ') {
				++start;
			}
		}
		if (v.isEmpty()) {
			v.addElement("");
		}
		final String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	/**
	 * Wraps each input line on its own, so every given line starts a new row. The clip is reset to
	 * the whole screen, the panel is centred with a 4-pixel border in colors[6], and box is moved
	 * onto it for drawTextLines.
	 */
	void drawTextMenu(final Graphics g, final String[] lines, final int box, final int width) {
		final Font f = GameCanvas.fonts[2];
		final Vector v = new Vector();
		for (int i = 0; i < lines.length; ++i) {
			final String[] wrapped = wrapText(lines[i], f, width, 0);
			for (int j = 0; j < wrapped.length; ++j) {
				v.addElement(wrapped[j]);
			}
		}
		final String[] all = new String[v.size()];
		v.copyInto(all);
		final int height = all.length * f.getHeight();
		final int x = (GameCanvas.screenWidth - width) / 2;
		final int y = (GameCanvas.screenHeight - height) / 2;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(GameCanvas.colors[6]);
		g.fillRect(x - 4, y - 4, width + 8, height + 8);
		GameCanvas.setBoxRect(box, x, y, width, height, 4);
		GameCanvas.drawTextLines(all, box, f, g);
	}
}
