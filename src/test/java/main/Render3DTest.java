/*
 * GUI tests for the 3D views. Each view is opened by clicking its box, and its frame is found by
 * title. The test screen-captures the canvas to count lit pixels, zooms with synthetic mouse-wheel
 * events, and checks that the count grows. Clicking the same box again closes the window. One test
 * also checks that a one-voxel observed image is scaled by its own voxel size.
 */
package main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteOrder;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class Render3DTest {

	static JFrame Showing(String title) throws Exception {
		// Polls up to 500 times at 20 ms, so it gives the window about ten seconds to show before
		// failing.
		for (int wait = 0; wait < 500; wait++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JFrame && ((JFrame) w).getTitle().equals(title)) return (JFrame) w;
			Thread.sleep(20);
		}
		throw new AssertionError("no window " + title);
	}

	/**
	 * The number of lit pixels on the window's canvas, once there are more than above: no channel
	 * is 0, as on a lit face, not on the black background or an unlit axis.
	 */
	static int Lit(JFrame frame, int above) throws Exception {
		// Assumes the drawing canvas is the content pane's first component.
		Component canvas = frame.getContentPane().getComponent(0);
		int lit = 0;
		// Captures every 100 ms, for at most 100 tries, until the count exceeds above. If it never
		// does, the last count is returned, so callers must assert on it.
		for (int wait = 0; wait < 100 && lit <= above; wait++) {
			Thread.sleep(100);
			BufferedImage shot = new Robot().createScreenCapture(new Rectangle(canvas.getLocationOnScreen(), canvas.getSize()));
			lit = 0;
			for (int y = 0; y < shot.getHeight(); y++)
				for (int x = 0; x < shot.getWidth(); x++) {
					int rgb = shot.getRGB(x, y);
					// A pixel counts only when red, green and blue are all nonzero. For example,
					// pure red 0xff0000 is not counted.
					if ((rgb & 0xff0000) != 0 && (rgb & 0xff00) != 0 && (rgb & 0xff) != 0) lit++;
				}
		}
		return lit;
	}

	/**
	 * Turns the mouse wheel towards the user over the canvas, which brings the camera nearer.
	 */
	static void Zoom(JFrame frame, final int notches) throws Exception {
		final Component canvas = frame.getContentPane().getComponent(0);
		// invokeAndWait delivers every notch on the event thread before Zoom returns, so the next
		// capture sees the zoomed view.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < notches; i++)
					canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
							MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
			}
		});
	}

	@Test
	public void eachBoxOpensItsWindowThatDrawsTheObjectAndClosesIt() throws Exception {
		Assume.assumeFalse("JOGL 2.2.4 has no natives for aarch64", "aarch64".equals(System.getProperty("os.arch")));
		Gui.Start();
		RegistrationTest.Register(false, false, RegistrationTest.C, -RegistrationTest.S, 0, 3, RegistrationTest.S, RegistrationTest.C, 0, -2, 0, 0, 1, 1);
		String[][] boxes = { { "Source image 3D", "Source Image 3D" }, { "Observed image 3D", "Observed image 3D" },
				{ "Source and observed image 3D", "Source and Observed image 3D - white: observed, transparent red: source" },
				{ "Result image 3D", "Result image 3D - red: registered, green: source, transparent yellow: overlapping" } };
		for (String[] box : boxes) {
			Gui.Click(box[0]);
			Gui.Done();
			JFrame frame = Showing(box[1]);
			// The first capture must exceed 20 lit pixels. After 30 notches of zoom, the count
			// must exceed that first value.
			int drawn = Lit(frame, 20);
			assertTrue(box[0], drawn > 20);
			Zoom(frame, 30);
			assertTrue(box[0], Lit(frame, drawn) > drawn);
			// A second click on the same box closes the window, which then is no longer
			// displayable.
			Gui.Click(box[0]);
			Gui.Done();
			assertFalse(box[0], frame.isDisplayable());
		}
	}

	/**
	 * The lit pixels of the observed image, one voxel of this size, in the source and observed
	 * window, seen from near.
	 */
	static int ObservedVoxel(float height, float depth) throws Exception {
		File hdr = Gui.WriteImage("voxel" + height, ByteOrder.BIG_ENDIAN, 8, new int[] { 1, 1, 1 }, new float[] { 1f, height, depth }, "", new int[] { 255 });
		Gui.ClickAndChoose("Open observed image", hdr);
		Gui.Click("Source and observed image 3D");
		Gui.Done();
		JFrame frame = Showing("Source and Observed image 3D - white: observed, transparent red: source");
		// 160 notches bring the camera close, so the single voxel covers many pixels.
		Zoom(frame, 160);
		int lit = Lit(frame, 100);
		Gui.Click("Source and observed image 3D");
		Gui.Done();
		return lit;
	}

	@Test
	public void theObservedImageIsDrawnWithItsOwnVoxelSize() throws Exception {
		Assume.assumeFalse("JOGL 2.2.4 has no natives for aarch64", "aarch64".equals(System.getProperty("os.arch")));
		Gui.Start();
		ImagesTest.OpenSource(Gui.WriteImage("voxel", ByteOrder.BIG_ENDIAN, 8, new int[] { 1, 1, 1 }, new float[] { 1f, 1f, 1f }, "", new int[] { 255 }));
		int cube = ObservedVoxel(1f, 1f);
		int tall = ObservedVoxel(3f, 3f);
		// The second voxel is three times larger in height and depth, so it must light more than
		// twice as many pixels as the unit cube.
		assertTrue(cube + " " + tall, tall > 2 * cube);
	}
}
