/** One cell of the grid. */
public class Cell {
	// null without a device: type, orientation or 10 off / 11 on, frame, direction off, direction
	// on, gate countdown
	short[] state;
	// [11] the frame set of a type-0 device
	short[] data;
	/**
	 * The device on this cell; flip keeps its frame equal to state[2].
	 */
	Actor actor;
}
