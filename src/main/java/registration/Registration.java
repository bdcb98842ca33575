/*
 * Registers an observed 3D voxel object onto a source object by matching geometric moments. The
 * constructor copies image sizes, offsets and voxel sizes from Main and runs
 * Scale_CalculateMoments. If a reference matrix is known, it then scores the result, and finally
 * it hands the matrix to the result-image generator. Scale_CalculateMoments runs the SourceEq and
 * ObservedEq workers in parallel twice. The first pass counts object voxels and finds bounding
 * boxes; the second, once a common scale and a volume ratio are set, sums normalized moments up to
 * third order. Those sums feed a Levenberg–Marquardt search from a grid of start orientations, and
 * the best fit is refined and converted into a source-world to observed-world matrix in finRes.
 */
package registration;

import Jama.Matrix;

import generate.GenerateResultImage;

import dorlaLor.LM;
import dorlaLor.LMfunc;
import dorlaLor.MyFunction;

import main.Main;

public class Registration {

	/**
	 * Counts of nonzero voxels, filled by the first worker pass and used for the volume ratio and
	 * for mu and imu.
	 */
	public double sourceObjectPnumber = 0;
	public double observedObjectPnumber = 0;

	/**
	 * Bounding box of the source object voxels in world units, (index + offset) * voxel size; the
	 * constructor seeds minima with MAX_VALUE and maxima with -MAX_VALUE so the first object voxel
	 * sets both ends.
	 */
	public double minSourceX;
	public double minSourceY;
	public double minSourceZ;
	public double maxSourceX;
	public double maxSourceY;
	public double maxSourceZ;

	public double minObservedX;
	public double minObservedY;
	public double minObservedZ;
	public double maxObservedX;
	public double maxObservedY;
	public double maxObservedZ;

	/**
	 * Box midpoints; the second pass subtracts them so the moments are taken about the centre of
	 * each object's box.
	 */
	public double midSX;
	public double midSY;
	public double midSZ;

	public double midOX;
	public double midOY;
	public double midOZ;

	/**
	 * Largest box extent over both objects and all three axes; because |coordinate - midpoint| is
	 * at most half an extent, every normalized coordinate lies in [-0.5, 0.5].
	 */
	public double scale;
	public double sx;
	public double sy;
	public double sz;
	/**
	 * Ratio of object volumes (voxel count times voxel volume, observed over source), or 1 when
	 * Main.isJacobian is off; iJacobi is its reciprocal.
	 */
	public double Jacobi;
	public double iJacobi;

	/**
	 * Source moment sums over normalized coordinates, named by powers (px2py sums x*x*y); the
	 * second SourceEq pass adds into them and then multiplies all 19 by Jacobi.
	 */
	public static double px = 0.0;
	public static double py = 0.0;
	public static double pz = 0.0;

	public static double px2 = 0.0;
	public static double pxpy = 0.0;
	public static double pxpz = 0.0;
	public static double py2 = 0.0;
	public static double pypz = 0.0;
	public static double pz2 = 0.0;
	public static double pxpz2 = 0.0;
	public static double pypz2 = 0.0;
	public static double px2py = 0.0;
	public static double py2pz = 0.0;
	public static double px2pz = 0.0;
	public static double pxpy2 = 0.0;
	public static double pxpypz = 0.0;
	public static double py3 = 0.0;
	public static double px3 = 0.0;
	public static double pz3 = 0.0;

	/**
	 * Observed moment sums multiplied by iJacobi, written by the second ObservedEq pass as the
	 * right-hand side of the inverse equations.
	 */
	public static double ipx = 0.0;
	public static double ipy = 0.0;
	public static double ipz = 0.0;

	public static double ipx2 = 0.0;
	public static double ipxpy = 0.0;
	public static double ipxpz = 0.0;
	public static double ipy2 = 0.0;
	public static double ipypz = 0.0;
	public static double ipz2 = 0.0;
	public static double ipxpz2 = 0.0;
	public static double ipypz2 = 0.0;
	public static double ipx2py = 0.0;
	public static double ipy2pz = 0.0;
	public static double ipx2pz = 0.0;
	public static double ipxpy2 = 0.0;
	public static double ipxpypz = 0.0;
	public static double ipy3 = 0.0;
	public static double ipx3 = 0.0;
	public static double ipz3 = 0.0;

	/**
	 * Raw observed moment sums, accumulated with += by the second ObservedEq pass and left
	 * unscaled.
	 */
	public static double qx = 0.0;
	public static double qy = 0.0;
	public static double qz = 0.0;

	/**
	 * Set to the observed object voxel count before the optimizer runs; imu holds the source
	 * count.
	 */
	public static double mu = 0.0;

	public static double qx2 = 0.0;
	public static double qxqy = 0.0;
	public static double qxqz = 0.0;
	public static double qy2 = 0.0;
	public static double qyqz = 0.0;
	public static double qz2 = 0.0;
	public static double qxqz2 = 0.0;
	public static double qyqz2 = 0.0;
	public static double qx2qy = 0.0;
	public static double qy2qz = 0.0;
	public static double qx2qz = 0.0;
	public static double qxqy2 = 0.0;
	public static double qxqyqz = 0.0;
	public static double qy3 = 0.0;
	public static double qx3 = 0.0;
	public static double qz3 = 0.0;

	/**
	 * Unscaled copies of the source sums, taken just before the p sums are multiplied by Jacobi.
	 */
	public static double iqx = 0.0;
	public static double iqy = 0.0;
	public static double iqz = 0.0;

	public static double imu = 0.0;

