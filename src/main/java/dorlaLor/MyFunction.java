/*
 * Evaluates one of 38 polynomial expressions, picked by index i, for a 3D transform given as a
 * parameter vector, as the value function of LMfunc. The transform is either a 12-entry 3×4 matrix
 * taken as it is, or is built from three angles and three translations. Indices 0–18 expand powers
 * and products of the three transformed rows against the q values. Indices 19–37 do the same with
 * the inverse transform and the iq values. All operands are instance fields: the Registration
 * values are copied once when the object is built, and the matrix entries are rewritten on every
 * call, so a call never reads a matrix value left over from an earlier call.
 */
package dorlaLor;

import registration.Registration;

/**
 * Each instance takes a snapshot of Registration's static values when it is built, so later
 * changes to those statics are not seen unless a new instance is created.
 */
public class MyFunction implements LMfunc {

	/**
	 * Values copied from Registration's statics at construction; val reads none of the p values.
	 */
	public double px = Registration.px;
	public double py = Registration.py;
	public double pz = Registration.pz;
	public double px2 = Registration.px2;
	public double pxpy = Registration.pxpy;
	public double pxpz = Registration.pxpz;
	public double py2 = Registration.py2;
	public double pypz = Registration.pypz;
	public double pz2 = Registration.pz2;
	public double pxpz2 = Registration.pxpz2;
	public double pypz2 = Registration.pypz2;
	public double px2py = Registration.px2py;
	public double py2pz = Registration.py2pz;
	public double px2pz = Registration.px2pz;
	public double pxpy2 = Registration.pxpy2;
	public double pxpypz = Registration.pxpypz;
	public double py3 = Registration.py3;
	public double px3 = Registration.px3;
	public double pz3 = Registration.pz3;
	/**
	 * Values copied from Registration's statics at construction; val reads none of the ip values.
	 */
	public double ipx = Registration.ipx;
	public double ipy = Registration.ipy;
	public double ipz = Registration.ipz;
	public double ipx2 = Registration.ipx2;
	public double ipxpy = Registration.ipxpy;
	public double ipxpz = Registration.ipxpz;
	public double ipy2 = Registration.ipy2;
	public double ipypz = Registration.ipypz;
	public double ipz2 = Registration.ipz2;
	public double ipxpz2 = Registration.ipxpz2;
	public double ipypz2 = Registration.ipypz2;
	public double ipx2py = Registration.ipx2py;
	public double ipy2pz = Registration.ipy2pz;
	public double ipx2pz = Registration.ipx2pz;
	public double ipxpy2 = Registration.ipxpy2;
	public double ipxpypz = Registration.ipxpypz;
	public double ipy3 = Registration.ipy3;
	public double ipx3 = Registration.ipx3;
	public double ipz3 = Registration.ipz3;
	/**
	 * Coefficients for the forward expressions (i from 0 to 18). Each one pairs with the monomial
	 * its name spells, e.g. qxqy with the cross term of the first and second coordinate and qx2qz
	 * with its cubic counterpart.
	 */
	public double qx = Registration.qx;
	public double qy = Registration.qy;
	public double qz = Registration.qz;
	/**
	 * mu stands in every forward expression where the constant part of a row appears, so it is the
	 * coefficient paired with the order-zero term.
	 */
	public double mu = Registration.mu;
	public double qx2 = Registration.qx2;
	public double qxqy = Registration.qxqy;
	public double qxqz = Registration.qxqz;
	public double qy2 = Registration.qy2;
	public double qyqz = Registration.qyqz;
	public double qz2 = Registration.qz2;
	public double qxqz2 = Registration.qxqz2;
	public double qyqz2 = Registration.qyqz2;
	public double qx2qy = Registration.qx2qy;
	public double qy2qz = Registration.qy2qz;
	public double qx2qz = Registration.qx2qz;
	public double qxqy2 = Registration.qxqy2;
	public double qxqyqz = Registration.qxqyqz;
	public double qy3 = Registration.qy3;
	public double qx3 = Registration.qx3;
	public double qz3 = Registration.qz3;
	/**
	 * Coefficients for the inverse expressions (i from 19 to 37), used exactly as the q values are
	 * used for the forward ones, with imu in the place of mu.
	 */
	public double iqx = Registration.iqx;
	public double iqy = Registration.iqy;
	public double iqz = Registration.iqz;
	public double imu = Registration.imu;
	public double iqx2 = Registration.iqx2;
	public double iqxqy = Registration.iqxqy;
	public double iqxqz = Registration.iqxqz;
	public double iqy2 = Registration.iqy2;
	public double iqyqz = Registration.iqyqz;
	public double iqz2 = Registration.iqz2;
	public double iqxqz2 = Registration.iqxqz2;
	public double iqyqz2 = Registration.iqyqz2;
	public double iqx2qy = Registration.iqx2qy;
	public double iqy2qz = Registration.iqy2qz;
	public double iqx2qz = Registration.iqx2qz;
	public double iqxqy2 = Registration.iqxqy2;
	public double iqxqyqz = Registration.iqxqyqz;
	public double iqy3 = Registration.iqy3;
	public double iqx3 = Registration.iqx3;
	public double iqz3 = Registration.iqz3;
	
	/**
	 * Transform in row-major 3×4 layout: x1..x4 is the first row, x5..x8 the second and x9..x12
	 * the third, with x4, x8 and x12 as the translation column.
	 */
	double x1,x2,x3,x4,x5,x6,x7,x8,x9,x10,x11,x12;
	/**
	 * Inverse of the transform in the same row-major 3×4 layout. It is filled only on calls with i
	 * greater than 18.
	 */
	double ix1,ix2,ix3,ix4,ix5,ix6,ix7,ix8,ix9,ix10,ix11,ix12;
	/**
	 * Cosines and sines of the three angles. They are set only when the parameter vector is not 12
	 * entries long.
	 */
	double cx1,cx2,cx3,sx1,sx2,sx3;
	
