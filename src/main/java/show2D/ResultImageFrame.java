package show2D;

import main.Main;

/**
 * Shows a slice of the result image, Main.XorImage, in the colours of the 3D result window.
 */
public class ResultImageFrame extends ImageFrame {

	private static final long serialVersionUID = 1L;

	public ResultImageFrame(int x, int y, int z) {
		super("Result image 2D", Main.XorImage, x, y, z);
	}

	/**
	 * 5 red: registered only, 10 green: source only, 15 yellow: both, 0 black.
	 */
	protected int Colour(byte value) {
		// Compared as signed bytes; every other value, 0 included, is black.
		if (value == 5) return 0xff0000;
		if (value == 10) return 0x00ff00;
		if (value == 15) return 0xffff00;
		return 0;
	}
}