	public static double iqx2 = 0.0;
	public static double iqxqy = 0.0;
	public static double iqxqz = 0.0;
	public static double iqy2 = 0.0;
	public static double iqyqz = 0.0;
	public static double iqz2 = 0;
	public static double iqxqz2 = 0;
	public static double iqyqz2 = 0;
	public static double iqx2qy = 0;
	public static double iqy2qz = 0;
	public static double iqx2qz = 0;

	public static double iqxqy2 = 0;
	public static double iqxqyqz = 0;
	public static double iqy3 = 0;
	public static double iqx3 = 0;
	public static double iqz3 = 0;

	/**
	 * Copies of the first, second and third pure powers per axis, forward (eq) and inverse (ieq),
	 * placed into the optimizer's target vector.
	 */
	public static double eq1_x_r = 0.0;
	public static double eq2_x_r = 0.0;
	public static double eq3_x_r = 0.0;

	public static double eq1_y_r = 0.0;
	public static double eq2_y_r = 0.0;
	public static double eq3_y_r = 0.0;

	public static double eq1_z_r = 0.0;
	public static double eq2_z_r = 0.0;
	public static double eq3_z_r = 0.0;

	public static double ieq1_x_r = 0.0;
	public static double ieq2_x_r = 0.0;
	public static double ieq3_x_r = 0.0;

	public static double ieq1_y_r = 0.0;
	public static double ieq2_y_r = 0.0;
	public static double ieq3_y_r = 0.0;

	public static double ieq1_z_r = 0.0;
	public static double ieq2_z_r = 0.0;
	public static double ieq3_z_r = 0.0;

	/**
	 * Static copies of image sizes, offsets and voxel sizes, set by the constructor before any
	 * worker thread starts and read inside the loops.
	 */
	static int x1 = 0;
	static int y1 = 0;
	static int z1 = 0;
	static int offsX = 0;
	static int offsY = 0;
	static int offsZ = 0;
	static int x2 = 0;
	static int y2 = 0;
	static int z2 = 0;
	static int offoX = 0;
	static int offoY = 0;
	static int offoZ = 0;
	static double vsX = 0;
	static double vsY = 0;
	static double vsZ = 0;
	static double voX = 0;
	static double voY = 0;
	static double voZ = 0;

	/**
	 * Lowest optimizer error seen during the grid scan; after the final refinement it holds that
	 * run's error.
	 */
	double fvalmin = Double.MAX_VALUE;
	int mainIterCount;
	int totalIter;
	double cx1, cx2, cx3, sx1, sx2, sx3;
	Matrix finRes;
	double epsilon;
	/**
	 * Homogeneous 4x4 fit in normalized coordinates; both branches set the bottom row to 0 0 0 1.
	 */
	double[][] res = new double[4][4];

	/**
	 * Runs a full registration. Scale_CalculateMoments must come first because EpsilonError and
	 * GenerateResultImage both read the finRes it produces.
	 */
	public Registration() {

		// Reset the accumulated moments and bounding boxes
		sourceObjectPnumber = 0.0;
		observedObjectPnumber = 0.0;
		// These fields are static and persist across instances, and the second worker pass adds to
		// them with +=, so they must be zeroed here; the i-prefixed fields are assigned outright
		// and need no reset.
		px = 0.0;
		py = 0.0;
		pz = 0.0;
		px2 = 0.0;
		pxpy = 0.0;
		pxpz = 0.0;
		py2 = 0.0;
		pypz = 0.0;
		pz2 = 0.0;
		pxpz2 = 0.0;
		pypz2 = 0.0;
		px2py = 0.0;
		py2pz = 0.0;
		px2pz = 0.0;
		pxpy2 = 0.0;
		pxpypz = 0.0;
		py3 = 0.0;
		px3 = 0.0;
		pz3 = 0.0;
		qx = 0.0;
		qy = 0.0;
		qz = 0.0;
		mu = 0.0;
		qx2 = 0.0;
		qxqy = 0.0;
		qxqz = 0.0;
		qy2 = 0.0;
		qyqz = 0.0;
		qz2 = 0.0;
		qxqz2 = 0.0;
		qyqz2 = 0.0;
		qx2qy = 0.0;
		qy2qz = 0.0;
		qx2qz = 0.0;
		qxqy2 = 0.0;
		qxqyqz = 0.0;
		qy3 = 0.0;
		qx3 = 0.0;
		qz3 = 0.0;
		// If an image has no object voxel, its bounds keep these sentinel values.
		minObservedZ = Double.MAX_VALUE;
		minObservedY = Double.MAX_VALUE;
		minObservedX = Double.MAX_VALUE;
		minSourceZ = Double.MAX_VALUE;
		minSourceY = Double.MAX_VALUE;
		minSourceX = Double.MAX_VALUE;
		maxObservedZ = -Double.MAX_VALUE;
		maxObservedY = -Double.MAX_VALUE;
		maxObservedX = -Double.MAX_VALUE;
		maxSourceZ = -Double.MAX_VALUE;
		maxSourceY = -Double.MAX_VALUE;
		maxSourceX = -Double.MAX_VALUE;

		// Source dimensions come from the loaded image, while observed dimensions come from Main's
		// generated sizes; both also define the flat index order the workers walk.
		x1 = Main.sourceImage.dimX;
		y1 = Main.sourceImage.dimY;
		z1 = Main.sourceImage.dimZ;
		vsX = Main.sVx;
		vsY = Main.sVy;
		vsZ = Main.sVz;
		offsX = Main.SourceOffset[0];
		offsY = Main.SourceOffset[1];
		offsZ = Main.SourceOffset[2];

		x2 = Main.generatedObservedX;
		y2 = Main.generatedObservedY;
		z2 = Main.generatedObservedZ;
		offoX = Main.ObservedOffset[0];
		offoY = Main.ObservedOffset[1];
		offoZ = Main.ObservedOffset[2];
		voX = Main.oVx;
		voY = Main.oVy;
		voZ = Main.oVz;

		Main.lblConsumedCpuTime.setText("Consumed CPU time:");
		Main.lblNewLabel_4.setText("Algebraic error:");
		Main.lblGeometricError.setText("Delta error:");
		Main.lblNewLabel_3.setText("Number of iterations:");

		// Placeholders shown until Scale_CalculateMoments writes the rounded matrix entries.
		Main.textField_R11.setText("?");
		Main.textField_R12.setText("?");
		Main.textField_R13.setText("?");
		Main.textField_R14.setText("?");
		Main.textField_R21.setText("?");
		Main.textField_R22.setText("?");
		Main.textField_R23.setText("?");
		Main.textField_R24.setText("?");
		Main.textField_R31.setText("?");
		Main.textField_R32.setText("?");
		Main.textField_R33.setText("?");
		Main.textField_R34.setText("?");

		// Perform registration
		Main.frame.SetMainTitile(" - Performing registration...");
		long start, end;

		start = System.currentTimeMillis(); // Start
		Scale_CalculateMoments();
		end = System.currentTimeMillis(); // Stop

		Main.frame.SetMainTitile(" - Performing registration... finished! (" + (end - start) / 1000.0 + " sec)");
		Main.lblConsumedCpuTime.setText("Consumed CPU time: " + (end - start) / 1000.0 + " sec");

		// Calculate Epsilon Error (if geometry is known)
		if (Main.isTransformationKnown) {
			long start2, end2;
			start2 = System.currentTimeMillis(); // Start
			// Runs only when Main has a reference matrix to compare with.
			EpsilonError();
			end2 = System.currentTimeMillis(); // Stop
			Main.epsilonErrorTime = (end2 - start2) / 1000.0f;
		} else {
			Main.lblEpsilonError.setText("Epsilon error: The original transformation matrix is unknown");
		}

		// Builds the result image with the observed grid sizes and the finished world-to-world
		// matrix.
		GenerateResultImage g = new GenerateResultImage(Main.generatedObservedX, Main.generatedObservedY, Main.generatedObservedZ, finRes);
		g.GenerateImage();
		Main.lblSourceImageRead.setText("Source image read time: " + Main.sourceReadTime + " sec");
		Main.lblNewLabel_5.setText("Observed image read/generation time: " + Main.observedGenReadTime + " sec");
		Main.lblResultImageGeneration.setText("Result image generation time: " + Main.resultGenTime + " sec");
		Main.lblLmaOptimzerTime.setText("Levenberg \u2013 Marquardt optimzer time: " + Main.optimizerTime + " sec");
		Main.lblTotalRegistrationTime.setText("Total registration time: " + (end - start) / 1000.0 + " sec");
		Main.lblConstructionTimeOf.setText("Construction time of the equations: " + Main.equtationsTime + " sec");
		Main.lblEpsilonErrorCalculation.setText("Epsilon error calculation time: " + Main.epsilonErrorTime + " sec");

	}

