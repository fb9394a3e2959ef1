/*
 * Exercises GameCore's movement and device rules directly, with no key input. Levels come from
 * LevelFileTest.load, and step puts unit 0 on a cell and advances it once, so each check reads the
 * resulting direction, column or status. Status 0 means still moving, 1 arrived and 2 lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
	@Before
	public void setUp() {
		GameCore.initObjects();
	}

	// unit 0, put on a cell with a direction, after one step
	static Actor step(final int col, final int row, final int dir) {
		final Actor u = GameCore.units[0][0];
		u.col = col;
		u.row = row;
		u.frame = dir;
		// Clears any arrived or lost status left by an earlier step so the unit moves again.
		u.status = 0;
		GameCore.step(u);
		return u;
	}

	@Test
	public void eachDeviceTypeRoutesByItsState() {
		LevelFileTest.load(0);
		// The unit at (2,0) heading 0 enters the switch at (3,0); flip turns that switch on, and
		// the unit then leaves with direction 1.
		assertEquals("switch off: straight on", 0, step(2, 0, 0).frame);
		GameCore.flip(3, 0);
		assertEquals("switch on: turns", 1, step(2, 0, 0).frame);
		assertEquals("type 0 by its orientation", 1, step(6, 0, 0).frame);
		GameCore.grid[7][0].state[1] = 0;
		assertEquals(0, step(6, 0, 0).frame);
		LevelFileTest.load(1);
		// Type 3 routes the other way round: off it turns, on it goes straight.
		assertEquals("type 3 off", 1, step(2, 0, 0).frame);
		GameCore.flip(3, 0);
		assertEquals("type 3 on", 0, step(2, 0, 0).frame);
	}

	@Test
	public void anOpenGateClosesAfterAUnitAndThenHoldsUnits() {
		LevelFileTest.load(1);
		final short[] gate = GameCore.grid[4][2].state;
		assertEquals("the unit passes on", 0, step(3, 2, 0).frame);
		assertEquals(4, GameCore.units[0][0].col);
		// After the unit passes, GATE_TICKS - 1 more updates leave the gate at 11, open; the next
		// update sets it to 10, closed, and its actor frame to 0.
		for (int i = 1; i < GameCore.GATE_TICKS; ++i) {
			GameCore.updateGame();
		}
		assertEquals(11, gate[1]);
		GameCore.updateGame();
		assertEquals(10, gate[1]);
		assertEquals(0, GameCore.grid[4][2].actor.frame);
		// At the closed gate the unit stays in column 3 with status 0, held rather than lost.
		final Actor u = step(3, 2, 0);
		assertEquals("waits at the closed gate", 3, u.col);
		assertEquals(0, u.status);
	}

	@Test
	public void unitsAreLostOffTheTrackOrGridAndArriveOnExits() {
		LevelFileTest.load(0);
		assertEquals("off the grid", 2, step(7, 0, 0).status);
		assertEquals("onto ground", 2, step(0, 0, 1).status);
		// playerStats row 1 counts lost units, two after the two losses, and row 0 counts
		// arrivals; row 3, the step count, reads 1 after these three calls.
		assertEquals(2, GameCore.playerStats[1][0]);
		assertEquals(1, step(7, 1, 1).status);
		assertEquals(1, GameCore.playerStats[0][0]);
		assertEquals("steps", 1, GameCore.playerStats[3][0]);
	}

	@Test
	public void aMovingUnitBlocksItsCellAndItsLinkedSwitch() {
		LevelFileTest.load(0);
		final Actor u = GameCore.units[0][0];
		u.col = 3;
		u.row = 3;
		// A moving unit on (3,3) blocks that cell and the switch (3,0) linked to it; once its
		// status is 1 both are free, and toggleLinked sets (3,3) to 11.
		assertFalse(GameCore.canUse(3, 3));
		assertFalse(GameCore.canToggle(3, 0));
		u.status = 1;
		assertTrue(GameCore.canUse(3, 3));
		assertTrue(GameCore.canToggle(3, 0));
		GameCore.toggleLinked(3, 0);
		assertEquals(11, GameCore.grid[3][3].state[1]);
		assertEquals(1, GameCore.grid[3][3].actor.frame);
	}

	@Test
	public void triggersQueueAndApplyOneATick() {
		LevelFileTest.load(1);
		// Stepping from (3,0) in direction 1 fires a mode-1 trigger, which sets gameBusy.
		step(3, 0, 1);
		assertTrue("a unit entering fires a mode-1 trigger", GameCore.gameBusy);
		GameCore.fireTrigger(1);
		// Queued triggers take effect one per update: the first sets (3,2) to 11 and stays busy,
		// the second closes the gate at (4,2) and clears gameBusy.
		GameCore.updateGame();
		assertEquals(11, GameCore.grid[3][2].state[1]);
		assertTrue(GameCore.gameBusy);
		GameCore.updateGame();
		assertEquals(10, GameCore.grid[4][2].state[1]);
		assertFalse(GameCore.gameBusy);
	}
}
