package show2D;

import main.Main;

/**
 * Shows a slice of the source image, Main.imageData.
 */
public class SourceImageFrame extends ImageFrame {

	private static final long serialVersionUID = 1L;

	public SourceImageFrame(int dimX, int dimY, int dimZ, int bitpix, int size) {
		// Only the dimensions are passed on; the frame shows the array Main.imageData holds at
		// construction.
		super("Source image 2D", Main.imageData, dimX, dimY, dimZ);
	}
}