	// Epsilon Error

	public void EpsilonError() {
		// Computes the mean, over source object voxels, of the distance between where the
		// reference matrix and finRes send each voxel's world position.
		double vx = Main.sVx;
		double vy = Main.sVy;
		double vz = Main.sVz;
		int x1 = Main.sourceImage.dimX;
		int y1 = Main.sourceImage.dimY;
		int z1 = Main.sourceImage.dimZ;
		int offsX = Main.SourceOffset[0];
		int offsY = Main.SourceOffset[1];
		int offsZ = Main.SourceOffset[2];

		Matrix T1 = Matrix.identity(4, 4);
		T1.set(0, 0, vx);
		T1.set(1, 1, vy);
		T1.set(2, 2, vz);

		// Multiplying on the right by diag(vx, vy, vz, 1) scales each column by a voxel size, so
		// applying diff to (i+offsX, j+offsY, k+offsZ, 1) equals applying (reference - finRes) to
		// the voxel's world point.
		Matrix diff = Main.TransformationFromProperties.minus(finRes);

		diff = diff.times(T1);

		double[][] Difference = diff.getArray();

		double count = 0.0;

		// Rows are evaluated incrementally rather than by multiplication: the start values cover
		// the offset and each loop step adds one column. For example, with offsX = 10 and i = 2,
		// t11x = 10*D00 + 2*D00 = 12*D00.
		double initT11x = offsX * Difference[0][0];
		double initT21x = offsX * Difference[1][0];
		double initT31x = offsX * Difference[2][0];

		double initT12y = offsY * Difference[0][1];
		double initT22y = offsY * Difference[1][1];
		double initT32y = offsY * Difference[2][1];

		// The translation column is folded into the z term once, so it is not added per voxel.
		double t13z = Difference[0][3] + offsZ * Difference[0][2];
		double t23z = Difference[1][3] + offsZ * Difference[1][2];
		double t33z = Difference[2][3] + offsZ * Difference[2][2];

		epsilon = 0.0;

		double t11x, t21x, t31x;
		double t12y, t22y, t32y;

		int index = 0;

		for (int k = 0; k < z1; k++) {
			t12y = initT12y;
			t22y = initT22y;
			t32y = initT32y;
			for (int j = 0; j < y1; j++) {
				t11x = initT11x;
				t21x = initT21x;
				t31x = initT31x;
				for (int i = 0; i < x1; i++) {
					// The index runs x fastest, then y, then z, matching index = i + x1*(j + y1*k)
					// in the flat image array.
					if (Main.imageData[index] != 0) {

						count++;

						double srcX = t11x + t12y + t13z;

						double srcY = t21x + t22y + t23z;

						double srcZ = t31x + t32y + t33z;

						epsilon += Math.sqrt(srcX * srcX + srcY * srcY + srcZ * srcZ);
					}
					t11x += Difference[0][0]; // t11*i
					t21x += Difference[1][0]; // t21*i
					t31x += Difference[2][0]; // t31*i
					index++;
				}
				t12y += Difference[0][1]; // t12*j
				t22y += Difference[1][1];
				t32y += Difference[2][1];
			}

			t13z += Difference[0][2]; // t13*k
			t23z += Difference[1][2];
			t33z += Difference[2][2]; // t33*k
		}

		// With no nonzero source voxel, count stays 0 and this becomes 0/0, giving NaN.
		epsilon /= count;

		// Rounds to six decimals, e.g. 0.12345678 * 1e6 rounds to 123457, shown as 0.123457.
		Main.lblEpsilonError.setText("Epsilon error: " + (double) Math.round(epsilon * 1000000) / 1000000);
	}