	/**
	 * Builds the matrix from x, builds its inverse if i needs it, then returns the expression for
	 * i. Every i outside 0 to 37 returns 0. A vector of any length other than 12 must have at
	 * least six entries, or reading x[5] throws ArrayIndexOutOfBoundsException; entries beyond the
	 * sixth are ignored.
	 */
	@Override
	public double val(int i, double x[]) { 
		// A 12-entry vector is read directly as the matrix, so its upper 3×3 block need not be a
		// rotation.
		if(x.length==12){
			x1 = x[0]; x2 = x[1]; x3 = x[2]; x4 = x[3]; x5  = x[4]; x6  = x[5];
			x7 = x[6]; x8 = x[7]; x9 = x[8]; x10 = x[9]; x11 = x[10]; x12 = x[11];
			// Only the indices above 18 read ix1..ix12, so the inverse is skipped for the forward
			// expressions.
			if(i>18){ // compute inverse(rotmatrix)
				// The shared denominator D equals minus the determinant of the block [x1 x2 x3; x5
				// x6 x7; x9 x10 x11]. Each numerator is the matching cofactor with its sign
				// flipped to suit. If the block is singular, D is 0 and the double divisions give
				// infinity or NaN instead of throwing.
				ix1 = (-x11*x6 + x10*x7)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
						ix2 = -(-x11*x2 + x10*x3)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
								ix3 = -(-x3*x6 + x2*x7)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
										// ix4, ix8 and ix12 form the inverse translation, which is
										// minus the inverse block times (x4, x8, x12). Example
										// with an identity block: D is -1 and the numerator
										// reduces to x4·x11·x6 = x4, so ix4 = -x4.
										ix4 = (x2*x7*x12 - x2*x8*x11 - x3*x12*x6 + x3*x10*x8 + x4*x11*x6 - x4*x10*x7)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
												ix5 = (x11*x5 - x9*x7)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
														ix6 = -(x11*x1 - x9*x3)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
																ix7 =  (x7*x1 - x5*x3)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
																		ix8 = (-x1*x7*x12 + x1*x8*x11 - x8*x9*x3 + x7*x9*x4 + x5*x3*x12 - x5*x4*x11)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
																				ix9 = -(-x9*x6 + x10*x5)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
																						ix10 = (x10*x1 - x9*x2)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
																								// Same cofactor rule as the other block entries,
																								// written as a product with -1/D. With an identity
																								// block this gives -(-1)·1 = 1.
																								ix11 =-1/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7) * (x6*x1 - x5*x2);
																										// Identity-block check: the numerator inside reduces
																										// to -x12 and D is -1, so ix12 = -(-x12)/(-1) =
																										// -x12.
																										ix12 = -(-x12*x1*x6 + x12*x5*x2 + x9*x4*x6 + x10*x1*x8 - x10*x5*x4 - x9*x2*x8)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
			}
		}
		else{
			// x[0], x[1] and x[2] are angles in radians, as Math.cos and Math.sin expect.
			cx1 = Math.cos(x[0]); cx2 = Math.cos(x[1]); cx3 = Math.cos(x[2]); 
			sx1 = Math.sin(x[0]); sx2 = Math.sin(x[1]); sx3 = Math.sin(x[2]); 
			// The nine entries equal Rz(x[0])·Ry(x[1])·Rx(x[2]); for example, the first row is cos
			// a·cos b, cos a·sin b·sin c − sin a·cos c and cos a·sin b·cos c + sin a·sin c. With
			// all three angles at 0 the block is the identity.
			x1 = cx1*cx2; // rotmatrix
			x2 = -sx1*cx3 + cx1*sx2*sx3;
			x3 = sx1*sx3 + cx1*sx2*cx3;
			// The translation entries come straight from x[3], x[4] and x[5].
			x4 = x[3];
			x5 = sx1*cx2;
			x6 = cx1*cx3 + sx1*sx2*sx3;
			x7 = -cx1*sx3 + sx1*sx2*cx3;
			x8 = x[4];
			// The third row needs no cosine of the first angle; with x[1] = π/2 it is (-1, 0, 0)
			// whatever the other angles are.
			x9 = -sx2;
			x10 = cx2*sx3;
			x11 = cx2*cx3;
			x12 = x[5];
			// For this rotation block the determinant is 1, so D is -1 and the inverse block is
			// the transpose. It is still computed with the general formula shared with the
			// 12-entry case.
			if(i>18){ // compute inverse(rotmatrix)
				ix1 = (-x11*x6 + x10*x7)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
						ix2 = -(-x11*x2 + x10*x3)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
								ix3 = -(-x3*x6 + x2*x7)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
										ix4 = (x2*x7*x12 - x2*x8*x11 - x3*x12*x6 + x3*x10*x8 + x4*x11*x6 - x4*x10*x7)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
												ix5 = (x11*x5 - x9*x7)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
														ix6 = -(x11*x1 - x9*x3)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
																ix7 =  (x7*x1 - x5*x3)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
																		ix8 = (-x1*x7*x12 + x1*x8*x11 - x8*x9*x3 + x7*x9*x4 + x5*x3*x12 - x5*x4*x11)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
																				ix9 = -(-x9*x6 + x10*x5)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
																						ix10 = (x10*x1 - x9*x2)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
																								ix11 = -1/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7) * (x6*x1 - x5*x2);
																										ix12 = -(-x12*x1*x6 + x12*x5*x2 + x9*x4*x6 + x10*x1*x8 - x10*x5*x4 - x9*x2*x8)/(-x11*x1*x6 + x11*x5*x2 + x9*x3*x6 + x10*x1*x7 - x10*x5*x3 - x9*x2*x7);
			}
		}
		// Row one applied to the coefficients: x1·qx + x2·qy + x3·qz + x4·mu. With zero angles
		// this becomes qx + x[3]·mu.
		if(i==0) return x1*qx+x2*qy+x3*qz+x4*mu;
		// The square of row one, (x1·X + x2·Y + x3·Z + x4)², expanded, with each monomial replaced
		// by its q value and the constant replaced by mu. Cross terms carry 2. Zero angles give
		// qx2 + 2·x[3]·qx + x[3]²·mu.
		if(i==1) return x1*x1*qx2+2*x1*x2*qxqy+2*x1*x3*qxqz+2*x1*x4*qx+x2*x2*qy2+2*x2*x3*qyqz+2*x2*x4*qy+x3*x3*qz2+
				2*x3*x4*qz+x4*x4*mu;
		// The cube of row one, expanded the same way. Terms with one squared factor carry 3, terms
		// with three different factors carry 6 and pure cubes carry 1. For example, (a+b+c)³
		// contains 3a²b and 6abc.
		if(i==2) return 3*x1*x3*x3*qxqz2+3*x2*x3*x3*qyqz2+3*x1*x1*x2*qx2qy+3*x2*x2*x3*qy2qz+3*x1*x1*x3*qx2qz+3*x1*x2*x2*qxqy2+
				6*x1*x2*x4*qxqy+6*x1*x2*x3*qxqyqz+3*x2*x2*x4*qy2+3*x2*x4*x4*qy+3*x3*x3*x4*qz2+3*x1*x4*x4*qx+3*x3*x4*x4*qz+
				3*x1*x1*x4*qx2+Math.pow(x2,3)*qy3+Math.pow(x4,3)*mu+6*x1*x3*x4*qxqz+6*x2*x3*x4*qyqz+Math.pow(x1,3)*qx3+Math.pow(x3,3)*qz3;
		// Indices 3 to 5 repeat the linear, square and cube forms of indices 0 to 2 with row two
		// (x5..x8).
		if(i==3) return x5*qx+x6*qy+x7*qz+x8*mu;
		if(i==4) return x5*x5*qx2+2*x5*x6*qxqy+2*x5*x7*qxqz+2*x5*x8*qx+x6*x6*qy2+2*x6*x7*qyqz+2*x6*x8*qy+x7*x7*qz2+
				2*x7*x8*qz+x8*x8*mu;
		if(i==5) return 3*x5*x7*x7*qxqz2+3*x6*x7*x7*qyqz2+3*x5*x5*x6*qx2qy+3*x6*x6*x7*qy2qz+3*x5*x5*x7*qx2qz+3*x5*x6*x6*qxqy2+
				6*x5*x6*x8*qxqy+6*x5*x6*x7*qxqyqz+3*x6*x6*x8*qy2+3*x6*x8*x8*qy+3*x7*x7*x8*qz2+3*x5*x8*x8*qx+3*x7*x8*x8*qz+
				3*x5*x5*x8*qx2+Math.pow(x6,3)*qy3+Math.pow(x8,3)*mu+6*x5*x7*x8*qxqz+6*x6*x7*x8*qyqz+Math.pow(x5,3)*qx3+Math.pow(x7,3)*qz3;
		// Indices 6 to 8 repeat the linear, square and cube forms with row three (x9..x12).
		if(i==6) return x9*qx+x10*qy+x11*qz+x12*mu;
		if(i==7) return x9*x9*qx2+2*x9*x10*qxqy+2*x9*x11*qxqz+2*x9*x12*qx+x10*x10*qy2+2*x10*x11*qyqz+2*x10*x12*qy+x11*x11*qz2+
				2*x11*x12*qz+x12*x12*mu;
		if(i==8) return 3*x9*x11*x11*qxqz2+3*x10*x11*x11*qyqz2+3*x9*x9*x10*qx2qy+3*x10*x10*x11*qy2qz+3*x9*x9*x11*qx2qz+3*x9*x10*x10*qxqy2+
				6*x9*x10*x12*qxqy+6*x9*x10*x11*qxqyqz+3*x10*x10*x12*qy2+3*x10*x12*x12*qy+3*x11*x11*x12*qz2+3*x9*x12*x12*qx+3*x11*x12*x12*qz+
				3*x9*x9*x12*qx2+Math.pow(x10,3)*qy3+Math.pow(x12,3)*mu+6*x9*x11*x12*qxqz+6*x10*x11*x12*qyqz+Math.pow(x9,3)*qx3+Math.pow(x11,3)*qz3;
		// The product of rows one and two, expanded as a bilinear form. All 16 coefficients are 1,
		// so the symmetric q values such as qxqy show up twice, once from x1·x6 and once from
		// x2·x5.
		if(i==9) return x1*x5*qx2+x1*x6*qxqy+x1*x7*qxqz+x1*x8*qx+x2*x5*qxqy+x2*x6*qy2+x2*x7*qyqz+x2*x8*qy+
				x3*x5*qxqz+x3*x6*qyqz+x3*x7*qz2+x3*x8*qz+x4*x5*qx+x4*x6*qy+x4*x7*qz+x4*x8*mu;
		if(i==10) return x1*x9*qx2+x1*x10*qxqy+x1*x11*qxqz+x1*x12*qx+x2*x9*qxqy+x2*x10*qy2+x2*x11*qyqz+x2*x12*qy+
				x3*x9*qxqz+x3*x10*qyqz+x3*x11*qz2+x3*x12*qz+x4*x9*qx+x4*x10*qy+x4*x11*qz+x4*x12*mu;
		if(i==11) return x5*x9*qx2+x5*x10*qxqy+x5*x11*qxqz+x5*x12*qx+x6*x9*qxqy+x6*x10*qy2+x6*x11*qyqz+x6*x12*qy+
				x7*x9*qxqz+x7*x10*qyqz+x7*x11*qz2+x7*x12*qz+x8*x9*qx+x8*x10*qy+x8*x11*qz+x8*x12*mu;
		// Row one squared times row two. Terms where row one gives the same factor twice carry 1
		// (x1·x1·x5·qx3); terms where it gives two different factors carry 2 (2·x1·x2·x5·qx2qy).
		// The summands are not in any fixed order.
		if(i==12) return 2*x1*x4*x8*qx+2*x3*x4*x8*qz+2*x3*x4*x7*qz2+2*x1*x4*x7*qxqz+2*x2*x3*x5*qxqyqz+2*x2*x4*x6*qy2+2*x1*x3*x8*qxqz+
				2*x2*x4*x8*qy+2*x1*x4*x6*qxqy+2*x1*x3*x6*qxqyqz+2*x1*x3*x7*qxqz2+2*x1*x2*x6*qxqy2+
				x2*x2*x5*qxqy2+x3*x3*x5*qxqz2+x1*x1*x8*qx2+x1*x1*x5*qx3+x1*x1*x6*qx2qy+x1*x1*x7*qx2qz+x4*x4*x8*mu+x3*x3*x8*qz2+2*x1*x2*x7*qxqyqz+
				x2*x2*x7*qy2qz+2*x1*x2*x8*qxqy+x3*x3*x6*qyqz2+2*x2*x3*x6*qy2qz+2*x2*x4*x5*qxqy+2*x2*x4*x7*qyqz+x4*x4*x5*qx+x2*x2*x8*qy2+
				x3*x3*x7*qz3+x2*x2*x6*qy3+2*x2*x3*x7*qyqz2+x4*x4*x6*qy+x4*x4*x7*qz+2*x1*x2*x5*qx2qy+2*x1*x3*x5*qx2qz+2*x1*x4*x5*qx2+
				2*x3*x4*x5*qxqz+2*x3*x4*x6*qyqz+2*x2*x3*x8*qyqz;
		// Row one squared times row three, with the same coefficient rule as index 12.
		if(i==13) return x2*x2*x9*qxqy2+2*x3*x4*x11*qz2+2*x1*x4*x11*qxqz+x2*x2*x12*qy2+x4*x4*x11*qz+x2*x2*x10*qy3+
				x1*x1*x9*qx3+x1*x1*x12*qx2+x3*x3*x11*qz3+x4*x4*x10*qy+x3*x3*x9*qxqz2+x3*x3*x12*qz2+2*x2*x4*x10*qy2+
				2*x2*x4*x12*qy+x2*x2*x11*qy2qz+2*x1*x3*x12*qxqz+2*x1*x3*x10*qxqyqz+2*x1*x4*x10*qxqy+2*x2*x3*x10*qy2qz+
				2*x2*x3*x11*qyqz2+2*x2*x3*x12*qyqz+2*x2*x4*x9*qxqy+2*x2*x4*x11*qyqz+2*x1*x3*x11*qxqz2+x1*x1*x10*qx2qy+
				x4*x4*x12*mu+x1*x1*x11*qx2qz+x4*x4*x9*qx+2*x1*x2*x10*qxqy2+x3*x3*x10*qyqz2+2*x3*x4*x10*qyqz+
				2*x1*x2*x11*qxqyqz+2*x3*x4*x9*qxqz+2*x1*x4*x9*qx2+2*x1*x2*x12*qxqy+2*x2*x3*x9*qxqyqz+2*x1*x3*x9*qx2qz+
				2*x1*x2*x9*qx2qy+2*x1*x4*x12*qx+2*x3*x4*x12*qz;
		// Row two squared times row three.
		if(i==14) return 2*x6*x7*x10*qy2qz+2*x6*x7*x11*qyqz2+2*x5*x6*x10*qxqy2+2*x5*x6*x11*qxqyqz+2*x5*x6*x12*qxqy+
				2*x5*x8*x12*qx+2*x7*x8*x12*qz+2*x7*x8*x11*qz2+2*x5*x8*x11*qxqz+2*x6*x7*x9*qxqyqz+x8*x8*x10*qy+
				x5*x5*x12*qx2+x5*x5*x11*qx2qz+2*x5*x7*x12*qxqz+2*x5*x8*x10*qxqy+2*x5*x7*x10*qxqyqz+2*x5*x7*x11*qxqz2+
				2*x6*x8*x10*qy2+2*x6*x8*x12*qy+2*x5*x6*x9*qx2qy+2*x5*x7*x9*qx2qz+2*x5*x8*x9*qx2+2*x7*x8*x9*qxqz+
				2*x7*x8*x10*qyqz+x8*x8*x9*qx+x6*x6*x12*qy2+x7*x7*x11*qz3+x5*x5*x9*qx3+x6*x6*x11*qy2qz+
				x7*x7*x10*qyqz2+x8*x8*x11*qz+x7*x7*x12*qz2+x7*x7*x9*qxqz2+x6*x6*x9*qxqy2+x6*x6*x10*qy3+x5*x5*x10*qx2qy+x8*x8*x12*mu+
				2*x6*x8*x11*qyqz+2*x6*x7*x12*qyqz+2*x6*x8*x9*qxqy;
		// Row two squared times row one.
		if(i==15) return 2*x5*x8*x3*qxqz+x7*x7*x3*qz3+2*x6*x7*x1*qxqyqz+2*x7*x8*x4*qz+2*x5*x8*x4*qx+x5*x5*x4*qx2+
				x6*x6*x4*qy2+x6*x6*x2*qy3+x6*x6*x1*qxqy2+x5*x5*x1*qx3+x7*x7*x1*qxqz2+x6*x6*x3*qy2qz+x8*x8*x2*qy+
				2*x6*x8*x2*qy2+2*x6*x8*x4*qy+2*x5*x7*x4*qxqz+2*x5*x8*x2*qxqy+2*x7*x8*x2*qyqz+x7*x7*x4*qz2+x5*x5*x3*qx2qz+
				x8*x8*x4*mu+2*x5*x6*x3*qxqyqz+2*x5*x6*x4*qxqy+2*x6*x7*x2*qy2qz+2*x6*x7*x3*qyqz2+2*x6*x7*x4*qyqz+
				2*x6*x8*x1*qxqy+2*x6*x8*x3*qyqz+2*x5*x6*x1*qx2qy+2*x5*x7*x1*qx2qz+2*x5*x8*x1*qx2+2*x5*x7*x2*qxqyqz+
				2*x7*x8*x3*qz2+2*x5*x7*x3*qxqz2+x7*x7*x2*qyqz2+x8*x8*x3*qz+x8*x8*x1*qx+2*x7*x8*x1*qxqz+x5*x5*x2*qx2qy+
				2*x5*x6*x2*qxqy2;
		// Row three squared times row one.
		if(i==16) return x11*x11*x1*qxqz2+x11*x11*x2*qyqz2+x10*x10*x1*qxqy2+x10*x10*x3*qy2qz+2*x11*x12*x4*qz+
				2*x9*x12*x3*qxqz+2*x10*x11*x1*qxqyqz+2*x10*x12*x4*qy+2*x10*x12*x2*qy2+x12*x12*x1*qx+
				2*x9*x11*x1*qx2qz+2*x9*x12*x1*qx2+2*x9*x11*x4*qxqz+x12*x12*x4*mu+2*x11*x12*x3*qz2+x10*x10*x2*qy3+
				x12*x12*x3*qz+x11*x11*x3*qz3+2*x11*x12*x1*qxqz+2*x11*x12*x2*qyqz+x10*x10*x4*qy2+2*x9*x12*x4*qx+
				2*x9*x12*x2*qxqy+x11*x11*x4*qz2+2*x9*x10*x1*qx2qy+2*x9*x11*x2*qxqyqz+2*x9*x11*x3*qxqz2+
				2*x9*x10*x2*qxqy2+2*x9*x10*x3*qxqyqz+2*x9*x10*x4*qxqy+2*x10*x11*x2*qy2qz+2*x10*x11*x3*qyqz2+
				2*x10*x11*x4*qyqz+2*x10*x12*x1*qxqy+2*x10*x12*x3*qyqz+x9*x9*x4*qx2+x12*x12*x2*qy+x9*x9*x1*qx3+
				x9*x9*x2*qx2qy+x9*x9*x3*qx2qz;
		// Row three squared times row two.
		if(i==17) return x11*x11*x5*qxqz2+x10*x10*x7*qy2qz+x11*x11*x6*qyqz2+x11*x11*x8*qz2+x10*x10*x5*qxqy2+
				2*x10*x12*x7*qyqz+2*x9*x11*x6*qxqyqz+2*x9*x11*x7*qxqz2+2*x9*x10*x6*qxqy2+2*x9*x10*x7*qxqyqz+
				2*x9*x10*x8*qxqy+2*x10*x11*x6*qy2qz+2*x10*x11*x7*qyqz2+2*x10*x11*x8*qyqz+2*x10*x12*x5*qxqy+
				2*x9*x10*x5*qx2qy+2*x9*x11*x5*qx2qz+2*x9*x12*x5*qx2+2*x11*x12*x5*qxqz+2*x11*x12*x6*qyqz+
				x9*x9*x7*qx2qz+x10*x10*x8*qy2+x12*x12*x6*qy+x10*x10*x6*qy3+x9*x9*x8*qx2+x11*x11*x7*qz3+
				x12*x12*x7*qz+x12*x12*x5*qx+x9*x9*x6*qx2qy+x9*x9*x5*qx3+x12*x12*x8*mu+2*x9*x12*x8*qx+
				2*x11*x12*x8*qz+2*x11*x12*x7*qz2+2*x9*x12*x7*qxqz+2*x10*x11*x5*qxqyqz+2*x10*x12*x6*qy2+
				2*x10*x12*x8*qy+2*x9*x11*x8*qxqz+2*x9*x12*x6*qxqy;
		// The product of all three rows. Each of the 64 choices of one entry per row appears once
		// with coefficient 1, so the symmetric q values collect several terms each; x1·x5·x9·qx3
		// and x4·x8·x12·mu are the two extreme cases.
		if(i==18) return x2*x5*x12*qxqy+x2*x6*x9*qxqy2+x2*x7*x9*qxqyqz+x2*x6*x11*qy2qz+x2*x7*x12*qyqz+
				x2*x8*x9*qxqy+x2*x8*x11*qyqz+x1*x6*x12*qxqy+x2*x7*x10*qy2qz+x2*x7*x11*qyqz2+
				x1*x5*x10*qx2qy+x2*x5*x11*qxqyqz+x1*x5*x11*qx2qz+x1*x6*x9*qx2qy+x1*x6*x10*qxqy2+
				x1*x6*x11*qxqyqz+x1*x7*x9*qx2qz+x1*x7*x10*qxqyqz+x1*x7*x11*qxqz2+x2*x6*x12*qy2+x4*x7*x12*qz+
				x2*x6*x10*qy3+x1*x5*x9*qx3+x1*x5*x12*qx2+x1*x8*x9*qx2+x1*x8*x12*qx+x3*x7*x12*qz2+
				x4*x5*x12*qx+x4*x6*x10*qy2+x4*x6*x12*qy+x3*x8*x11*qz2+x2*x8*x10*qy2+
				x4*x8*x11*qz+x4*x8*x10*qy+x4*x7*x11*qz2+x1*x7*x12*qxqz+x1*x8*x10*qxqy+x2*x8*x12*qy+x3*x7*x11*qz3+
				x4*x8*x9*qx+x3*x8*x12*qz+x4*x5*x9*qx2+x4*x8*x12*mu+x4*x7*x9*qxqz+x1*x8*x11*qxqz+
				x2*x5*x9*qx2qy+x2*x5*x10*qxqy2+x3*x5*x10*qxqyqz+x3*x5*x11*qxqz2+x4*x5*x10*qxqy+x4*x5*x11*qxqz+
				x4*x6*x9*qxqy+x4*x6*x11*qyqz+x3*x7*x10*qyqz2+x3*x8*x9*qxqz+x3*x8*x10*qyqz+
				x3*x5*x9*qx2qz+x4*x7*x10*qyqz+x3*x5*x12*qxqz+x3*x6*x9*qxqyqz+x3*x6*x10*qy2qz+
				x3*x6*x11*qyqz2+x3*x6*x12*qyqz+x3*x7*x9*qxqz2;
		// Indices 19 to 37 mirror indices 0 to 18 term for term: each x is replaced by its ix
		// counterpart and each q value or mu by its iq counterpart or imu. This one mirrors index
		// 0.
		if(i==19) return ix1*iqx+ix2*iqy+ix3*iqz+ix4*imu;
		// Mirrors index 1: the square of inverse row one.
		if(i==20) return ix1*ix1*iqx2+2*ix1*ix2*iqxqy+2*ix1*ix3*iqxqz+2*ix1*ix4*iqx+ix2*ix2*iqy2+2*ix2*ix3*iqyqz+2*ix2*ix4*iqy+
				ix3*ix3*iqz2+2*ix3*ix4*iqz+ix4*ix4*imu;
		// Mirrors index 2: the cube of inverse row one, with the coefficients 3 and 6.
		if(i==21) return 3*ix1*ix3*ix3*iqxqz2+3*ix2*ix3*ix3*iqyqz2+3*ix1*ix1*ix2*iqx2qy+3*ix2*ix2*ix3*iqy2qz+3*ix1*ix1*ix3*iqx2qz+
				3*ix1*ix2*ix2*iqxqy2+6*ix1*ix2*ix4*iqxqy+6*ix1*ix2*ix3*iqxqyqz+3*ix2*ix2*ix4*iqy2+3*ix2*ix4*ix4*iqy+3*ix3*ix3*ix4*iqz2+
				3*ix1*ix4*ix4*iqx+3*ix3*ix4*ix4*iqz+3*ix1*ix1*ix4*iqx2+Math.pow(ix2,3)*iqy3+Math.pow(ix4,3)*imu+6*ix1*ix3*ix4*iqxqz+
				6*ix2*ix3*ix4*iqyqz+Math.pow(ix1,3)*iqx3+Math.pow(ix3,3)*iqz3;
		// Mirrors index 3: inverse row two (ix5..ix8) applied linearly.
		if(i==22) return ix5*iqx+ix6*iqy+ix7*iqz+ix8*imu;
		if(i==23) return ix5*ix5*iqx2+2*ix5*ix6*iqxqy+2*ix5*ix7*iqxqz+2*ix5*ix8*iqx+ix6*ix6*iqy2+2*ix6*ix7*iqyqz+2*ix6*ix8*iqy+
				ix7*ix7*iqz2+2*ix7*ix8*iqz+ix8*ix8*imu;
		if(i==24) return 3*ix5*ix7*ix7*iqxqz2+3*ix6*ix7*ix7*iqyqz2+3*ix5*ix5*ix6*iqx2qy+3*ix6*ix6*ix7*iqy2qz+3*ix5*ix5*ix7*iqx2qz+
				3*ix5*ix6*ix6*iqxqy2+6*ix5*ix6*ix8*iqxqy+6*ix5*ix6*ix7*iqxqyqz+3*ix6*ix6*ix8*iqy2+3*ix6*ix8*ix8*iqy+3*ix7*ix7*ix8*iqz2+
				3*ix5*ix8*ix8*iqx+3*ix7*ix8*ix8*iqz+3*ix5*ix5*ix8*iqx2+Math.pow(ix6,3)*iqy3+Math.pow(ix8,3)*imu+6*ix5*ix7*ix8*iqxqz+
				6*ix6*ix7*ix8*iqyqz+Math.pow(ix5,3)*iqx3+Math.pow(ix7,3)*iqz3;
		// Mirrors index 6: inverse row three (ix9..ix12) applied linearly. Indices 26 and 27 give
		// its square and cube.
		if(i==25) return ix9*iqx+ix10*iqy+ix11*iqz+ix12*imu;
		if(i==26) return ix9*ix9*iqx2+2*ix9*ix10*iqxqy+2*ix9*ix11*iqxqz+2*ix9*ix12*iqx+ix10*ix10*iqy2+2*ix10*ix11*iqyqz+2*ix10*ix12*iqy+
				ix11*ix11*iqz2+2*ix11*ix12*iqz+ix12*ix12*imu;
		if(i==27) return 3*ix9*ix11*ix11*iqxqz2+3*ix10*ix11*ix11*iqyqz2+3*ix9*ix9*ix10*iqx2qy+3*ix10*ix10*ix11*iqy2qz+3*ix9*ix9*ix11*iqx2qz+
				3*ix9*ix10*ix10*iqxqy2+6*ix9*ix10*ix12*iqxqy+6*ix9*ix10*ix11*iqxqyqz+3*ix10*ix10*ix12*iqy2+3*ix10*ix12*ix12*iqy+3*ix11*ix11*ix12*iqz2+
				3*ix9*ix12*ix12*iqx+3*ix11*ix12*ix12*iqz+3*ix9*ix9*ix12*iqx2+Math.pow(ix10,3)*iqy3+Math.pow(ix12,3)*imu+6*ix9*ix11*ix12*iqxqz+
				6*ix10*ix11*ix12*iqyqz+Math.pow(ix9,3)*iqx3+Math.pow(ix11,3)*iqz3;
		// Mirrors index 9: the product of inverse rows one and two. Indices 29 and 30 pair rows
		// one with three and two with three.
		if(i==28) return ix1*ix5*iqx2+ix1*ix6*iqxqy+ix1*ix7*iqxqz+ix1*ix8*iqx+ix2*ix5*iqxqy+ix2*ix6*iqy2+ix2*ix7*iqyqz+ix2*ix8*iqy+
				ix3*ix5*iqxqz+ix3*ix6*iqyqz+ix3*ix7*iqz2+ix3*ix8*iqz+ix4*ix5*iqx+ix4*ix6*iqy+ix4*ix7*iqz+ix4*ix8*imu;
		if(i==29) return ix1*ix9*iqx2+ix1*ix10*iqxqy+ix1*ix11*iqxqz+ix1*ix12*iqx+ix2*ix9*iqxqy+ix2*ix10*iqy2+ix2*ix11*iqyqz+ix2*ix12*iqy+
				ix3*ix9*iqxqz+ix3*ix10*iqyqz+ix3*ix11*iqz2+ix3*ix12*iqz+ix4*ix9*iqx+ix4*ix10*iqy+ix4*ix11*iqz+ix4*ix12*imu;
		if(i==30) return ix5*ix9*iqx2+ix5*ix10*iqxqy+ix5*ix11*iqxqz+ix5*ix12*iqx+ix6*ix9*iqxqy+ix6*ix10*iqy2+ix6*ix11*iqyqz+ix6*ix12*iqy+
				ix7*ix9*iqxqz+ix7*ix10*iqyqz+ix7*ix11*iqz2+ix7*ix12*iqz+ix8*ix9*iqx+ix8*ix10*iqy+ix8*ix11*iqz+ix8*ix12*imu;
		// Mirrors index 12: inverse row one squared times inverse row two.
		if(i==31) return ix3*ix3*ix6*iqyqz2+ix3*ix3*ix5*iqxqz2+ix2*ix2*ix5*iqxqy2+ix2*ix2*ix7*iqy2qz+ix2*ix2*ix6*iqy3+2*ix1*ix4*ix8*iqx+2*ix1*ix4*ix7*iqxqz+
				2*ix3*ix4*ix7*iqz2+2*ix3*ix4*ix8*iqz+2*ix2*ix3*ix5*iqxqyqz+ix4*ix4*ix7*iqz+ix3*ix3*ix8*iqz2+2*ix2*ix4*ix6*iqy2+ix4*ix4*ix8*imu+ix3*ix3*ix7*iqz3+ix2*ix2*ix8*iqy2+2*ix1*ix2*ix5*iqx2qy+2*ix1*ix3*ix5*iqx2qz+2*ix1*ix4*ix5*iqx2+2*ix3*ix4*ix5*iqxqz+
				2*ix3*ix4*ix6*iqyqz+ 2*ix1*ix4*ix6*iqxqy+ix1*ix1*ix8*iqx2+
				ix4*ix4*ix6*iqy+ix1*ix1*ix5*iqx3+ix4*ix4*ix5*iqx+
				2*ix1*ix3*ix6*iqxqyqz+ix1*ix1*ix7*iqx2qz+ix1*ix1*ix6*iqx2qy+2*ix1*ix3*ix7*iqxqz2+2*ix1*ix3*ix8*iqxqz+2*ix2*ix4*ix8*iqy+2*ix1*ix2*ix6*iqxqy2+
				2*ix1*ix2*ix7*iqxqyqz+2*ix1*ix2*ix8*iqxqy+2*ix2*ix3*ix6*iqy2qz+2*ix2*ix3*ix7*iqyqz2+2*ix2*ix3*ix8*iqyqz+2*ix2*ix4*ix5*iqxqy+2*ix2*ix4*ix7*iqyqz;
		// Mirrors index 13: inverse row one squared times inverse row three.
		if(i==32) return 2*ix1*ix4*ix12*iqx+2*ix3*ix4*ix12*iqz+2*ix3*ix4*ix11*iqz2+2*ix1*ix4*ix11*iqxqz+ix2*ix2*ix12*iqy2+ix3*ix3*ix10*iqyqz2+ix3*ix3*ix12*iqz2+ix4*ix4*ix11*iqz+ix4*ix4*ix10*iqy+ix4*ix4*ix9*iqx+
				ix2*ix2*ix9*iqxqy2+ix2*ix2*ix10*iqy3+ix1*ix1*ix9*iqx3+ix3*ix3*ix9*iqxqz2+2*ix2*ix3*ix9*iqxqyqz+2*ix2*ix4*ix10*iqy2+2*ix2*ix4*ix12*iqy+2*ix1*ix3*ix12*iqxqz+2*ix1*ix4*ix10*iqxqy+2*ix1*ix3*ix10*iqxqyqz+2*ix1*ix3*ix11*iqxqz2+2*ix1*ix2*ix10*iqxqy2+
				2*ix1*ix2*ix11*iqxqyqz+2*ix1*ix2*ix12*iqxqy+2*ix2*ix3*ix10*iqy2qz+2*ix2*ix3*ix11*iqyqz2+2*ix2*ix3*ix12*iqyqz+2*ix2*ix4*ix9*iqxqy+2*ix2*ix4*ix11*iqyqz+ix2*ix2*ix11*iqy2qz+ix3*ix3*ix11*iqz3+ix1*ix1*ix12*iqx2+ix1*ix1*ix11*iqx2qz+
				2*ix3*ix4*ix10*iqyqz+2*ix1*ix2*ix9*iqx2qy+2*ix1*ix3*ix9*iqx2qz+2*ix1*ix4*ix9*iqx2+2*ix3*ix4*ix9*iqxqz+ix1*ix1*ix10*iqx2qy+ix4*ix4*ix12*imu;
		// Mirrors index 14: inverse row two squared times inverse row three.
		if(i==33) return 2*ix7*ix8*ix12*iqz+2*ix5*ix8*ix12*iqx+2*ix7*ix8*ix11*iqz2+2*ix5*ix8*ix11*iqxqz+2*ix6*ix7*ix9*iqxqyqz+2*ix6*ix8*ix10*iqy2+ix7*ix7*ix10*iqyqz2+ix6*ix6*ix10*iqy3+2*ix7*ix8*ix9*iqxqz+2*ix5*ix6*ix11*iqxqyqz+2*ix5*ix6*ix12*iqxqy+2*ix6*ix7*ix10*iqy2qz+2*ix6*ix7*ix11*iqyqz2+2*ix6*ix7*ix12*iqyqz+2*ix6*ix8*ix9*iqxqy+2*ix6*ix8*ix11*iqyqz+2*ix5*ix6*ix9*iqx2qy+2*ix5*ix7*ix9*iqx2qz+2*ix5*ix8*ix9*iqx2+2*ix7*ix8*ix10*iqyqz+2*ix6*ix8*ix12*iqy+2*ix5*ix7*ix12*iqxqz+2*ix5*ix8*ix10*iqxqy+ix6*ix6*ix9*iqxqy2+ix6*ix6*ix11*iqy2qz+ix7*ix7*ix12*iqz2+ix7*ix7*ix9*iqxqz2+ix6*ix6*ix12*iqy2+ix7*ix7*ix11*iqz3+ix8*ix8*ix9*iqx+ix5*ix5*ix12*iqx2+
				ix8*ix8*ix11*iqz+2*ix5*ix7*ix10*iqxqyqz+ix5*ix5*ix11*iqx2qz+ix8*ix8*ix12*imu+ix5*ix5*ix9*iqx3+ix5*ix5*ix10*iqx2qy+ix8*ix8*ix10*iqy+2*ix5*ix7*ix11*iqxqz2+2*ix5*ix6*ix10*iqxqy2;
		// Mirrors index 15: inverse row two squared times inverse row one.
		if(i==34) return 2*ix5*ix6*ix1*iqx2qy+2*ix5*ix7*ix1*iqx2qz+2*ix5*ix8*ix1*iqx2+2*ix7*ix8*ix1*iqxqz+ix6*ix6*ix1*iqxqy2+ix7*ix7*ix2*iqyqz2+ix7*ix7*ix1*iqxqz2+2*ix6*ix7*ix1*iqxqyqz+2*ix5*ix8*ix3*iqxqz+
				ix6*ix6*ix3*iqy2qz+ix6*ix6*ix2*iqy3+2*ix6*ix8*ix2*iqy2+2*ix7*ix8*ix3*iqz2+2*ix6*ix8*ix4*iqy+2*ix5*ix7*ix4*iqxqz+ix7*ix7*ix3*iqz3+ix8*ix8*ix2*iqy+2*ix5*ix8*ix2*iqxqy+2*ix5*ix7*ix2*iqxqyqz+ix8*ix8*ix1*iqx+2*ix7*ix8*ix2*iqyqz+2*ix5*ix7*ix3*iqxqz2+2*ix7*ix8*ix4*iqz+2*ix5*ix8*ix4*iqx+ix8*ix8*ix3*iqz+ix8*ix8*ix4*imu+ix5*ix5*ix3*iqx2qz+
				ix7*ix7*ix4*iqz2+ix6*ix6*ix4*iqy2+2*ix5*ix6*ix3*iqxqyqz+2*ix5*ix6*ix4*iqxqy+2*ix6*ix7*ix2*iqy2qz+2*ix6*ix7*ix3*iqyqz2+2*ix6*ix7*ix4*iqyqz+2*ix6*ix8*ix1*iqxqy+2*ix6*ix8*ix3*iqyqz+ix5*ix5*ix1*iqx3+ix5*ix5*ix2*iqx2qy+ix5*ix5*ix4*iqx2+2*ix5*ix6*ix2*iqxqy2;
		// Mirrors index 16: inverse row three squared times inverse row one.
		if(i==35) return 2*ix9*ix12*ix4*iqx+2*ix11*ix12*ix4*iqz+
				2*ix11*ix12*ix3*iqz2+2*ix9*ix12*ix3*iqxqz+2*ix10*ix11*ix1*iqxqyqz+2*ix10*ix12*ix2*iqy2+
				2*ix10*ix12*ix4*iqy+2*ix9*ix11*ix4*iqxqz+2*ix9*ix12*ix2*iqxqy+2*ix9*ix11*ix2*iqxqyqz+
				2*ix9*ix11*ix3*iqxqz2+2*ix9*ix10*ix2*iqxqy2+2*ix9*ix10*ix3*iqxqyqz+2*ix9*ix10*ix4*iqxqy+
				2*ix10*ix11*ix2*iqy2qz+2*ix10*ix11*ix3*iqyqz2+2*ix10*ix11*ix4*iqyqz+2*ix10*ix12*ix1*iqxqy+
				2*ix10*ix12*ix3*iqyqz+ix10*ix10*ix4*iqy2+ix9*ix9*ix1*iqx3+ix11*ix11*ix4*iqz2+ix9*ix9*ix2*iqx2qy+
				ix12*ix12*ix2*iqy+ix12*ix12*ix1*iqx+ix11*ix11*ix3*iqz3+ix9*ix9*ix4*iqx2+
				ix12*ix12*ix3*iqz+ix10*ix10*ix2*iqy3+ix11*ix11*ix1*iqxqz2+ix10*ix10*ix1*iqxqy2+ix9*ix9*ix3*iqx2qz+
				ix11*ix11*ix2*iqyqz2+ix10*ix10*ix3*iqy2qz+ix12*ix12*ix4*imu+2*ix9*ix10*ix1*iqx2qy+2*ix9*ix11*ix1*iqx2qz+
				2*ix9*ix12*ix1*iqx2+2*ix11*ix12*ix1*iqxqz+2*ix11*ix12*ix2*iqyqz;
		// Mirrors index 17: inverse row three squared times inverse row two.
		if(i==36) return 2*ix9*ix10*ix5*iqx2qy+2*ix9*ix12*ix8*iqx+ 2*ix11*ix12*ix8*iqz+2*ix11*ix12*ix7*iqz2+
				2*ix9*ix12*ix7*iqxqz+2*ix10*ix11*ix5*iqxqyqz+2*ix10*ix12*ix6*iqy2+2*ix10*ix12*ix8*iqy+
				2*ix9*ix11*ix8*iqxqz+2*ix9*ix12*ix6*iqxqy+2*ix9*ix11*ix6*iqxqyqz+2*ix9*ix11*ix7*iqxqz2+
				2*ix9*ix10*ix6*iqxqy2+2*ix9*ix10*ix7*iqxqyqz+2*ix9*ix10*ix8*iqxqy+2*ix10*ix11*ix6*iqy2qz+2*ix10*ix11*ix7*iqyqz2+
				2*ix10*ix11*ix8*iqyqz+2*ix10*ix12*ix5*iqxqy+2*ix10*ix12*ix7*iqyqz+2*ix9*ix11*ix5*iqx2qz+
				2*ix9*ix12*ix5*iqx2+2*ix11*ix12*ix5*iqxqz+2*ix11*ix12*ix6*iqyqz+ix10*ix10*ix5*iqxqy2+ix10*ix10*ix8*iqy2+ix11*ix11*ix8*iqz2+
				ix11*ix11*ix6*iqyqz2+ix11*ix11*ix5*iqxqz2+ix10*ix10*ix6*iqy3+ix12*ix12*ix6*iqy+
				ix11*ix11*ix7*iqz3+ix9*ix9*ix8*iqx2+ix12*ix12*ix7*iqz+ ix12*ix12*ix5*iqx+
				ix9*ix9*ix5*iqx3+ix9*ix9*ix6*iqx2qy+ix9*ix9*ix7*iqx2qz+ix12*ix12*ix8*imu+
				ix10*ix10*ix7*iqy2qz;
		// Mirrors index 18: the product of all three inverse rows, with every one of the 64 terms
		// at coefficient 1.
		if(i==37) return ix2*ix8*ix11*iqyqz+ix2*ix8*ix9*iqxqy+ix1*ix6*ix12*iqxqy+ix2*ix7*ix12*iqyqz+ ix2*ix7*ix10*iqy2qz+
				ix2*ix7*ix9*iqxqyqz+ix2*ix7*ix11*iqyqz2+ix2*ix5*ix11*iqxqyqz+ix2*ix6*ix11*iqy2qz+ix2*ix6*ix9*iqxqy2+
				ix2*ix5*ix12*iqxqy+ix1*ix5*ix10*iqx2qy+ix1*ix5*ix11*iqx2qz+ix1*ix6*ix10*iqxqy2+ix1*ix6*ix11*iqxqyqz+
				ix1*ix7*ix9*iqx2qz+ix1*ix7*ix10*iqxqyqz+ix1*ix7*ix11*iqxqz2+ix2*ix6*ix12*iqy2+ix4*ix7*ix12*iqz+
				ix2*ix6*ix10*iqy3+ix1*ix5*ix9*iqx3+ix1*ix5*ix12*iqx2+ix1*ix8*ix9*iqx2+ix1*ix8*ix12*iqx+
				ix3*ix7*ix12*iqz2+ix4*ix5*ix12*iqx+ix4*ix6*ix10*iqy2+ix3*ix8*ix11*iqz2+ix4*ix6*ix12*iqy+
				ix2*ix8*ix10*iqy2+ix2*ix8*ix12*iqy+ix4*ix8*ix10*iqy+ix4*ix7*ix11*iqz2+ix1*ix7*ix12*iqxqz+
				ix1*ix8*ix10*iqxqy+ix1*ix8*ix11*iqxqz+ix3*ix7*ix11*iqz3+ix4*ix8*ix9*iqx+ix3*ix8*ix12*iqz+
				ix4*ix5*ix9*iqx2+ix4*ix8*ix12*imu+ix4*ix8*ix11*iqz+ix2*ix5*ix9*iqx2qy+ix2*ix5*ix10*iqxqy2+
				ix3*ix5*ix10*iqxqyqz+ix3*ix5*ix11*iqxqz2+ix4*ix5*ix10*iqxqy+ix4*ix5*ix11*iqxqz+ix4*ix6*ix9*iqxqy+
				ix4*ix6*ix11*iqyqz+ix4*ix7*ix9*iqxqz+ix4*ix7*ix10*iqyqz+ix3*ix5*ix12*iqxqz+ix3*ix6*ix9*iqxqyqz+
				ix3*ix6*ix10*iqy2qz+ix3*ix6*ix11*iqyqz2+ix3*ix6*ix12*iqyqz+ix3*ix7*ix9*iqxqz2+ix3*ix7*ix10*iqyqz2+
				ix3*ix8*ix10*iqyqz+ix3*ix8*ix9*iqxqz+ix3*ix5*ix9*iqx2qz+ix1*ix6*ix9*iqx2qy;
		// Reached for any i below 0 or above 37. A negative i also skips the inverse computation,
		// because the i>18 test fails.
		return 0;
	}
}
