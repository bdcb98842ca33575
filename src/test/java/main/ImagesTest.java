/*
 * Tests how images get into the program through the main window: Analyze 7.5 files written by
 * Gui.WriteImage are opened as source or observed image, and the dimensions, voxel sizes, offsets
 * and voxel bytes left in Main are checked. Other tests cover the known transformation read from a
 * .txt beside the observed image, refusal of other files, generation from the transformation
 * fields, and the slice shown in the 2D window. All tests share the single Main window through
 * Gui.Start, so any field a test changes has to be set back for the tests after it.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import io.ReadImage;
import show2D.ImageFrame;

public class ImagesTest {

	/**
	 * 5 * 4 * 3 = 60 voxels.
	 */
	static final int[] DIM = { 5, 4, 3 };
	// an L in slice 1: (1,1) (2,1) (3,1) and (1,2)
	static final int[] L = new int[60];
	static {
		// Index k*20 + j*5 + i, so 26 is (1,1,1) and 31 is (1,2,1).
		L[26] = L[27] = L[28] = L[31] = 255;
	}

	@Before
	public void start() throws Exception {
		Gui.Start();
	}

	static ReadImage OpenSource(File hdr) throws Exception {
		Gui.ClickAndChoose("Open source image", hdr);
		return Main.sourceImage;
	}

	@Test
	public void opensAn8BitBigEndianSourceImageWithItsOffset() throws Exception {
		File hdr = Gui.WriteImage("be8", ByteOrder.BIG_ENDIAN, 8, DIM, new float[] { 1.5f, 1f, 2f }, "3 -2 5", L);
		ReadImage image = OpenSource(hdr);
		assertEquals(5, image.dimX);
		assertEquals(4, image.dimY);
		assertEquals(3, image.dimZ);
		assertEquals(1.5f, Main.sVx, 0);
		assertEquals(2f, Main.sVz, 0);
		assertArrayEquals(new int[] { 3, -2, 5 }, Main.SourceOffset);
		// 255 read into a signed byte is -1.
		assertEquals(-1, Main.imageData[26]);
		assertEquals(4, Count(Main.imageData));
		assertTrue(image.frame1.isShowing());
		assertTrue(Gui.Button("Generate observed image").isEnabled());
	}

	@Test
	public void opensA16BitLittleEndianObservedImageAsZeroOr255() throws Exception {
		int[] voxels = new int[60];
		// Both non-zero 16-bit values, 300 and 1, are expected to read as 255.
		voxels[0] = 300;
		voxels[59] = 1;
		File hdr = Gui.WriteImage("le16", ByteOrder.LITTLE_ENDIAN, 16, DIM, new float[] { 1f, 0.5f, 1f }, "", voxels);
		Gui.ClickAndChoose("Open observed image", hdr);
		assertEquals(5, Main.generatedObservedX);
		assertEquals(3, Main.generatedObservedZ);
		assertEquals(0.5f, Main.oVy, 0);
		// An empty description gives a zero offset.
		assertArrayEquals(new int[] { 0, 0, 0 }, Main.ObservedOffset);
		assertEquals(60, Main.ObservedImageData.length);
		assertEquals(-1, Main.ObservedImageData[0]);
		assertEquals(-1, Main.ObservedImageData[59]);
		assertEquals(2, Count(Main.ObservedImageData));
		// No le16.txt lies beside the header, so no transformation is known.
		assertFalse(Main.isTransformationKnown);
	}

	@Test
	public void readsTheKnownTransformationBesideTheObservedImage() throws Exception {
		File hdr = Gui.WriteImage("known", ByteOrder.BIG_ENDIAN, 8, DIM, new float[] { 1f, 1f, 1f }, "", L);
		// Four rows, read as a 4x4 matrix; 1.0E-5 checks that exponent notation is parsed.
		Files.write(new File(Gui.folder, "known.txt").toPath(), "0.0 -1.0 0.0 2.5\n1.0 0.0 0.0 1.0E-5\n0.0 0.0 1.0 3.0\n0.0 0.0 0.0 1.0\n".getBytes());
		Gui.ClickAndChoose("Open observed image", hdr);
		assertTrue(Main.isTransformationKnown);
		assertEquals(-1.0, Main.TransformationFromProperties.get(0, 1), 0);
		assertEquals(1.0E-5, Main.TransformationFromProperties.get(1, 3), 0);
		assertEquals(1.0, Main.TransformationFromProperties.get(3, 3), 0);
	}

	@Test
	public void refusesAFileThatIsNotHdrOrImgAndKeepsTheImage() throws Exception {
		ReadImage before = OpenSource(Gui.WriteImage("kept", ByteOrder.BIG_ENDIAN, 8, DIM, new float[] { 1f, 1f, 1f }, "", L));
		File notes = new File(Gui.folder, "notes.txt");
		Files.write(notes.toPath(), "1 2 3".getBytes());
		Gui.Click("Open source image");
		// Message must close the dialog before Done, since the click's action waits inside the
		// modal dialog until then.
		Gui.Choose(notes);
		assertEquals("Please select a hdr or img file!", Gui.Message());
		Gui.Done();
		assertSame(before, Main.sourceImage);
		Gui.Click("Open source image");
		Gui.Choose(null);
		Gui.Done();
		assertSame(before, Main.sourceImage);
	}

	@Test
	public void opensAnImageInAFolderWithADotInItsName() throws Exception {
		// The name already holds a dot, so the files are head.img.hdr and head.img.img; moving
		// them into a dotted folder checks the pairing by full name.
		File hdr = Gui.WriteImage("head.img", ByteOrder.BIG_ENDIAN, 8, DIM, new float[] { 1f, 1f, 1f }, "", L);
		File dotted = new File(Gui.folder, "scans.v2");
		dotted.mkdir();
		File moved = new File(dotted, "head.img.hdr");
		hdr.renameTo(moved);
		new File(Gui.folder, "head.img.img").renameTo(new File(dotted, "head.img.img"));
		ReadImage image = OpenSource(moved);
		assertEquals(4, image.dimY);
		assertEquals(4, Count(Main.imageData));
	}

	@Test
	public void generatesTheObservedImageFromTheTransformationProperties() throws Exception {
		OpenSource(Gui.WriteImage("gen", ByteOrder.BIG_ENDIAN, 8, DIM, new float[] { 1f, 1f, 1f }, "", L));
		// a quarter turn about z and a shift of (2, -1, 3)
		Properties("0", "-1", "0", "2", "1", "0", "0", "-1", "0", "0", "1", "3");
		Gui.Click("Generate observed image");
		Gui.Done();
		assertTrue(Main.isTransformationKnown);
		assertEquals(-1.0, Main.TransformationFromProperties.get(0, 1), 0);
		// The four L voxels of slice 1 map under (x, y, z) to (2 - y, x - 1, z + 3): (1,1,1) to
		// (1,0,4), (2,1,1) to (1,1,4), (3,1,1) to (1,2,4) and (1,2,1) to (0,0,4). That spans 2 x 3
		// x 1 voxels at offset (0,0,4), with bytes at indices j*2 + i = 1, 3, 5 and 0 set.
		assertEquals(2, Main.generatedObservedX);
		assertEquals(3, Main.generatedObservedY);
		assertEquals(1, Main.generatedObservedZ);
		assertArrayEquals(new int[] { 0, 0, 4 }, Main.ObservedOffset);
		assertArrayEquals(new byte[] { -1, -1, 0, -1, 0, -1 }, Main.ObservedImageData);
		assertTrue(Main.Observedframe.isShowing());
		assertTrue(Main.btnStartRegistration.isEnabled());
		Properties("1", "0", "0", "0", "0", "1", "0", "0", "0", "0", "1", "zero");
		Gui.Click("Generate observed image");
		assertEquals("Transformation properties: \"zero\" is not a number!", Gui.Message());
		Gui.Done();
		// The failed generation kept the previous observed image.
		assertEquals(2, Main.generatedObservedX);
		// Puts the fields back to the identity for later tests that share the window.
		Properties("1", "0", "0", "0", "0", "1", "0", "0", "0", "0", "1", "0");
	}

	@Test
	public void theSourceWindowShowsTheChosenSlice() throws Exception {
		ImageFrame frame = OpenSource(Gui.WriteImage("slices", ByteOrder.BIG_ENDIAN, 8, DIM, new float[] { 1f, 1f, 1f }, "", L)).frame1;
		// The slider starts in the middle slice, z / 2 = 1.
		assertEquals(1, Gui.All(frame, JSlider.class).get(0).getValue());
		// (1,2) belongs to the L in slice 1 but is empty in slice 2; (4,2) lies outside the L.
		assertEquals(0xffffff, Pixel(frame, 1, 2, 1));
		assertEquals(0, Pixel(frame, 1, 2, 2));
		assertEquals(0, Pixel(frame, 4, 2, 1));
	}

	static void Properties(String... values) throws Exception {
		// The twelve fields in row order, filled on the event thread.
		List<JTextField> fields = Gui.All(Gui.Group("Transformation properties"), JTextField.class);
		for (int i = 0; i < 12; i++) Gui.SetText(fields.get(i), values[i]);
	}

	/**
	 * The colour that the frame shows for voxel (i, j) of slice k, painted as on the screen.
	 */
	static int Pixel(final ImageFrame frame, int i, int j, final int k) throws Exception {
		// Painting the panel into an image checks the scaled drawing, not only the pixel buffer.
		final BufferedImage[] shot = new BufferedImage[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Gui.All(frame, JSlider.class).get(0).setValue(k);
				// The image panel is the first component added to the content pane.
				JComponent panel = (JComponent) frame.getContentPane().getComponent(0);
				shot[0] = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
				panel.paint(shot[0].getGraphics());
			}
		});
		// The same scale as ImageFrame: for 5 x 4 it is 400 / 5 = 80, so voxel (1,2) is sampled at
		// (120, 200), the centre of its square.
		int scale = Math.max(1, 400 / Math.max(frame.x, frame.y));
		return shot[0].getRGB(i * scale + scale / 2, j * scale + scale / 2) & 0xffffff;
	}

	static int Count(byte[] data) {
		int n = 0;
		for (byte b : data) if (b != 0) n++;
		return n;
	}
}