	/**
	 * Source-side worker. Mode 0 counts object voxels and finds the box; any other mode sums
	 * normalized moments. That mode reads midS, scale and Jacobi, so it must run after mode 0 and
	 * after Scale_CalculateMoments sets those values.
	 */
	public class SourceEq implements Runnable {

		int mode;

		public SourceEq(int mode) {
			this.mode = mode;
		}

		public void run() {

			if (mode == 0) {

				double puffi, puffj, puffk;

				int index = 0;

				for (int k = 0; k < z1; k++) {
					for (int j = 0; j < y1; j++) {
						for (int i = 0; i < x1; i++) {
							if (Main.imageData[index] != 0) {
								// The two workers write disjoint fields (source or observed
								// bounds, counts and sums), so running them in parallel shares no
								// accumulator.
								sourceObjectPnumber++;
								puffi = (i + offsX) * vsX;
								puffj = (j + offsY) * vsY;
								puffk = (k + offsZ) * vsZ;
								if (puffi < minSourceX)
									minSourceX = puffi;
								if (puffj < minSourceY)
									minSourceY = puffj;
								if (puffk < minSourceZ)
									minSourceZ = puffk;

								if (puffi > maxSourceX)
									maxSourceX = puffi;
								if (puffj > maxSourceY)
									maxSourceY = puffj;
								if (puffk > maxSourceZ)
									maxSourceZ = puffk;
							}
							index++;
						}

					}
				}

				midSX = (maxSourceX + minSourceX) / 2.0;
				midSY = (maxSourceY + minSourceY) / 2.0;
				midSZ = (maxSourceZ + minSourceZ) / 2.0;

			} else {
				int index = 0;

				double pufferX, pufferY, pufferZ;
				double pufferX2, pufferY2, pufferZ2;

				for (int k = 0; k < z1; k++) {
					for (int j = 0; j < y1; j++) {
						for (int i = 0; i < x1; i++) {
							if (Main.imageData[index] != 0) {
								// Example: i=5, offsX=0, vsX=2, midSX=30 and scale=100 give (10 -
								// 30)/100 = -0.2.
								pufferX = ((i + offsX) * vsX - midSX) / scale;
								pufferY = ((j + offsY) * vsY - midSY) / scale;
								pufferZ = ((k + offsZ) * vsZ - midSZ) / scale;

								pufferX2 = pufferX * pufferX;
								pufferY2 = pufferY * pufferY;
								pufferZ2 = pufferZ * pufferZ;

								// Together these make 19 sums: 3 first-order, 6 second-order and
								// 10 third-order moments.
								px += pufferX;
								px2 += pufferX2;
								px3 += pufferX2 * pufferX;
								px2py += pufferX2 * pufferY;
								px2pz += pufferX2 * pufferZ;
								py += pufferY;
								py2 += pufferY2;
								py3 += pufferY2 * pufferY;
								pxpy2 += pufferX * pufferY2;
								py2pz += pufferY2 * pufferZ;
								pxpy += pufferX * pufferY;
								pz += pufferZ;
								pz2 += pufferZ2;
								pz3 += pufferZ2 * pufferZ;
								pxpz += pufferX * pufferZ;
								pypz += pufferY * pufferZ;
								pxpz2 += pufferX * pufferZ2;
								pypz2 += pufferY * pufferZ2;
								pxpypz += pufferX * pufferY * pufferZ;
							}

							index++;
						}
					}
				}

				// The copies must be taken before the scaling below, so the inverse equations see
				// the source sums without the Jacobi factor.
				iqx = px;
				iqx2 = px2;
				iqx3 = px3;
				iqx2qy = px2py;
				iqx2qz = px2pz;
				iqy = py;
				iqy2 = py2;
				iqy3 = py3;
				iqxqy2 = pxpy2;
				iqy2qz = py2pz;
				iqxqy = pxpy;
				iqz = pz;
				iqz2 = pz2;
				iqz3 = pz3;
				iqxqz = pxpz;
				iqyqz = pypz;
				iqxqz2 = pxpz2;
				iqyqz2 = pypz2;
				iqxqyqz = pxpypz;

				px *= Jacobi;
				px2 *= Jacobi;
				px3 *= Jacobi;
				px2py *= Jacobi;
				px2pz *= Jacobi;
				py *= Jacobi;
				py2 *= Jacobi;
				py3 *= Jacobi;
				pxpy2 *= Jacobi;
				py2pz *= Jacobi;
				pxpy *= Jacobi;
				pz *= Jacobi;
				pz2 *= Jacobi;
				pz3 *= Jacobi;
				pxpz *= Jacobi;
				pypz *= Jacobi;
				pxpz2 *= Jacobi;
				pypz2 *= Jacobi;
				pxpypz *= Jacobi;
			}
		}
	}

