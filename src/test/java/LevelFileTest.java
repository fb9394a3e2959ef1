/*
 * Checks that loading a level fills GameCore's shared static state: the grid and its size, map
 * flags and overlays, device state arrays and their actors, units, trigger tables and trigger
 * links, plus the actor list handed to loadLevel. Both tests go through load, which builds a fresh
 * game and reinitialises its data first, so each assertion sees only the level just loaded.
 * RulesTest reuses load to set up its boards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

public class LevelFileTest {
	/**
	 * Replaces GameCanvas.game and calls initData before loadLevel so no state from an earlier
	 * load remains; autoPlay is set true only so the first test can show that loading turns it
	 * off.
	 */
	static Vector load(final int level) {
		GameCanvas.game = new GameCore();
		GameCore.initData();
		GameCore.autoPlay = true;
		final Vector actors = new Vector();
		GameCore.loadLevel(actors, level);
		return actors;
	}

	@Test
	public void readsTheGridDevicesUnitsAndLinks() {
		final Vector actors = load(0);
		assertEquals(8, GameCore.grid.length);
		assertEquals(5, GameCore.grid[0].length);
		assertEquals(0, GameCore.mapFlags[0][1]);
		assertEquals(-1, GameCore.mapOverlays[0][1]);
		assertEquals(1, GameCore.mapFlags[1][0]);
		assertEquals(3, GameCore.mapFlags[3][4]);
		assertEquals(2, GameCore.mapOverlays[3][4]);
		assertNull(GameCore.grid[1][0].state);
		// a switch, off; a type-0 device whose frame field is its orientation
		assertArrayEquals(new short[] { 1, 10, 0, 0, 1, -1 }, GameCore.grid[3][0].state);
		// The second entry, 1 here, is the orientation that RulesTest sets to 0 to send a unit
		// straight on.
		assertArrayEquals(new short[] { 0, 1, 1, 0, 0, -1 }, GameCore.grid[7][0].state);
		assertEquals(0, GameCore.grid[7][0].data[11]);
		assertEquals(4, GameCore.grid[7][0].actor.base);
		assertEquals(1, GameCore.grid[7][0].actor.frame);
		assertEquals(1, GameCore.units.length);
		// Links the switch at column 3, row 0 to the cell at column 3, row 3, the pair RulesTest
		// blocks with a moving unit.
		assertArrayEquals(new byte[] { 3, 0, 3, 3 }, GameCore.triggerLinks[0]);
		assertEquals(4, actors.size());
		assertFalse(GameCore.autoPlay);
	}

	@Test
	public void readsTriggersGatesAndTheCursorOnUnitZero() {
		load(1);
		assertEquals(6, GameCore.grid[0].length);
		assertEquals(2, GameCore.units.length);
		assertArrayEquals(new byte[] { 3, 1, 1, 3, 2 }, GameCore.triggers[0]);
		assertEquals(0, GameCore.triggers[1][2]);
		// an open gate and a type-3 device
		assertArrayEquals(new short[] { 2, 11, 1, 0, 0, -1 }, GameCore.grid[4][2].state);
		assertEquals(16, GameCore.grid[3][0].actor.base);
		assertEquals(0, GameCore.cursorCol);
		assertEquals(0, GameCore.cursorRow);
		// getTrigger at (3,0) gives 1 as its first entry, while (0,0) gives -1.
		assertEquals(1, GameCore.getTrigger(3, 0)[0]);
		assertEquals(-1, GameCore.getTrigger(0, 0)[0]);
	}
}
