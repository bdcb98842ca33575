package dorlaLor;

import Jama.Matrix;

/***************************************************************
 * Use Levenberg Marquardt non-linear least-squares method to
 * find best fit parameters of some (arbitrary) function.
 */

public final class LM
{
	public static  int npts;		// number of data point
	public static  int nparm;		// number of model parameters
	public static double e0;		// chi-squared of the accepted parameters
	public static int iter;
	public static double e1;		// chi-squared of the last trial parameters

	public static double delta = 1.0e-6;		// numerical derivative step
	public static double idelta = 1.0/delta;

	// Compute Chi-squared.
	public static double chiSquared(double a[], double y[], LMfunc fcn)
	{
		double chiSquared = 0.0;
		int i;

		for( i=0; i<y.length; i++ )
		{
			double d = y[i] - fcn.val(i, a);
			chiSquared += d*d;
		}
		return chiSquared;
	}

	// Solve non-linear least-squares problem using Levenberg Marquardt method.
	
	public static void solve(double a[], double y[], LMfunc fcn, double lambda, double termepsilon, int maxiter) throws Exception
	{
	  npts  = y.length;
	  nparm = a.length;

	  e0 = chiSquared(a, y, fcn);

	  boolean done = false;
	  double[][] H = new double[nparm][nparm];
	  double[] g   = new double[nparm];
	  int i, c, r, c0, term = 0;
	  iter = 0;
	  double[][] grad = new double[npts][nparm];
	  double[] f = new double[npts];

	  do	// Start main iteration loop
	  {
	    ++iter;
	    // Construct F(parms) for data at hand
	    for( i=0; i<npts; ++i ) f[i] = fcn.val(i, a);
	    for( c=0; c<nparm; c++ )	// Each parameter in turn
	    {
	      a[c] += delta;	// Perturb parameter c
	      for( i=0; i<npts; ++i )	// Calculate gradients
	    	  grad[i][c] = (fcn.val(i, a) - f[i])*idelta;	// two point
	      // Must restore before the next column, or later columns would be taken around a shifted
	      // point and the caller's array would keep the perturbation.
	      a[c] -= delta;		// Restore parameter
	    }

	    // Construct Hessian, the 2nd derivative matrix
	    for( c=0; c<nparm; c++ )
	      for( i=0; i<npts; ++i )
	      {
	    	  // Reset on the first point of each pass; H is reused across iterations and the +=
	    	  // below would otherwise keep growing.
	    	  if( i==0 ) H[c][c] = 0.0;
	    	  double puffer = grad[i][c];
	    	  H[c][c] += puffer * puffer;
	      }

	    // Fills the upper triangle only (c starts one past r); the loop below mirrors it into the
	    // lower triangle.
	    for( r=0,c0=1; r<nparm; c0++,++r )
	      for( c=c0; c<nparm; ++c )
	        for( i=0; i<npts; ++i )
	        {  if( i==0 ) H[r][c] = 0.0;
	        H[r][c] += grad[i][r]*grad[i][c];
	        }		// Off diagonal part.
	    for( r=0,c0=1; r<nparm; c0++,++r )
	      for( c=c0; c<nparm; ++c ) H[c][r] = H[r][c];	// Symmetric.

	    // Augment Hessian, construct vector g
	    for( r=0; r<nparm; r++ ) 
	    	H[r][r] *= 1.0 + lambda;	// Augment diagonal
	    for( r=0; r<nparm; r++ )		// Rows of gradient matrix
	      for( i=0; i<npts; ++i )		// Each point
	      {
	    	if( i==0 ) g[r] = 0.0;
	    	// g = J^T * residual, so H*dp = g is the damped normal equation.
	    	g[r] += (y[i]-f[i])*grad[i][r];
	      }

        // Use LU decomposition to solve H*dp = g for the parm increments
        double[] dp = (new Matrix(H)).lu().solve(new Matrix(g,nparm)).getRowPackedCopy();
        double[] na = (new Matrix(a,nparm)).plus(new Matrix(dp,nparm)).getRowPackedCopy();
        e1 = chiSquared(na, y, fcn);

        // Check for convergence
        if( Math.abs(e1-e0) > termepsilon )
          term = 0;
        else ++term;
        if( term == 4 ) done = true;

        if( iter >= maxiter ) done = true;

        // Adjust lambda, accept new x, update error
        if( e1 > e0 || Double.isNaN(e1) )	// New sfit is worse
        {
          // Rejected step: raise damping, capped at 1e7 so the step never shrinks to nothing.
          lambda *= 11;
          lambda = Math.min(lambda, 10000000);
        }
        else			// New sfit is better
        {
          // Accepted step: lower damping, floored at 1e-7 so the diagonal augmentation never fully
          // vanishes.
          lambda /= 9;
          lambda = Math.max(lambda, 0.0000001); 
          e0 = e1;	// update error for next loop
          // The caller's array is updated in place; rejected trials leave it untouched.
          for( i=0; i<nparm; i++ ) a[i] = na[i];	// accept new 'a' 
        }
 	  } while( !done );
	}
}