	/**
	 * Observed-side mirror of SourceEq over ObservedImageData, using the observed grid, offsets,
	 * voxel sizes and midpoints.
	 */
	public class ObservedEq implements Runnable {

		int mode;

		public ObservedEq(int mode) {
			this.mode = mode;
		}

		public void run() {

			if (mode == 0) {
				double puffi, puffj, puffk;

				int index = 0;

				for (int k = 0; k < z2; k++) {
					for (int j = 0; j < y2; j++) {
						for (int i = 0; i < x2; i++) {
							if (Main.ObservedImageData[index] != 0) {
								observedObjectPnumber++;
								puffi = (i + offoX) * voX;
								puffj = (j + offoY) * voY;
								puffk = (k + offoZ) * voZ;
								if (puffi < minObservedX)
									minObservedX = puffi;
								if (puffj < minObservedY)
									minObservedY = puffj;
								if (puffk < minObservedZ)
									minObservedZ = puffk;

								if (puffi > maxObservedX)
									maxObservedX = puffi;
								if (puffj > maxObservedY)
									maxObservedY = puffj;
								if (puffk > maxObservedZ)
									maxObservedZ = puffk;
							}
							index++;
						}
					}
				}

				midOX = (maxObservedX + minObservedX) / 2;
				midOY = (maxObservedY + minObservedY) / 2;
				midOZ = (maxObservedZ + minObservedZ) / 2;

			} else {
				int index = 0;
				double pufferX, pufferY, pufferZ;
				double pufferX2, pufferY2, pufferZ2;

				for (int k = 0; k < z2; k++) {
					for (int j = 0; j < y2; j++) {
						for (int i = 0; i < x2; i++) {
							if (Main.ObservedImageData[index] != 0) {
								pufferX = ((i + offoX) * voX - midOX) / scale;
								pufferY = ((j + offoY) * voY - midOY) / scale;
								pufferZ = ((k + offoZ) * voZ - midOZ) / scale;

								pufferX2 = pufferX * pufferX;
								pufferY2 = pufferY * pufferY;
								pufferZ2 = pufferZ * pufferZ;

								qx += pufferX;
								qx2 += pufferX2;
								qx3 += pufferX2 * pufferX;
								qx2qy += pufferX2 * pufferY;
								qx2qz += pufferX2 * pufferZ;
								qy += pufferY;
								qy2 += pufferY2;
								qy3 += pufferY2 * pufferY;
								qxqy2 += pufferX * pufferY2;
								qy2qz += pufferY2 * pufferZ;
								qxqy += pufferX * pufferY;
								qz += pufferZ;
								qz2 += pufferZ2;
								qz3 += pufferZ2 * pufferZ;
								qxqz += pufferX * pufferZ;
								qyqz += pufferY * pufferZ;
								qxqz2 += pufferX * pufferZ2;
								qyqz2 += pufferY * pufferZ2;
								qxqyqz += pufferX * pufferY * pufferZ;
							}
							index++;
						}
					}
				}

				// Unlike the source side, the raw q sums stay unscaled and only the ip copies
				// carry the factor.
				ipx = iJacobi * qx;
				ipx2 = iJacobi * qx2;
				ipx3 = iJacobi * qx3;
				ipx2py = iJacobi * qx2qy;
				ipx2pz = iJacobi * qx2qz;
				ipy = iJacobi * qy;
				ipy2 = iJacobi * qy2;
				ipy3 = iJacobi * qy3;
				ipxpy2 = iJacobi * qxqy2;
				ipy2pz = iJacobi * qy2qz;
				ipxpy = iJacobi * qxqy;
				ipz = iJacobi * qz;
				ipz2 = iJacobi * qz2;
				ipz3 = iJacobi * qz3;
				ipxpz = iJacobi * qxqz;
				ipypz = iJacobi * qyqz;
				ipxpz2 = iJacobi * qxqz2;
				ipypz2 = iJacobi * qyqz2;
				ipxpypz = iJacobi * qxqyqz;
			}
		}
	}

