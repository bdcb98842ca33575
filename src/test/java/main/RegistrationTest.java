/*
 * Tests registration end to end. An asymmetric object is opened as the source image, an observed
 * image is generated from a known matrix, and the registration is run in affine, rigid or Jacobian
 * mode. Each result must match the matrix within tolerances and show its errors. Further tests
 * cover an unknown transformation, differing voxel sizes and offsets, saving and reopening the
 * result, and the colours of the result window.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import Jama.Matrix;

public class RegistrationTest {

	/**
	 * 24^3 = 13824 voxels.
	 */
	static final int N = 24;
	/**
	 * Cosine and sine of a 0.5 radian rotation.
	 */
	static final double C = Math.cos(0.5), S = Math.sin(0.5);

	@Before
	public void start() throws Exception {
		Gui.Start();
	}

	/**
	 * An asymmetric object: a bar with an arm along y at one end and a foot along -z in its middle.
	 */
	static int[] Object() {
		int[] voxels = new int[N * N * N];
		for (int k = 0; k < N; k++)
			for (int j = 0; j < N; j++)
				for (int i = 0; i < N; i++)
					if ((i >= 4 && i <= 17 && j >= 8 && j <= 12 && k >= 9 && k <= 13) || (i >= 4 && i <= 7 && j >= 13 && j <= 19 && k >= 9 && k <= 12)
							|| (i >= 11 && i <= 13 && j >= 8 && j <= 10 && k >= 5 && k <= 8))
						voxels[k * N * N + j * N + i] = 255;
		return voxels;
	}

	/**
	 * Opens the object as source image, its offset putting it round the origin.
	 */
	static File OpenObject() throws Exception {
		File hdr = Gui.WriteImage("object", ByteOrder.BIG_ENDIAN, 8, new int[] { N, N, N }, new float[] { 1f, 1f, 1f }, "-11 -12 -12", Object());
		ImagesTest.OpenSource(hdr);
		return hdr;
	}

	static void Options(boolean rigid, boolean jacobian) {
		// doClick toggles the box, so it is pressed only when its state differs from the one
		// wanted.
		if (Gui.Button("Rigid").isSelected() != rigid) Gui.Button("Rigid").doClick();
		if (Gui.Button("Jacobian").isSelected() != jacobian) Gui.Button("Jacobian").doClick();
	}

	/**
	 * Generates the observed image from the object and registers it.
	 */
	static void Register(boolean rigid, boolean jacobian, double... properties) throws Exception {
		OpenObject();
		String[] values = new String[12];
		// Double.toString writes text that the field parser reads back unchanged.
		for (int i = 0; i < 12; i++) values[i] = Double.toString(properties[i]);
		ImagesTest.Properties(values);
		Gui.Click("Generate observed image");
		Gui.Done();
		Options(rigid, jacobian);
		Gui.Click("Start registration");
		Gui.Done();
	}

	/**
	 * The result, in Main.resultMatrix and the result fields, is the transformation properties
	 * within these tolerances, and the errors are shown.
	 */
	static void AssertResult(double[] properties, double linear, double translation, double epsilon) {
		List<JTextField> fields = Gui.All(Gui.Group("Result"), JTextField.class);
		for (int i = 0; i < 12; i++) {
			double found = Main.resultMatrix[i / 4][i % 4];
			// Entries in column 3 are translations and get their own tolerance.
			assertEquals("entry " + i, properties[i], found, i % 4 == 3 ? translation : linear);
			// The field shows the value rounded to four decimals, for example cos 0.5 = 0.877583
			// as 0.8776.
			assertEquals(Math.round(found * 10000) / 10000.0, Double.parseDouble(fields.get(i).getText()), 0);
		}
		// substring(15) skips "Epsilon error: ".
		assertTrue(Main.lblEpsilonError.getText(), Double.parseDouble(Main.lblEpsilonError.getText().substring(15)) < epsilon);
		assertTrue(Main.lblGeometricError.getText(), Main.lblGeometricError.getText().matches("Delta error: [0-9.]+%  \\(\\d+ voxel difference\\)"));
		assertTrue(Gui.Button("Save result matrix").isEnabled());
		assertTrue(Gui.Button("Save registered image").isEnabled());
		assertTrue(Gui.Button("Result image 3D").isEnabled());
	}

	@Test
	public void affineRegistrationFindsTheGeneratedTransformation() throws Exception {
		// A 0.5 radian rotation about z and a shift of (3, -2, 1).
		double[] properties = { C, -S, 0, 3, S, C, 0, -2, 0, 0, 1, 1 };
		Register(false, false, properties);
		AssertResult(properties, 0.1, 0.5, 0.5);
		assertTrue(Main.lblNewLabel_3.getText().contains("pre-optimizer"));
		// The default of 3 orientations per axis gives 3^3 = 27.
		assertEquals("Number of scanned orientations: 27", Main.lblNumberOfScanned.getText());
	}

	@Test
	public void rigidRegistrationFindsARotation() throws Exception {
		// A rotation about y.
		double[] properties = { C, 0, S, 3, 0, 1, 0, -2, -S, 0, C, 1 };
		Register(true, false, properties);
		AssertResult(properties, 0.1, 0.5, 0.5);
		Matrix rotation = new Matrix(Main.resultMatrix).getMatrix(0, 2, 0, 2);
		// A rigid result must be a proper rotation: determinant 1 and R^T R = I.
		assertEquals(1, rotation.det(), 1e-9);
		assertEquals(0, rotation.transpose().times(rotation).minus(Matrix.identity(3, 3)).normInf(), 1e-9);
	}

	@Test
	public void jacobianRegistrationFindsAScaledTransformation() throws Exception {
		double[] properties = { 1.3, 0, 0, 3, 0, 1.2, 0, -2, 0, 0, 1.1, 1 };
		Register(false, true, properties);
		AssertResult(properties, 0.25, 0.5, 1);
		// the ratio of the object volumes
		double jacobian = ImagesTest.Count(Main.ObservedImageData) / (double) ImagesTest.Count(Main.imageData);
		// substring(10) skips "Jacobian: ".
		assertEquals(jacobian, Double.parseDouble(Main.lblJacobian.getText().substring(10)), 1e-6);
	}

	@Test
	public void anObservedImageWithoutItsTxtHasAnUnknownTransformation() throws Exception {
		File hdr = OpenObject();
		// The source image is opened again as the observed image, and no object.txt exists, so the
		// transformation is unknown and the result should be close to the identity.
		Gui.ClickAndChoose("Open observed image", hdr);
		Options(false, false);
		List<JTextField> fields = Gui.All(Gui.Group("Registration options"), JTextField.class);
		// "many" is not an integer, so the registration must not start.
		Gui.SetText(fields.get(0), "many");
		double[][] before = Main.resultMatrix;
		Gui.Click("Start registration");
		assertEquals("The iteration limit and the fval limit must be numbers!", Gui.Message());
		Gui.Done();
		assertSame(before, Main.resultMatrix);
		Gui.SetText(fields.get(0), "100");
		Gui.Click("Start registration");
		Gui.Done();
		assertEquals("Epsilon error: The original transformation matrix is unknown", Main.lblEpsilonError.getText());
		assertTrue(new Matrix(Main.resultMatrix).minus(Matrix.identity(4, 4)).normInf() < 0.01);
	}

	@Test
	public void anObservedImageWithItsOwnVoxelSizeRegistersInWorldUnits() throws Exception {
		OpenObject();
		// the same voxels stretched twice along y and z and shifted
		File observed = Gui.WriteImage("stretched", ByteOrder.BIG_ENDIAN, 8, new int[] { N, N, N }, new float[] { 1f, 2f, 2f }, "-5 -3 -6", Object());
		Gui.ClickAndChoose("Open observed image", observed);
		Options(false, false);
		Gui.Click("Start registration");
		Gui.Done();
		// Taking world coordinates as voxel size times (index + offset): y in the source is index
		// - 12, and in the observed image it is 2(index - 3) = 2y + 18. In the same way x gains 6
		// and z becomes 2z + 12.
		double[][] expected = { { 1, 0, 0, 6 }, { 0, 2, 0, 18 }, { 0, 0, 2, 12 } };
		for (int i = 0; i < 3; i++) assertArrayEquals(expected[i], Main.resultMatrix[i], 1e-6);
		assertTrue(Main.lblGeometricError.getText(), Main.lblGeometricError.getText().startsWith("Delta error: 0.0% "));
	}

	@Test
	public void savesTheResultAndReadsItBack() throws Exception {
		Register(false, false, C, -S, 0, 3, S, C, 0, -2, 0, 0, 1, 1);
		// the matrix, beside an observed image of the same name
		Gui.ClickAndChoose("Save result matrix", new File(Gui.folder, "observed"));
		List<String> rows = Files.readAllLines(new File(Gui.folder, "observed.txt").toPath());
		assertEquals(4, rows.size());
		assertEquals("0.0 0.0 0.0 1.0", rows.get(3));
		int[] voxels = new int[Main.ObservedImageData.length];
		// & 0xff turns the signed bytes back into values 0 to 255.
		for (int i = 0; i < voxels.length; i++) voxels[i] = Main.ObservedImageData[i] & 0xff;
		int[] offset = Main.ObservedOffset;
		File observed = Gui.WriteImage("observed", ByteOrder.BIG_ENDIAN, 8, new int[] { Main.generatedObservedX, Main.generatedObservedY,
				Main.generatedObservedZ }, new float[] { 1f, 1f, 1f }, offset[0] + " " + offset[1] + " " + offset[2], voxels);
		double[][] result = Main.resultMatrix;
		Gui.ClickAndChoose("Open observed image", observed);
		assertTrue(Main.isTransformationKnown);
		// The first three rows must come back exactly as saved.
		for (int i = 0; i < 3; i++) assertArrayEquals(result[i], Main.TransformationFromProperties.getArray()[i], 0);
		// the registered image, as a source image
		Gui.ClickAndChoose("Save registered image", new File(Gui.folder, "registered.img"));
		ImagesTest.OpenSource(new File(Gui.folder, "registered.img.hdr"));
		assertEquals(Main.RegSize[0], Main.sourceImage.dimX);
		assertEquals(Main.RegSize[1], Main.sourceImage.dimY);
		assertEquals(Main.RegSize[2], Main.sourceImage.dimZ);
		assertArrayEquals(Main.RegOffset, Main.SourceOffset);
		assertEquals(Main.XorImage.length, Main.imageData.length);
		for (int i = 0; i < Main.XorImage.length; i++)
			assertEquals(Main.XorImage[i] == 5 || Main.XorImage[i] == 15 ? -1 : 0, Main.imageData[i]);
	}

	@Test
	public void theResultWindowShowsTheOverlapInColour() throws Exception {
		Register(false, false, C, -S, 0, 3, S, C, 0, -2, 0, 0, 1, 1);
		// Pairs of a voxel code and the colour expected for it.
		int[] colours = { 5, 0xff0000, 10, 0x00ff00, 15, 0xffff00, 0, 0 };
		int x = Main.XorFrame.x, y = Main.XorFrame.y;
		for (int c = 0; c < colours.length; c += 2) {
			int index = 0;
			while (Main.XorImage[index] != colours[c]) index++;
			// The first voxel with each code is found, and its index is split into (i, j, k); for
			// example, with x = y = 10, index 234 is (4, 3, 2).
			assertEquals(colours[c + 1], ImagesTest.Pixel(Main.XorFrame, index % x, index / x % y, index / (x * y)));
		}
	}
}
