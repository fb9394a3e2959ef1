/** A unit or a device on the grid. */
public class Actor {
	/**
	 * The grid cell; drawFrame centres the actor's frame on it.
	 */
	int col;
	int row;
	// units: their direction, 0 col+1, 1 row+1, 2 col-1, 3 row-1; devices: the frame shown
	int frame;
	// units: 0 moving, 1 arrived, 2 lost
	int status;
	// first frame in /actors.png
	int base;
}