	public void Scale_CalculateMoments() {
		// Timed in two spans: building the equations (both worker pass pairs), then the optimizer
		// and the matrix conversion.
		long start3, end3;

		start3 = System.currentTimeMillis(); // Start

		SourceEq t1 = new SourceEq(0);
		Thread t11 = new Thread(t1);
		t11.start();

		ObservedEq t2 = new ObservedEq(0);
		Thread t22 = new Thread(t2);
		t22.start();

		try {
			// Both joins must finish before the bounds are read; the join also makes the workers'
			// field writes visible to this thread.
			t11.join();
			t22.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Example: x extents 100 and 120, y 80 and 90, z 50 and 60 give sx=120, sy=90, sz=60, so
		// scale=120 for both objects.
		sx = Math.max(maxSourceX - minSourceX, maxObservedX - minObservedX);
		sy = Math.max(maxSourceY - minSourceY, maxObservedY - minObservedY);
		sz = Math.max(maxSourceZ - minSourceZ, maxObservedZ - minObservedZ);
		scale = Math.max(Math.max(sx, sy), sz);

		if (Main.isJacobian) {
			// Example: 2000 observed voxels against 1000 source voxels, all with voxel volume 1,
			// give Jacobi = 2.0 and iJacobi = 0.5.
			Jacobi = (observedObjectPnumber * voX * voY * voZ) / (sourceObjectPnumber * vsX * vsY * vsZ);
			iJacobi = 1.0 / Jacobi;
			Main.lblJacobian.setText("Jacobian: " + (double) Math.round(Jacobi * 1000000) / 1000000);
		} else {
			Jacobi = 1;
			iJacobi = 1;
			Main.lblJacobian.setText("Jacobian: " + Jacobi);
		}

		mu = observedObjectPnumber;
		imu = sourceObjectPnumber;

		// The second pass needs the scale, midpoints and Jacobi computed above, which is why the
		// two passes are not merged.
		SourceEq t3 = new SourceEq(1);
		Thread t33 = new Thread(t3);
		t33.start();

		ObservedEq t4 = new ObservedEq(1);
		Thread t44 = new Thread(t4);
		t44.start();

		try {
			t33.join();
			t44.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Objective Equations Right Hand Side
		eq1_x_r = px;
		eq2_x_r = px2;
		eq3_x_r = px3;

		eq1_y_r = py;
		eq2_y_r = py2;
		eq3_y_r = py3;

		eq1_z_r = pz;
		eq2_z_r = pz2;
		eq3_z_r = pz3;

		// Inverse Objective Equations Right Hand Side

		ieq1_x_r = ipx;
		ieq2_x_r = ipx2;
		ieq3_x_r = ipx3;

		ieq1_y_r = ipy;
		ieq2_y_r = ipy2;
		ieq3_y_r = ipy3;

		ieq1_z_r = ipz;
		ieq2_z_r = ipz2;
		ieq3_z_r = ipz3;

		end3 = System.currentTimeMillis(); // Stop
		Main.equtationsTime = (end3 - start3) / 1000.0f;

		// Core
		long start4, end4;
		start4 = System.currentTimeMillis(); // Start

		Matrix rotX_mtx = Matrix.identity(4, 4);
		Matrix rotY_mtx = Matrix.identity(4, 4);
		Matrix rotZ_mtx = Matrix.identity(4, 4);
		Matrix rot_mtx = Matrix.identity(4, 4);

		// a holds 12 affine parameters (the first three matrix rows, row-major) and a2 holds 6
		// rigid ones (three angles, three translations); x and x2 keep the best start found.
		LMfunc f = new MyFunction();
		double a[] = new double[12], x[] = new double[12];

		double a2[] = new double[6], x2[] = new double[6];

		// The order is fixed: 19 forward moments followed by 19 inverse moments. MyFunction
		// expects this layout, so the order must not change without matching changes
		// there.
		double y[] = { eq1_x_r, eq2_x_r, eq3_x_r, eq1_y_r, eq2_y_r, eq3_y_r, eq1_z_r, eq2_z_r, eq3_z_r, pxpy, pxpz, pypz, px2py,
				px2pz, py2pz, pxpy2, pxpz2, pypz2, pxpypz, ieq1_x_r, ieq2_x_r, ieq3_x_r, ieq1_y_r, ieq2_y_r, ieq3_y_r, ieq1_z_r,
				ieq2_z_r, ieq3_z_r, ipxpy, ipxpz, ipypz, ipx2py, ipx2pz, ipy2pz, ipxpy2, ipxpz2, ipypz2, ipxpypz };

		// Maps choiceIndex 0..4 to 1..5 steps per axis; any other value keeps 3.
		double rotdiv = 3;
		if (Main.choiceIndex == 0) {
			rotdiv = 1;
		} else if (Main.choiceIndex == 1) {
			rotdiv = 2;
		} else if (Main.choiceIndex == 2) {
			rotdiv = 3;
		} else if (Main.choiceIndex == 3) {
			rotdiv = 4;
		} else if (Main.choiceIndex == 4) {
			rotdiv = 5;
		}

		int iterCount = 0;
		int ori = 0;
		// Example: rotdiv=3 gives starts at 0, 2π/3 and 4π/3 on each axis, so up to 27
		// orientations.
		double rotstep = 2 * Math.PI / rotdiv;

		double fvalcurrent = 0;
		double fvalcurrentlimit = Main.fvalLimit;

		int iterlimit = Main.IterationLimit;

		// Starting at MAX_VALUE makes the first finite error always recorded as best.
		fvalmin = Double.MAX_VALUE;

		// Pre-optimize from a grid of start orientations, then refine the best one
		if (!Main.isRigid) {

			// Nested z, y, x angle loops. The first start whose error drops below Main.fvalLimit
			// stops all three loops through the repeated checks below.
			double rotZ = 0, rotY, rotX;
			int k, j, i;
			for (k = 0; k < rotdiv; k++) {
				rotY = 0;
				rotZ_mtx = Matrix.identity(4, 4);
				rotZ_mtx.set(0, 0, Math.cos(rotZ));
				rotZ_mtx.set(0, 1, -Math.sin(rotZ));
				rotZ_mtx.set(1, 0, Math.sin(rotZ));
				rotZ_mtx.set(1, 1, Math.cos(rotZ));

				for (j = 0; j < rotdiv; j++) {
					rotX = 0;
					rotY_mtx = Matrix.identity(4, 4);
					rotY_mtx.set(0, 0, Math.cos(rotY));
					rotY_mtx.set(0, 2, Math.sin(rotY));
					rotY_mtx.set(2, 0, -Math.sin(rotY));
					rotY_mtx.set(2, 2, Math.cos(rotY));

					for (i = 0; i < rotdiv; i++) {

						ori++;
						rotX_mtx = Matrix.identity(4, 4);
						rotX_mtx.set(1, 1, Math.cos(rotX));
						rotX_mtx.set(1, 2, -Math.sin(rotX));
						rotX_mtx.set(2, 1, Math.sin(rotX));
						rotX_mtx.set(2, 2, Math.cos(rotX));

						// The composition order is Rz*Ry*Rx, the same order the rigid branch uses
						// when it rebuilds its matrix from angles.
						rot_mtx = rotZ_mtx.times(rotY_mtx).times(rotX_mtx);

						// Each start is rewritten from the rotation with zero translation, so no
						// start depends on what the previous solve left in a.
						a[0] = rot_mtx.get(0, 0);
						a[1] = rot_mtx.get(0, 1);
						a[2] = rot_mtx.get(0, 2);
						a[3] = rot_mtx.get(0, 3);

						a[4] = rot_mtx.get(1, 0);
						a[5] = rot_mtx.get(1, 1);
						a[6] = rot_mtx.get(1, 2);
						a[7] = rot_mtx.get(1, 3);

						a[8] = rot_mtx.get(2, 0);
						a[9] = rot_mtx.get(2, 1);
						a[10] = rot_mtx.get(2, 2);
						a[11] = rot_mtx.get(2, 3);
						try {
							// Iteration count and error are read afterwards from LM's static iter
							// and e0 fields; any exception ends the process.
							LM.solve(a, y, f, 0.01, 0.001, iterlimit);
						} catch (Exception ex) {
							System.err.println("Exception caught:" + ex.getMessage());
							System.exit(1);
						}

						iterCount += LM.iter;
						fvalcurrent = LM.e0;

						// Only a strictly lower error replaces the stored best start.
						if (fvalcurrent < fvalmin) {
							fvalmin = fvalcurrent;
							System.arraycopy(a, 0, x, 0, a.length);
						}
						if (fvalcurrent < fvalcurrentlimit) {
							break;
						}
						rotX += rotstep;
					}
					if (fvalcurrent < fvalcurrentlimit) {
						break;
					}

					rotY += rotstep;
				}
				if (fvalcurrent < fvalcurrentlimit) {
					break;
				}
				rotZ += rotstep;
			}
			// ori counts the starts actually tried, which is fewer than rotdiv cubed after an
			// early exit.
			Main.lblNumberOfScanned.setText("Number of scanned orientations: " + ori);
			mainIterCount = 0;
			try {
				// Refines the best start with a smaller fourth argument and a fixed limit of 300,
				// independent of Main.IterationLimit.
				LM.solve(x, y, f, 0.01, 0.0001, 300);
			} catch (Exception ex) {
				System.err.println("Exception caught: " + ex.getMessage());
				System.exit(1);
			}

			end4 = System.currentTimeMillis(); // Stop

			Main.optimizerTime = (end4 - start4) / 1000.0f;

			mainIterCount = LM.iter;
			totalIter = mainIterCount + iterCount;
			Main.lblNewLabel_3.setText("Number of iterations:" + totalIter + "  (" + iterCount + " pre-optimizer + "
					+ mainIterCount + " main optimizer)");

			// Unpacks the 12 row-major parameters into the first three rows.
			res[0][0] = x[0];
			res[0][1] = x[1];
			res[0][2] = x[2];
			res[0][3] = x[3];
			res[1][0] = x[4];
			res[1][1] = x[5];
			res[1][2] = x[6];
			res[1][3] = x[7];
			res[2][0] = x[8];
			res[2][1] = x[9];
			res[2][2] = x[10];
			res[2][3] = x[11];
			res[3][0] = 0.0;
			res[3][1] = 0.0;
			res[3][2] = 0.0;
			res[3][3] = 1.0;

		} else {

			double rotZ = 0, rotY, rotX;
			int k, j, i;
			for (k = 0; k < rotdiv; k++) {
				rotY = 0;
				for (j = 0; j < rotdiv; j++) {
					rotX = 0;
					for (i = 0; i < rotdiv; i++) {
						ori++;
						// Rigid starts use the same angles as the affine grid, with zero
						// translation.
						a2[0] = rotZ;
						a2[1] = rotY;
						a2[2] = rotX;

						a2[3] = 0.0;
						a2[4] = 0.0;
						a2[5] = 0.0;

						try {
							LM.solve(a2, y, f, 0.01, 0.001, iterlimit);
						} catch (Exception ex) {
							System.err.println("Exception caught:" + ex.getMessage());
							System.exit(1);
						}

						iterCount += LM.iter;
						fvalcurrent = LM.e0;

						if (fvalcurrent < fvalmin) {
							fvalmin = fvalcurrent;
							System.arraycopy(a2, 0, x2, 0, a2.length);
						}
						if (fvalcurrent < fvalcurrentlimit) {
							break;
						}

						rotX += rotstep;
					}
					if (fvalcurrent < fvalcurrentlimit) {
						break;
					}

					rotY += rotstep;
				}
				if (fvalcurrent < fvalcurrentlimit) {
					break;
				}
				rotZ += rotstep;
			}
			Main.lblNumberOfScanned.setText("Number of scanned orientations: " + ori);
			mainIterCount = 0;
			try {
				LM.solve(x2, y, f, 0.01, 0.0001, 300);
			} catch (Exception ex) {
				System.err.println("Exception caught: " + ex.getMessage());
				System.exit(1);
			}

			end4 = System.currentTimeMillis(); // Stop

			Main.optimizerTime = (end4 - start4) / 1000.0f;

			mainIterCount = LM.iter;
			totalIter = mainIterCount + iterCount;
			Main.lblNewLabel_3.setText("Number of iterations:" + totalIter + "  (" + iterCount + " + " + mainIterCount + ")");

			// Rebuilds Rz(x2[0])*Ry(x2[1])*Rx(x2[2]) in closed form, with x2[3..5] as the
			// translation column.
			cx1 = Math.cos(x2[0]);
			cx2 = Math.cos(x2[1]);
			cx3 = Math.cos(x2[2]);

			sx1 = Math.sin(x2[0]);
			sx2 = Math.sin(x2[1]);
			sx3 = Math.sin(x2[2]);

			res[0][0] = cx1 * cx2;
			res[0][1] = -(sx1) * cx3 + cx1 * sx2 * sx3;
			res[0][2] = sx1 * sx3 + cx1 * sx2 * cx3;
			res[0][3] = x2[3];
			res[1][0] = sx1 * cx2;
			res[1][1] = cx1 * cx3 + sx1 * sx2 * sx3;
			res[1][2] = -(cx1) * sx3 + sx1 * sx2 * cx3;
			res[1][3] = x2[4];
			res[2][0] = -(sx2);
			res[2][1] = cx2 * sx3;
			res[2][2] = cx2 * cx3;
			res[2][3] = x2[5];
			res[3][0] = 0.0;
			res[3][1] = 0.0;
			res[3][2] = 0.0;
			res[3][3] = 1.0;

		}

		// In the chain below, this fit takes normalized observed coordinates to normalized source
		// coordinates.
		Matrix inversResult = new Matrix(res);

		Matrix T0 = Matrix.identity(4, 4);
		// T0 maps observed voxel index (offset included) to world by voxel size.
		T0.set(0, 0, voX);
		T0.set(1, 1, voY);
		T0.set(2, 2, voZ);

		Matrix T1 = Matrix.identity(4, 4);
		// T1 then centres on the observed midpoint and divides by scale; e.g. index 30, voX=2,
		// midOX=40, scale=100 gives (60-40)/100 = 0.2.
		T1.set(0, 0, 1.0 / scale);
		T1.set(1, 1, 1.0 / scale);
		T1.set(2, 2, 1.0 / scale);
		T1.set(0, 3, -midOX / scale);
		T1.set(1, 3, -midOY / scale);
		T1.set(2, 3, -midOZ / scale);

		Matrix T2 = Matrix.identity(4, 4);
		// T2 undoes the normalization on the source side, and T3 divides by source voxel size to
		// return a source voxel index.
		T2.set(0, 0, scale);
		T2.set(1, 1, scale);
		T2.set(2, 2, scale);
		T2.set(0, 3, midSX);
		T2.set(1, 3, midSY);
		T2.set(2, 3, midSZ);

		Matrix T3 = Matrix.identity(4, 4);
		T3.set(0, 0, 1.0 / vsX);
		T3.set(1, 1, 1.0 / vsY);
		T3.set(2, 2, 1.0 / vsZ);

		T1 = T1.times(T0);
		T2 = T3.times(T2);

		// Result = T3*T2*fit*T1*T0, which maps observed voxel index to source voxel index.
		Matrix Result = T2.times(inversResult);
		Result = Result.times(T1);

		// The displayed algebraic error is the final refinement's error, not the best grid error.
		fvalmin = LM.e0;

		Main.lblNewLabel_4.setText("Algebraic error: " + (double) Math.round(fvalmin * 1000000) / 1000000);

		// Inverting gives source voxel index to observed voxel index, which the scaling below
		// turns into world units.
		finRes = Result.inverse();

		// Source voxel index to observed voxel index becomes source world to observed world: each
		// row is scaled by the observed voxel size and each column by the inverse source voxel
		// size, the diagonal included. This is the form that EpsilonError compares against.
		finRes.set(0, 3, finRes.get(0, 3) * voX);
		finRes.set(1, 3, finRes.get(1, 3) * voY);
		finRes.set(2, 3, finRes.get(2, 3) * voZ);

		finRes.set(0, 0, finRes.get(0, 0) * voX / vsX);
		finRes.set(0, 1, finRes.get(0, 1) * voX / vsY);
		finRes.set(0, 2, finRes.get(0, 2) * voX / vsZ);
		finRes.set(1, 0, finRes.get(1, 0) * voY / vsX);
		finRes.set(1, 1, finRes.get(1, 1) * voY / vsY);
		finRes.set(1, 2, finRes.get(1, 2) * voY / vsZ);
		finRes.set(2, 0, finRes.get(2, 0) * voZ / vsX);
		finRes.set(2, 1, finRes.get(2, 1) * voZ / vsY);
		finRes.set(2, 2, finRes.get(2, 2) * voZ / vsZ);

		// A copy, so later changes to finRes do not reach Main.resultMatrix.
		Main.resultMatrix = finRes.getArrayCopy();

		// Four-decimal display, e.g. 0.123456 * 10000 = 1234.56 rounds to 1235, shown as 0.1235.
		Main.textField_R11.setText(Double.toString((double) Math.round(finRes.get(0, 0) * 10000) / 10000));
		Main.textField_R12.setText(Double.toString((double) Math.round(finRes.get(0, 1) * 10000) / 10000));
		Main.textField_R13.setText(Double.toString((double) Math.round(finRes.get(0, 2) * 10000) / 10000));
		Main.textField_R14.setText(Double.toString((double) Math.round(finRes.get(0, 3) * 10000) / 10000));
		Main.textField_R21.setText(Double.toString((double) Math.round(finRes.get(1, 0) * 10000) / 10000));
		Main.textField_R22.setText(Double.toString((double) Math.round(finRes.get(1, 1) * 10000) / 10000));
		Main.textField_R23.setText(Double.toString((double) Math.round(finRes.get(1, 2) * 10000) / 10000));
		Main.textField_R24.setText(Double.toString((double) Math.round(finRes.get(1, 3) * 10000) / 10000));
		Main.textField_R31.setText(Double.toString((double) Math.round(finRes.get(2, 0) * 10000) / 10000));
		Main.textField_R32.setText(Double.toString((double) Math.round(finRes.get(2, 1) * 10000) / 10000));
		Main.textField_R33.setText(Double.toString((double) Math.round(finRes.get(2, 2) * 10000) / 10000));
		Main.textField_R34.setText(Double.toString((double) Math.round(finRes.get(2, 3) * 10000) / 10000));

	}
}
