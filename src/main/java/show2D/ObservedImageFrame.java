package show2D;

import main.Main;

/**
 * Shows a slice of the observed image, Main.ObservedImageData.
 */
public class ObservedImageFrame extends ImageFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the dimensions are passed on; the frame shows the array Main.ObservedImageData holds at
	 * construction.
	 */
	public ObservedImageFrame(int dimX, int dimY, int dimZ, int bitpix, int size) {
		super("Observed image 2D", Main.ObservedImageData, dimX, dimY, dimZ);
	}
}
