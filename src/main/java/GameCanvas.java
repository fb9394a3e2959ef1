/*
 * Runs a MIDP Canvas that drives the whole game: run() loops on its own thread, polling input,
 * advancing the current screen and repainting, with each frame lasting at least 150 ms. Key
 * callbacks write per-key flags. updateKeys folds those flags into per-action states, and
 * handleInput reads them through isUnitActive to pause, steer menus, move the cursor on GameCore's
 * grid and advance levels. The static int screen picks the behavior in enterScreen, updateScreen,
 * paint and handleInput. A non-null progressBar replaces normal painting with a loading bar and
 * stops key presses from being recorded. Text boxes are kept in flat short arrays and drawn with
 * optional wrapping, alignment, scrolling, outline or shadow.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	static GameCore game;
	static boolean running = true;
	static boolean paused = false;
	/**
	 * End time of the previous frame; run() measures each frame against it so that frames are
	 * spaced at least 150 ms apart.
	 */
	static long lastFrameTime;
	static Thread black = null;
	static int screenWidth = 0;
	static int screenHeight = 0;
	static int[] colors;
	static Font[] fonts;
	static Progress progressBar;
	/**
	 * Load time of the current splash image. Zero means the next splash update loads the next
	 * image at once, without the 3-second wait; keyPressed sets it to zero to skip an image.
	 */
	static long lastSplashTime = 0L;
	static Image splashImage = null;
	/**
	 * Index of the next splash resource to try. paint also uses it to pick the splash background
	 * color colors[25 + splashIndex].
	 */
	static int splashIndex = 0;
	/**
	 * Lets enterScreen open menu 1 on the first entry to screen 8 and menu 0 on every later entry.
	 */
	static boolean menuShown = false;
	/**
	 * While true, pauseGame leaves paused unchanged but still pauses or stops the sound.
	 */
	static boolean pauseLocked = false;
	/**
	 * Stays -1 until setScreen is called, so no case in the screen switches matches before then.
	 */
	static int screen = -1;
	// each row: action id, repeat mode, then the key indices that trigger the action
	static final byte[][] keyActions = { { 15, 0, 0, 7 }, { 20, 0, 3, 13 }, { 25, 0, 1, 9 }, { 30, 0, 2, 11 }, { 31, 0, 6 }, { 32, 0, 8 }, { 33, 0, 12 }, { 34, 0, 14 }, { 35, 0, 15 }, { 95, 0, 16 }, { 36, 0, 4, 10 }, { 40, 0, 5 }, { 45, 0, 18 }, { 46, 0, 4, 10 }, { 50, 0, 17 }, { 55, 0, 0, 7 },
			{ 60, 0, 3, 13 }, { 65, 0, 4, 10 }, { 85, 0, 17 }, { 80, 0, 18 } };
	/**
	 * Row count of keyActions. findArrayId, updateKeys and anyUnitActive all use it as their loop
	 * bound.
	 */
	static int keyActionCount = keyActions.length;
	/**
	 * keyStates has one slot per keyActions row. pressFlags and releaseFlags are indexed by key index.
	 */
	static byte[] keyStates = new byte[keyActionCount];
	/**
	 * Per key index: 20 = fresh press not yet folded, 30 = press already folded once, 10 =
	 * released or cleared. There are 22 slots, while the key indices used here go up to 18.
	 */
	static byte[] pressFlags = new byte[22];
	/**
	 * Per key index: 10 = release pending (updateKeys also accepts 40), 0 = nothing pending.
	 */
	static byte[] releaseFlags = new byte[22];
	// per box: x, y, width, height, flags, visible, clip x, clip y, clip width, clip height
	static short[] boxData = new short[100];
	// per box: horizontal step, vertical step, current offset
	static short[] scrollData = new short[30];
	/**
	 * One entry per box, written only by clamped scrolling in drawTextLines: 0 = offset within
	 * range, 1 = held at the lower limit, 2 = held at the top.
	 */
	static short[] scrollEdge = new short[10];
	/**
	 * One-element array that drawText reuses for unwrapped text, so each call overwrites the line
	 * left by the previous one.
	 */
	static String[] singleLine = new String[1];
	static Font font;
	/**
	 * Vertical start of the line list on screens 2 and 3. Actions 15 and 20 shift it by one font
	 * height.
	 */
	static int linesY = 0;
	/**
	 * Level passed to GameCore.loadLevel. Screen 15 increments it, and it selects the menu 2 entry
	 * copied in loadData.
	 */
	static int currentLevel = 0;
	static int stepX = 1;
	static int stepY = 1;
	static int selectedIndex = -1;
	static String[] textMenu = null;
	static int textMenuId = 0;
	static int write_step = 0;

	/**
	 * Clears pending work through resetPending, stores the new screen, then runs that screen's
	 * entry setup.
	 */
	public void setScreen(final int screen) {
		resetPending();
		GameCanvas.screen = screen;
		enterScreen();
	}

	/**
	 * Runs once for each screen switch. It builds the loader for screen 5 and opens the right menu
	 * for screens 8 and 9. Other screens need no entry step.
	 */
	public void enterScreen() {
		if (font != null) {
			// linesY takes the height of the font in use before the switch may replace it.
			linesY = font.getHeight();
		}
		switch (screen) {
			case 5:
				progressBar = new Progress(GameCore.canvas, 1, 6);
				font = Font.getDefaultFont();
				break;
			case 8:
				if (!menuShown) {
					GameCore.openMenu(1);
					GameCore.menuVisible = true;
					menuShown = true;
				} else {
					GameCore.openMenu(0);
					GameCore.menuVisible = true;
				}
				break;
			case 9:
				GameCore.openMenu(15);
				GameCore.menuVisible = true;
				GameCore.menuItems.removeAllElements();
				break;
		}
	}

	public void resetPending() {

	}

	/**
	 * Per-frame logic for the current screen. run() calls it only while the game is not paused.
	 */
	public void updateScreen() {
		switch (screen) {
			case 6:
				// Waits 3 seconds per splash image. A zero lastSplashTime skips the wait.
				if ((System.currentTimeMillis() < lastSplashTime + 3000L) && (lastSplashTime != 0L)) {
					break;
				}
				lastSplashTime = System.currentTimeMillis();
				try {
					// Resource names are formed from the fixed base plus splashIndex. A successful
					// load replaces the shown image and advances the index.
					splashImage = Image.createImage("/" + (65000 + splashIndex) + ".png");
					splashIndex++;
				} catch (final Exception ex) {
					if (splashIndex >= 5) {
						setScreen(8);
						GameCore.menuVisible = true;
					} else {
						lastSplashTime = 0L;
						splashIndex++;
					}
				}
				break;
			case 7:
				// Screen 7 asks the MIDlet to shut down on the next update.
				GameCore.midlet.destroyApp(false);
				break;
			case 8:
			case 15:
			case 16:
				GameCore.updateMenu();
				break;
			case 9:
				// Game logic waits while a loader is active. Otherwise only one of menu and game
				// advances each frame.
				if (progressBar == null) {
					if (GameCore.menuVisible) {
						GameCore.updateMenu();
					} else {
						GameCore.updateGame();
					}
				}
				break;
		}
	}

	@Override
	protected void keyPressed(final int keyCode) {
		// Every release flag is set to 10 before updateKeys, so that call first folds any unread
		// press (20) into keyStates and then returns every press flag to 10. Only the key being
		// pressed now stays live afterwards.
		resetKeyReleases();
		updateKeys();

		int keyIndex = -1;
		switch (keyCode) {
			case -22:
				keyIndex = 17;
				break;
			case -21:
				keyIndex = 18;
				break;
			case -20:
				keyIndex = 4;
				break;
			case -6:
				keyIndex = 3;
				break;
			case -5:
				keyIndex = 2;
				break;
			case -2:
				keyIndex = 1;
				break;
			case -1:
				keyIndex = 0;
				break;
			case KEY_POUND:
				keyIndex = 15;
				break;
			case KEY_STAR:
				keyIndex = 16;
				break;
			case KEY_NUM0:
				keyIndex = 5;
				break;
			case KEY_NUM1:
				keyIndex = 6;
				break;
			case KEY_NUM2:
				keyIndex = 7;
				break;
			case KEY_NUM3:
				keyIndex = 8;
				break;
			case KEY_NUM4:
				keyIndex = 9;
				break;
			case KEY_NUM5:
				keyIndex = 10;
				break;
			case KEY_NUM6:
				keyIndex = 11;
				break;
			case KEY_NUM7:
				keyIndex = 12;
				break;
			case KEY_NUM8:
				keyIndex = 13;
				break;
			case KEY_NUM9:
				keyIndex = 14;
				break;
		}
		if (keyIndex >= 0) {
			// No press is recorded on the splash and loader screens or while a loader runs.
			if (screen != 6 && screen != 5 && progressBar == null) {
				// under updateKeys' lock, so a fresh press is not made held before it is read
				synchronized (GameCanvas.class) {
					pressFlags[keyIndex] = 20;
					releaseFlags[keyIndex] = 0;
				}
			} else {
				// any key skips the current splash image
				lastSplashTime = 0L;
			}
		}
		// While paused on a game screen, the raw code is kept for handleInput to pass to
		// GameCore.handleKey.
		if (paused && screen >= 9) {
			GameCore.pendingKey = keyCode;
		}
	}

	@Override
	protected void keyRepeated(final int keyCode) {

	}

	@Override
	protected void keyReleased(final int keyCode) {
		int keyIndex = -1;
		switch (keyCode) {
			case -22:
				keyIndex = 17;
				break;
			case -21:
				keyIndex = 18;
				break;
			case -20:
				keyIndex = 4;
				break;
			case -6:
				keyIndex = 3;
				break;
			case -5:
				keyIndex = 2;
				break;
			case -2:
				keyIndex = 1;
				break;
			case -1:
				keyIndex = 0;
				break;
			case KEY_POUND:
				keyIndex = 15;
				break;
			case KEY_STAR:
				keyIndex = 16;
				break;
			case KEY_NUM0:
				keyIndex = 5;
				break;
			case KEY_NUM1:
				keyIndex = 6;
				break;
			case KEY_NUM2:
				keyIndex = 7;
				break;
			case KEY_NUM3:
				keyIndex = 8;
				break;
			case KEY_NUM4:
				keyIndex = 9;
				break;
			case KEY_NUM5:
				keyIndex = 10;
				break;
			case KEY_NUM6:
				keyIndex = 11;
				break;
			case KEY_NUM7:
				keyIndex = 12;
				break;
			case KEY_NUM8:
				keyIndex = 13;
				break;
			case KEY_NUM9:
				keyIndex = 14;
				break;

		}
		if (keyIndex >= 0) {
			releaseFlags[keyIndex] = 10;
		}
	}

	static void resetKeyReleases() {
		// Sets every release flag to 10, so the next updateKeys clears every press flag.
		int i = releaseFlags.length;
		while (--i >= 0) {
			releaseFlags[i] = 10;
		}
	}

	// 5 = just pressed, 10 = held, 0 = idle
	static synchronized void updateKeys() {
		// For each action row, any of its keys at 20 makes the action 5 (pressed). Otherwise any
		// key at 30 makes it 10 (held). Otherwise it is 0.
		for (int i = 0; i < keyActionCount; ++i) {
			final byte[] array = keyActions[i];
			final int findArrayId = findArrayId(array[0]);
			final int length = array.length;
			boolean held = false;
			boolean pressed = false;
			// Index 0 is the action id and index 1 the repeat mode, so the key indices start at 2.
			for (int j = 2; j < length; ++j) {
				if (pressFlags[array[j]] == 20) {
					pressed = true;
				} else if (pressFlags[array[j]] == 30) {
					held = true;
				}
			}
			if (pressed) {
				keyStates[findArrayId] = 5;
			} else if (held) {
				keyStates[findArrayId] = 10;
			} else {
				keyStates[findArrayId] = 0;
			}
		}
		// After folding, a fresh press becomes 30, so it reads as pressed for only one update. A
		// pending release then resets that key to 10 and clears its release flag.
		int k = pressFlags.length;
		while (--k >= 0) {
			if (pressFlags[k] == 20) {
				pressFlags[k] = 30;
			}
			if (releaseFlags[k] == 10 || releaseFlags[k] == 40) {
				pressFlags[k] = 10;
				releaseFlags[k] = 0;
			}
		}
	}

	public static void drawLabel(String text, int textX, int textY, int type, Graphics g) {
		// Draws one string using the style of box type. Slot 4 flags pick the look: 0x100 clips to
		// the box's bounds area, 0x80 draws an outline and 0x200 draws a shadow. Outline takes
		// priority over shadow. The type number also picks the color.
		int l_type = type * 10;
		short flag = boxData[l_type + 4];
		int x = boxData[l_type + 0];
		int y = boxData[l_type + 1];
		int width = boxData[l_type + 2];
		int height = boxData[l_type + 3];

		boolean isBoundary = (flag & 0x100) == 256;
		boolean isOutlined = (flag & 0x80) == 128;
		boolean drawShadow = (flag & 0x200) == 512;

		// Clamps the clip rectangle to the area set by setBoxBounds. Left and top are clamped by
		// moving x or y. Right and bottom overflow is cut from width or height.
		if (isBoundary) {
			int startX = boxData[l_type + 6];
			int startY = boxData[l_type + 7];
			int endX = startX + boxData[l_type + 8];
			int endY = startY + boxData[l_type + 9];
			int mx = x + width;
			int my = y + height;
			if (x < startX) {
				x = startX;
			}
			if (y < startY) {
				y = startY;
			}
			// Example: x 20, width 100, and bounds starting at 0 with width 100 give endX 100 and
			// mx 120, so width becomes 80.
			if (mx > endX) {
				width -= (mx - endX);
			}
			if (my > endY) {
				height -= (my - endY);
			}
			// Types 1 and 5 get an extra 10 pixels of clip on the left.
			if (type == 1 || type == 5) {
				x = x - 10;
				width += 10;
			}
		}
		// The 1-pixel margin on each side leaves room for the outline and shadow copies, which are
		// drawn one pixel away from the text.
		g.setClip(x - 1, y - 1, width + 2, height + 2);

		// Draws the text at all eight one-pixel neighbors in the outline color, then once on top
		// in the color that was set before the call.
		if (isOutlined) {
			int currentColor = g.getColor();
			if (type == 1 || type == 6) {
				g.setColor(colors[21]);
			} else if (type == 2 || type == 7) {
				g.setColor(colors[23]);
			} else if (type == 4 || type == 5) {
				g.setColor(colors[24]);
			} else {
				g.setColor(colors[19]);
			}
			g.drawString(text, textX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, textX + 1, textY, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, textX + 1, textY - 1, Graphics.TOP | Graphics.LEFT);

			g.drawString(text, textX, textY + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, textX, textY - 1, Graphics.TOP | Graphics.LEFT);

			g.drawString(text, textX - 1, textY + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, textX - 1, textY, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, textX - 1, textY - 1, Graphics.TOP | Graphics.LEFT);

			g.setColor(currentColor);
			g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
		} else if (drawShadow) {
			int currentColor = g.getColor();
			g.setColor(colors[19]);
			g.drawString(text, textX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(currentColor);
			g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
		} else {
			// With neither effect set, this method sets the text color itself from the type;
			// whatever color the caller set is not used.
			if (type == 1) {
				g.setColor(colors[20]);
			} else if (type == 2 || type == 7) {
				g.setColor(colors[22]);
			} else if (type == 4 || type == 5) {
				g.setColor(colors[24]);
			} else {
				g.setColor(colors[19]);
			}
			g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void setBoxVisible(int type, boolean visible) {
		// Slot 5 of the box record is its visible flag. drawText and drawTextLines draw only when
		// it equals 1.
		if (visible) {
			boxData[type * 10 + 5] = 1;
		} else {
			boxData[type * 10 + 5] = 0;
		}
	}

	public static void setBoxBounds(int type, int x, int y, int width, int height) {
		// Fills slots 6–9, the area that drawLabel clips to when flag 0x100 is set.
		boxData[type * 10 + 6] = (short) x;
		boxData[type * 10 + 7] = (short) y;
		boxData[type * 10 + 8] = (short) width;
		boxData[type * 10 + 9] = (short) height;
	}

	public static void setBoxRect(int type, int x, int y, int width, int height, int flag) {
		// Each box takes 10 shorts: x, y, width, height and flags go in slots 0–4 here. The box is
		// also made visible. boxData holds 100 shorts, so type must be 0–9.
		int i = type * 10;
		boxData[i + 0] = (short) x;
		boxData[i + 1] = (short) y;
		boxData[i + 2] = (short) width;
		boxData[i + 3] = (short) height;
		boxData[i + 4] = (short) flag;
		setBoxVisible(type, true);
	}

	public static void setBoxScroll(int id, int horizontalStep, int verticalStep) {
		// Each box takes 3 shorts: horizontal step, vertical step and offset. The offset is reset
		// so scrolling starts from the rest position.
		int i = id * 3;
		scrollData[i + 0] = (short) horizontalStep;
		scrollData[i + 1] = (short) verticalStep;
		scrollData[i + 2] = 0;
	}

	public static void drawText(String text, int nData, Font f, Graphics g) {
		// With flag 0x20, the text is wrapped to the box width before drawing. Without it, the
		// text goes through the shared one-element array as a single line.
		if (boxData[nData * 10 + 5] == 1) {
			String[] lines;
			if ((boxData[nData * 10 + 4] & 0x20) == 0x20) {
				lines = GameCore.wrapText(text, f, boxData[nData * 10 + 2], 0);
			} else {
				lines = singleLine;
				lines[0] = text;
			}
			drawTextLines(lines, nData, f, g);
		}
	}

	public static void drawTextLines(String[] lines, int type, Font f, Graphics g) {
		// Lays out and draws lines inside a visible box. The box flags choose alignment, clipping
		// and scrolling. An unclamped scroll offset advances by one step per call, and a clamped
		// one is held inside its range. lines needs at least one element, because text[0] is
		// measured.
		if (boxData[type * 10 + 5] == 1) {
			final short flags = boxData[type * 10 + 4];
			final short boxX = boxData[type * 10 + 0];
			int y = boxData[type * 10 + 1];
			final short width = boxData[type * 10 + 2];
			final short height = boxData[type * 10 + 3];

			final int nFontheight = f.getHeight();
			// Flag 8 centers one line's height within the box. The block's top moves down by
			// (height - fontHeight) / 2, however many lines there are.
			if ((flags & 8) == 8) {
				y += (height - nFontheight) / 2;
			}

			String[] text = lines;
			final int nTextLinesheight = text.length * nFontheight;
			// Only the first line's width decides whether horizontal scrolling is needed.
			final int nStringWidth = f.stringWidth(text[0]);

			final boolean isLeft = (flags & 1) == 1;
			final boolean isRight = (flags & 2) == 2;
			final boolean isCenterX = (flags & 4) == 4;
			final boolean isScrollable = (flags & 0x10) == 16;
			final boolean isClampedScroll = (flags & 0x40) == 64;
			final boolean clipLines = (flags & 0x20) == 32;

			// If none of flags 1, 2 or 4 is set, every line starts at x = 0 rather than at the
			// box's x.
			int x = 0;
			final boolean isHorizontal = scrollData[type * 3 + 0] != 0;
			int boxWidth = 0;
			short horizontalStep = scrollData[type * 3 + 0];
			final short verticalStep = scrollData[type * 3 + 1];
			boolean needsScroll = false;
			// distance at which a second copy of a wrapped-around line is drawn
			int wrapOffset = -1;

			if (!isClampedScroll) {
				if (isScrollable) {
					// Example: a string 150 wide in a box 100 wide gives a restart distance of 90.
					// From an offset of -90 on, a second copy is drawn 190 pixels to the right, 40
					// pixels after the end of the text.
					final int restartDistance = nStringWidth - width + 40;
					int offset = scrollData[type * 3 + 2];
					if (offset < 0) {
						offset = -offset;
					}
					if (nStringWidth > width) {
						needsScroll = true;
						if (offset >= restartDistance) {
							wrapOffset = nStringWidth + 40;
						}
					} else if (verticalStep == 0) {
						scrollData[type * 3 + 2] = 0;
					}
					// Once the offset's size reaches the total line height, the offset jumps to
					// the box height, so the lines start again from below the bottom edge.
					// Example: 5 lines of 12 pixels in a 40-pixel box restart at an offset of -60.
					if (nTextLinesheight > height) {
						needsScroll = true;
						if (nTextLinesheight <= offset) {
							scrollData[type * 3 + 2] = (short) height;
						}
					} else if (horizontalStep == 0) {
						scrollData[type * 3 + 2] = 0;
					}
				}
			} else if (isScrollable) {
				if (nStringWidth > width) {
					needsScroll = true;
				} else if (verticalStep == 0) {
					scrollData[type * 3 + 2] = 0;
				}
				if (nTextLinesheight > height) {
					needsScroll = true;
				} else if (horizontalStep == 0) {
					scrollData[type * 3 + 2] = 0;
				}
			}
			// The offset is kept between height - totalHeight and 0. Example: height 40 with 60
			// pixels of lines gives a limit of -20. An offset of -25 becomes -20 with edge 1; an
			// offset of 3 becomes 0 with edge 2.
			if (isClampedScroll && needsScroll) {
				final short offset = scrollData[type * 3 + 2];
				final int minOffset = height - nTextLinesheight;
				scrollEdge[type * 1 + 0] = 0;
				if (offset < minOffset) {
					scrollData[type * 3 + 2] = (short) minOffset;
					scrollEdge[type * 1 + 0] = 1;
				}
				if (offset > 0) {
					scrollData[type * 3 + 2] = 0;
					scrollEdge[type * 1 + 0] = 2;
				}
			}
			g.setFont(f);
			// Each line gets its own alignment from its own width, while the scroll offset is
			// shared by all lines.
			for (int j = 0; j < text.length; ++j) {
				final int nStringWidth2 = f.stringWidth(text[j]);
				if (nStringWidth2 > boxWidth) {
					boxWidth = nStringWidth2;
				}
				if (isLeft) {
					x = boxX;
				} else if (isRight) {
					x = boxX + (width - nStringWidth2);
				} else if (isCenterX) {
					// Centered lines wider than the box are pinned to its left edge rather than
					// starting left of it.
					x = boxX + (width - nStringWidth2 >> 1);
					if (x < boxData[type * 10 + 0]) {
						x = boxData[type * 10 + 0];
					}
				}
				int lineY = y;
				if (isHorizontal) {
					horizontalStep = scrollData[type * 3 + 0];
					if (horizontalStep != 0) {
						x += scrollData[type * 3 + 2];
						// When the second copy reaches the box's left edge, it sits where the
						// first copy starts at offset 0. Resetting there keeps the loop seamless.
						// In the 150-in-100 example, this happens at an offset of -190.
						if (nStringWidth2 > width && x + wrapOffset <= boxData[type * 10 + 0] && wrapOffset != -1) {
							scrollData[type * 3 + 2] = 0;
						}
					}
				} else {
					// Without a horizontal step, the offset moves every line vertically instead.
					lineY += scrollData[type * 3 + 2];
				}
				boolean enableDraw = true;
				// Lines that are even partly outside the box's top or bottom are skipped. The box
				// top used here is the one after vertical centering and before scrolling.
				if (clipLines) {
					final int lineTop = lineY + j * nFontheight;
					if (lineTop < y) {
						enableDraw = false;
					}
					if (lineTop + nFontheight > y + height) {
						enableDraw = false;
					}
				}
				if (enableDraw) {
					drawLabel(text[j], x, lineY + j * nFontheight, type, g);
					// The wrap copy is drawn only after a long line has scrolled past its restart
					// distance.
					if (wrapOffset > 0) {
						drawLabel(text[j], x + wrapOffset, lineY + j * nFontheight, type, g);
					}
				}
			}

			// Unclamped scrolling moves by the horizontal step when one is set, otherwise by the
			// vertical step.
			if (needsScroll) {
				if (!isClampedScroll) {
					if (horizontalStep != 0) {
						scrollData[type * 3 + 2] += horizontalStep;
					} else {
						scrollData[type * 3 + 2] += verticalStep;
					}
				}
			}
		}
	}

	/**
	 * Keeps the game core in the static field used by paint and handleInput.
	 */
	public GameCanvas(final GameCore game) {
		GameCanvas.game = game;
		// Full-screen mode is set before the size is read, so screenWidth and screenHeight hold the
		// full-screen width and height.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * While a loader exists, only the loading screen is drawn. Otherwise the pause overlay, or the
	 * current screen's content, is drawn. Unless paused, a visible menu is drawn on top, and the
	 * clip is reset to the full screen at the end.
	 */
	public void paint(Graphics g) {
		if (progressBar != null) {
			final int nextScreen = progressBar.nextScreen;
			final int percent = progressBar.percent;
			int imageBottom = 0;
			String label = null;
			Image image = null;
			int background;
			int foreground;
			// A loader leading to screen 6 shows the splash colors and image. Any other loader
			// shows a text label and starts the bar at a third of the screen height.
			switch (nextScreen) {
				case 6:
					background = colors[15];
					foreground = colors[16];
					if (splashImage != null) {
						// + binds tighter than >>, so this is the image's bottom edge when it is
						// centered: (screenHeight + imageHeight) / 2.
						imageBottom = screenHeight + splashImage.getHeight() >> 1;
						image = splashImage;
					}
					break;
				default:
					imageBottom = screenHeight / 3;
					background = colors[3];
					foreground = colors[0];
					label = GameCore.getText(150);
					break;
			}
			g.setColor(background);
			g.fillRect(0, 0, screenWidth, screenHeight);
			switch (nextScreen) {
				case 6:
					if (image != null) {
						g.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					}
					break;
			}
			if (label != null) {
				g.setFont(fonts[1]);
				g.setColor(colors[9]);
				g.drawString(label, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			}
			final int progressBar_x = screenWidth >> 1;
			// The bar sits midway between imageBottom and the screen bottom, plus half its own
			// height. Example: a 240×320 default loader gives imageBottom 106 and y 218. The
			// outline is 120×10 at x 60, and 50 percent fills 117 × 50 / 100 = 58 pixels.
			final int progressBar_y = (screenHeight - imageBottom) / 2 + imageBottom + (screenHeight >> 5 >> 1);
			g.setColor(foreground);
			g.drawRect(progressBar_x - (screenWidth >> 1) / 2, progressBar_y, screenWidth >> 1, screenHeight >> 5);
			g.fillRect(progressBar_x + 2 - (screenWidth >> 1) / 2, progressBar_y + 2, ((screenWidth >> 1) - 3) * percent / 100, (screenHeight >> 5) - 3);
		} else {
			// The pause overlay covers the whole screen and returns early, so no menu is drawn
			// over it.
			if (paused) {
				final int x0 = screenWidth >> 1;
				final int y0 = screenHeight >> 1;
				final int yOffset = fonts[2].getHeight();

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(colors[12]);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(colors[11]);
				g.drawString(GameCore.getText(149), x0, y0 - 2 * yOffset, Graphics.TOP | Graphics.HCENTER);
				g.drawString(GameCore.getText(151), x0, y0, Graphics.TOP | Graphics.HCENTER);
				g.drawString(GameCore.getText(30), x0, y0 + 2 * yOffset, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			switch (screen) {
				case 2:
				case 3: {
					String[] lineStrings = new String[0];
					final int length = lineStrings.length;

					final int n5 = font.getHeight();
					int yOffset = linesY;
					g.setColor(13421772);
					g.setFont(fonts[0]);
					for (int i3 = 0; i3 < length; i3++) {
						g.drawString(lineStrings[i3], 0, yOffset, Graphics.TOP | Graphics.LEFT);
						yOffset += n5;
					}
					break;
				}
				case 5: {
					if (progressBar == null) {
						break;
					}
					final int centerX = screenWidth >> 1;
					final int textHeight = fonts[1].getHeight();
					int percent = progressBar.percent;
					if (percent > 100) {
						percent = 100;
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					try {
						g.setColor(colors[25 + splashIndex]);
					} catch (final Exception ex) {
						g.setColor(16777215);
					}
					g.fillRect(0, 0, screenWidth, screenHeight);
					if (splashImage != null) {
						g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
						final int imageBottom = (screenHeight + splashImage.getHeight()) / 2;
						final int labelY = (screenHeight - imageBottom) / 2 + imageBottom;
						g.setColor(0);
						try {
							g.drawString(GameCore.getText(150), centerX, labelY - textHeight, Graphics.TOP | Graphics.HCENTER);
						} catch (final Exception ex2) {}
						final int barY = labelY + (screenHeight >> 5 >> 1);
						g.drawRect(centerX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 5);
						g.fillRect(centerX + 2 - (screenWidth >> 1) / 2, barY + 2, ((screenWidth >> 1) - 3) * percent / 100, (screenHeight >> 5) - 3);
					}
					break;
				}
				case 6: {
					g.setClip(0, 0, screenWidth, screenHeight);
					// colors may have fewer entries than 25 + splashIndex. The out-of-range index
					// is caught, and white is used instead.
					try {
						g.setColor(colors[25 + splashIndex]);
					} catch (final Exception ex3) {
						g.setColor(16777215);
					}
					g.fillRect(0, 0, screenWidth, screenHeight);
					if (splashImage != null) {
						g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					}
					break;
				}
				case 9: {
					// While a menu is up, the game layer is redrawn only when redrawAll asks for a
					// full repaint. The flag is then cleared.
					if (GameCore.menuVisible && !GameCore.redrawAll) {
						break;
					}
					game.drawGame(g, GameCore.viewX, GameCore.viewY);
					GameCore.redrawAll = false;
					break;
				}
				case 15: {
					// Screens 15 and 16 draw the game layer under the same redrawAll rule, then
					// always draw the text menu over it.
					if (!GameCore.menuVisible || GameCore.redrawAll) {
						GameCore.redrawAll = false;
						game.drawGame(g, GameCore.viewX, GameCore.viewY);
					}
					game.drawTextMenu(g, textMenu, 4, screenWidth - 2 * GameCore.layoutValues[703]);
					break;
				}
				case 16: {
					if (!GameCore.menuVisible || GameCore.redrawAll) {
						GameCore.redrawAll = false;
						game.drawGame(g, GameCore.viewX, GameCore.viewY);
					}
					game.drawTextMenu(g, textMenu, 4, screenWidth - 2 * GameCore.layoutValues[703]);
					break;
				}
			}
		}
		// Menus are drawn last, so they sit above every screen except the pause overlay.
		if (GameCore.menuVisible && !paused) {
			g.setClip(0, 0, screenWidth, screenHeight);
			GameCore.drawMenu(g);
		}
		// Leaves the clip at the full screen, because drawLabel and other code narrow it.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Reads the action states left by the previous updateKeys and applies them. It then forwards
	 * any pending raw key and refreshes the states for the next frame.
	 */
	static void handleInput() {
		// Action 40 toggles pause both ways, and it works whether or not a menu is open.
		if (isUnitActive(40)) {
			if (paused) {
				resumeGame();
			} else {
				pauseGame();
			}
		}
		if (!paused) {
			if (GameCore.menuVisible) {
				boolean handled = false;
				if (isUnitActive(60)) {
					GameCore.menuNext();
				} else if (isUnitActive(55)) {
					GameCore.menuPrevious();
				}
				// Action 46 selects directly only when the highlighted entry's third value is 102.
				// handled then blocks the OK actions 80 and 65 in this same frame.
				if (isUnitActive(46) && GameCore.menuSelection >= 0 && GameCore.menuData[GameCore.currentMenu][GameCore.menuSelection * 4 + 2] == 102) {
					GameCore.menuSelect();
					handled = true;
				}
				// Action 80 runs the menu's OK action when one is set (menuOkAction >= 0),
				// otherwise the highlighted entry.
				if (!handled && isUnitActive(80)) {
					if (GameCore.menuOkAction >= 0) {
						GameCore.menuAction(GameCore.menuOkAction);
					} else {
						GameCore.menuSelect();
					}
				}
				// Action 65 does the same OK handling except in menus 8, 16, 17 and 18. Back (85)
				// and closing menu 19 (95) are checked only when this branch did not run.
				if (!handled && isUnitActive(65) && (GameCore.currentMenu != 8) && (GameCore.currentMenu != 18) && (GameCore.currentMenu != 17) && (GameCore.currentMenu != 16)) {
					if (GameCore.menuOkAction != -1) {
						GameCore.menuAction(GameCore.menuOkAction);
					} else {
						GameCore.menuSelect();
					}
				} else if (isUnitActive(85)) {
					if (GameCore.menuBackAction != -1) {
						GameCore.menuAction(GameCore.menuBackAction);
					} else {
						GameCore.menuBack();
					}
				} else if (isUnitActive(95) && GameCore.currentMenu == 19) {
					GameCore.menuItems.removeAllElements();
					GameCore.menuVisible = false;
					GameCore.redrawAll = true;
				}
			} else {
				// Outside menus, action 50 on the game screen opens menu 13 and restarts sound 1.
				if (isUnitActive(50) && screen == 9) {
					GameCore.menuItems.removeAllElements();
					GameCore.openMenu(13);
					GameCore.menuVisible = true;
					GameCore.stopSound();
					GameCore.playSound(1);
				} else {
					switch (screen) {
						case 9: {
							// Returning here skips the pending-key and updateKeys steps at the
							// end, so key states are not advanced while the game is busy.
							if (GameCore.gameBusy) {
								return;
							}
							// Action 35 flips autoPlay and marks the back buffer for a redraw.
							if (isUnitActive(35)) {
								GameCore.autoPlay = !GameCore.autoPlay;
								GameCore.bufferValid = false;
							}
							// Action 36 uses the cell under the cursor. A cell without state does
							// nothing, and a cell that canUse rejects also ends input handling for
							// this frame.
							if (isUnitActive(36)) {
								if (GameCore.grid[GameCore.cursorCol][GameCore.cursorRow].state == null) {
									break;
								}
								if (!GameCore.canUse(GameCore.cursorCol, GameCore.cursorRow)) {
									return;
								}
								final short frameSetId = GameCore.grid[GameCore.cursorCol][GameCore.cursorRow].data[11];
								final short[] state = GameCore.grid[GameCore.cursorCol][GameCore.cursorRow].state;
								if (state != null) {
									// state[0] is the kind of cell, state[1] its position and
									// state[2] the frame shown. Kinds 1–3 switch between positions
									// 10 and 11.
									switch (state[0]) {
										case 0:
											GameCore.playSound(9);
											// Kind 0 cycles through half as many positions as the
											// frame set has entries. With 8 entries, state[1] goes
											// 0, 1, 2, 3, then back to 0.
											if (state[1] < GameCore.frameSets[frameSetId].length / 2 - 1) {
												state[1]++;
											} else {
												state[1] = 0;
											}
											state[2] = (short) GameCore.getFrame(frameSetId, state[1]);
											break;
										case 1:
											// Kind 1 switches only when canToggle allows it, and
											// it also switches the cells linked to it.
											if (GameCore.canToggle(GameCore.cursorCol, GameCore.cursorRow)) {
												GameCore.playSound(8);
												if (state[1] == 10) {
													state[1] = 11;
													state[2] = 1;
												} else if (state[1] == 11) {
													state[1] = 10;
													state[2] = 0;
												}
												GameCore.toggleLinked(GameCore.cursorCol, GameCore.cursorRow);
											}
											break;
										case 2:
											GameCore.playSound(8);
											// Kind 2 switches its frame between 0 and 1 and sets
											// state[5] to -1.
											if (state[1] == 10) {
												state[1] = 11;
												state[2] = 1;
											} else if (state[1] == 11) {
												state[1] = 10;
												state[2] = 0;
											}
											state[5] = -1;
											break;
										case 3:
											GameCore.playSound(8);
											// Kind 3 has four frames: 0 and 1 form one pair and 3
											// and 2 another, and switching moves within the
											// current pair.
											if (state[1] == 10) {
												state[1] = 11;
												if (state[2] == 0) {
													state[2] = 1;
												} else if (state[2] == 3) {
													state[2] = 2;
												}
											} else if (state[1] == 11) {
												state[1] = 10;
												if (state[2] == 1) {
													state[2] = 0;
												} else if (state[2] == 2) {
													state[2] = 3;
												}
											}
											break;
									}
								}
								// The cell's trigger fires unless it has none (-1) or its third
								// value is 1.
								final byte[] trigger = GameCore.getTrigger(GameCore.cursorCol, GameCore.cursorRow);
								if (trigger[0] != -1 && GameCore.triggers[trigger[0]][2] != 1) {
									GameCore.fireTrigger(trigger[0]);
								}
								GameCore.bufferValid = false;
								// The actor's frame is set from state[2], so the change appears
								// after the redraw forced by bufferValid = false.
								GameCore.grid[GameCore.cursorCol][GameCore.cursorRow].actor.frame = state[2];
							} else if (isUnitActive(31)) {
								// Actions 31, 32, 34 and 33 each move the cursor one cell up,
								// left, down or right and stop at the grid edges. The camera is
								// updated after every move.
								if (GameCore.cursorRow > 0) {
									--GameCore.cursorRow;
								}
								game.updateCamera();
							} else if (isUnitActive(32)) {
								if (GameCore.cursorCol > 0) {
									--GameCore.cursorCol;
								}
								game.updateCamera();
							} else if (isUnitActive(34)) {
								if (GameCore.cursorRow < GameCore.grid[0].length - 1) {
									++GameCore.cursorRow;
								}
								game.updateCamera();
							} else if (isUnitActive(33)) {
								if (GameCore.cursorCol < GameCore.grid.length - 1) {
									++GameCore.cursorCol;
								}
								game.updateCamera();
							} else if (isUnitActive(15)) {
								if (GameCore.cursorCol > 0) {
									--GameCore.cursorCol;
								}
								if (GameCore.cursorRow > 0) {
									--GameCore.cursorRow;
								}
								game.updateCamera();
							} else if (isUnitActive(20)) {
								if (GameCore.cursorCol < GameCore.grid.length - 1) {
									++GameCore.cursorCol;
								}
								if (GameCore.cursorRow < GameCore.grid[0].length - 1) {
									++GameCore.cursorRow;
								}
								game.updateCamera();
							} else if (isUnitActive(25)) {
								// on the staggered grid the step alternates between the two axes
								if (GameCore.hasOption(2)) {
									--GameCore.cursorRow;
									++GameCore.cursorCol;
								} else if ((GameCore.cursorCol + 1 > GameCore.grid.length - 1)) {
									--GameCore.cursorRow;
								} else if (GameCore.cursorRow <= 0) {
									++GameCore.cursorCol;
								} else if (game.diagonalToggle) {
									--GameCore.cursorRow;
									game.diagonalToggle = false;
								} else {
									++GameCore.cursorCol;
									game.diagonalToggle = true;
								}
								// With option 2 set, the joint step can leave the grid, and these
								// checks pull it back by one.
								if (GameCore.cursorRow < 0) {
									++GameCore.cursorRow;
								}
								if (GameCore.cursorCol >= GameCore.grid.length) {
									--GameCore.cursorCol;
								}
								game.updateCamera();
							} else if (isUnitActive(30)) {
								// Action 30 mirrors action 25: row up and column down, alternating
								// unless a grid edge forces one axis.
								if (GameCore.hasOption(2)) {
									++GameCore.cursorRow;
									--GameCore.cursorCol;
								} else if (GameCore.cursorCol <= 0) {
									++GameCore.cursorRow;
								} else if ((GameCore.cursorRow + 1 > GameCore.grid[0].length - 1)) {
									--GameCore.cursorCol;
								} else if (!game.diagonalToggle) {
									++GameCore.cursorRow;
									game.diagonalToggle = true;
								} else {
									--GameCore.cursorCol;
									game.diagonalToggle = false;
								}
								if (GameCore.cursorRow >= GameCore.grid[0].length) {
									--GameCore.cursorRow;
								}
								if (GameCore.cursorCol < 0) {
									++GameCore.cursorCol;
								}
								game.updateCamera();
							} else if (isUnitActive(95)) {
								GameCore.openMenu(19);
								GameCore.menuVisible = true;
							} else if (isUnitActive(45)) {
								// jump to the next unit whose status is 0
								for (++GameCore.unitIndex; GameCore.unitIndex < GameCore.units.length && (GameCore.units[GameCore.unitIndex] == null || GameCore.units[GameCore.unitIndex][0].status != 0); ++GameCore.unitIndex) {}
								// If no unit after the current index has status 0, the search
								// starts again from index 0.
								if (GameCore.unitIndex >= GameCore.units.length) {
									for (GameCore.unitIndex = 0; GameCore.units[GameCore.unitIndex] == null || GameCore.units[GameCore.unitIndex][0].status != 0; ++GameCore.unitIndex) {}
								}
								// The cursor moves to the first member of the unit that was found.
								GameCore.cursorRow = GameCore.units[GameCore.unitIndex][0].row;
								GameCore.cursorCol = GameCore.units[GameCore.unitIndex][0].col;
								game.updateCamera();
							}
							break;
						}
						case 15: {
							// anyUnitActive reports action 80. It advances to the next level
							// through a new loader, or after the last level it clears the four
							// player stats and returns to menu 0.
							if (anyUnitActive()) {
								clearUnitStates();
								if (++currentLevel < GameCore.levelCount) {
									if (progressBar == null) {
										progressBar = new Progress(GameCore.canvas, 2, 9);
									}
								} else {
									int i = 4;
									while (--i >= 0) {
										GameCore.playerStats[i][0] = 0;
									}
									GameCore.menuItems.removeAllElements();
									GameCore.openMenu(0);
									GameCore.menuVisible = true;
									GameCore.stopSound();
									GameCore.playSound(1);
								}
							}
							break;
						}
						case 16: {
							// Action 80 clears the stats and reloads the same level, because
							// currentLevel is not changed here. Action 50 returns to menu 0.
							if (anyUnitActive()) {
								int i = 4;
								while (--i >= 0) {
									GameCore.playerStats[i][0] = 0;
								}
								GameCore.menuItems.removeAllElements();
								GameCore.menuVisible = false;
								GameCore.redrawAll = true;
								progressBar = new Progress(GameCore.canvas, 2, 9);
								break;
							} else if (isUnitActive(50)) {
								GameCore.menuItems.removeAllElements();
								GameCore.openMenu(0);
								GameCore.menuVisible = true;
								GameCore.stopSound();
								GameCore.playSound(1);
							}
							break;
						}
					}

					switch (screen) {
						case 2:
						case 3: {
							// Screens 2 and 3 scroll the line list by one font height for each
							// press.
							if (isUnitActive(20)) {
								linesY -= font.getHeight();
							}
							if (isUnitActive(15)) {
								linesY += font.getHeight();
							}
							break;
						}
					}
				}
			}
		}
		// -20 marks that no raw key is pending. A stored key is passed on even while paused, then
		// cleared.
		if (GameCore.pendingKey != -20 && screen >= 9) {
			GameCore.handleKey(GameCore.pendingKey);
			GameCore.pendingKey = -20;
		}
		// Promotes this frame's fresh presses to held and applies pending releases, so the next
		// handleInput sees the new states.
		updateKeys();
	}

	public void hideNotify() {
		// Pauses when the canvas is hidden.
		pauseGame();
	}

	/**
	 * Nothing resumes here. The game stays paused until action 40 toggles it back.
	 */
	public void showNotify() {}

	public static void resumeGame() {
		// redrawAll makes paint redraw the game layer that it skips while a menu is visible.
		GameCore.redrawAll = true;
		paused = false;
		GameCore.resumeSound();
	}

	public static void pauseGame() {
		// Splash and loader screens are never paused. The sound is still paused or stopped,
		// depending on option 0, even when the pause itself is skipped.
		if (screen != 6 && screen != 5 && !pauseLocked) {
			setBoxScroll(3, -1, 0);
			paused = true;
		}
		if (GameCore.hasOption(0)) {
			GameCore.pauseSound();
		} else {
			GameCore.stopSound();
		}
	}

	@Override
	public void run() {
		// Each frame handles input, then updates the screen unless paused, then runs any pending
		// task, then repaints synchronously through serviceRepaints.
		while (GameCanvas.running) {
			handleInput();
			if (!paused) {
				updateScreen();
			}
			if (GameCore.taskPending) {
				GameCore.runTask();
			}
			try {
				repaint();
				serviceRepaints();
			} catch (final Exception ex) {}
			// Example: a frame that took 40 ms sleeps 110 ms. Frames longer than 150 ms do not
			// sleep.
			final long elapsed = System.currentTimeMillis() - GameCanvas.lastFrameTime;
			if (elapsed < 150L) {
				try {
					Thread.sleep(150L - elapsed);
				} catch (final Exception ex2) {}
			}
			GameCanvas.lastFrameTime = System.currentTimeMillis();
		}

		// After the loop ends, any action still marked pressed is turned into held.
		for (int i = 0; i < keyActionCount; ++i) {
			final int findArrayId = findArrayId(keyActions[i][0]);
			if (keyStates[findArrayId] == 5) {
				keyStates[findArrayId] = 10;
			}
		}
	}

	/**
	 * Returns the row of keyActions whose action id is n, or -1. The action ids are unique, so the
	 * search order does not change the result.
	 */
	static int findArrayId(final int n) {
		int i = keyActionCount;
		int n2 = -1;
		while (--i >= 0) {
			if (n == keyActions[i][0]) {
				n2 = i;
				break;
			}
		}
		return n2;
	}

	/**
	 * Returns true for a fresh press (5). A held state (10) counts only when the row's repeat mode
	 * is 15, and every row in keyActions has 0, so held keys never count.
	 */
	static boolean isUnitActive(final int n) {
		final int findArrayId = findArrayId(n);
		boolean b = false;
		if (findArrayId >= 0) {
			b = (keyStates[findArrayId] == 5);
			if (!b) {
				final byte[] array = keyActions[findArrayId];
				if (keyStates[findArrayId] == 10) {
					// held keys count only for actions in repeat mode
					b = (array[1] == 15);
				}
			}
		}
		return b;
	}

	/**
	 * Clears every action state so that an action which ended a screen does not also act on the
	 * next one.
	 */
	static void clearUnitStates() {
		int i = keyStates.length;
		while (--i >= 0) {
			keyStates[i] = 0;
		}
	}

	/**
	 * Returns true only when action 80 is active. An active 80 has a nonzero slot of its own, so
	 * the result is the same as isUnitActive(80).
	 */
	static boolean anyUnitActive() {
		for (int i = 0; i < keyActionCount; ++i) {
			if (keyStates[i] != 0 && isUnitActive(80)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the new size for layout and paint. The back buffer made in loadData keeps the size
	 * it was created with.
	 */
	public void sizeChanged(final int screenWidth, final int screenHeight) {
		GameCanvas.screenWidth = screenWidth;
		GameCanvas.screenHeight = screenHeight;
	}

	/**
	 * Loads data for a stage and moves progressBar.percent through its steps. Stage 1 loads the
	 * common resources and objects, and stage 2 loads the level in currentLevel. Calling it needs
	 * a non-null progressBar, because percent is written.
	 */
	public void loadData(final int stage, final int nextScreen) {
		GameCore.init();

		// A missing locale property is passed on as null; otherwise it is upper-cased.
		String property = System.getProperty("microedition.locale");
		if (property != null) {
			property = property.toUpperCase();
		}
		GameCore.setLocale(property);

		switch (stage) {
			case 1:
				// Yields after each percent step so that the painting thread can show the bar
				// while loading continues.
				Thread.yield();
				progressBar.percent = 0;
				Thread.yield();
				progressBar.percent = 20;
				Thread.yield();
				GameCore.initScreen();

				progressBar.percent = 40;
				Thread.yield();

				GameCore.loadResources(GameCore.commonResources);

				progressBar.percent = 60;
				Thread.yield();

				GameCore.initData();
				GameCore.initObjects();
				progressBar.percent = 80;
				Thread.yield();
				break;
			case 2: {
				progressBar.percent = 0;
				Thread.yield();
				// Entry (currentLevel+2)*4 of menu 2 is copied only when it exists; currentLevel 1
				// reads index 12.
				if ((currentLevel + 2) * 4 < GameCore.menuData[2].length) {
					GameCore.menuData[14][4] = GameCore.menuData[2][(currentLevel + 2) * 4];
				}
				// Clears the splash image before the level is loaded, so the game no longer holds
				// a reference to it.
				write_step = 0;
				splashImage = null;

				GameCore.loadResources(GameCore.levelResources);
				GameCore.unitIndex = 0;

				progressBar.percent = 50;
				Thread.yield();

				// Drops the previous level's structures before loadLevel builds new ones.
				GameCore.actors = null;
				GameCore.grid = null;
				GameCore.units = null;
				GameCore.triggers = null;
				GameCore.triggerLinks = null;
				GameCore.mapLayers = null;
				GameCore.mapOverlays = null;
				GameCore.mapFlags = null;

				Vector vector = new Vector();
				GameCore.pendingEvents.removeAllElements();
				GameCore.loadLevel(vector, currentLevel);

				progressBar.percent = 70;
				Thread.yield();

				// Copies the collected actors into an array in the same order as in the vector.
				GameCore.actors = new Actor[vector.size()];
				int size = vector.size();
				while (--size >= 0) {
					GameCore.actors[size] = (Actor) vector.elementAt(size);
				}

				progressBar.percent = 80;
				Thread.yield();

				// The back buffer is created once, at the screen size current at the first level
				// load, and reused for later levels.
				if (GameCore.backBuffer == null) {
					GameCore.backBuffer = Image.createImage(screenWidth, screenHeight);
					GameCore.backGraphics = GameCore.backBuffer.getGraphics();
				}

				// Forces a full redraw, ends the busy state and starts sound 2 for the new level.
				GameCore.bufferValid = false;
				GameCore.gameBusy = false;
				GameCore.stopSound();
				GameCore.playSound(2);
				break;
			}
		}
	}
}
