/*
 * Model callback for LM: returns point i's value for parameters a.
 */
package dorlaLor;

public interface LMfunc
{
    public double val(int i, double[] a);
}
