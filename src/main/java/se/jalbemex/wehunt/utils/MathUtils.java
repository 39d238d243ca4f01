/*
 * Fits a straight line y = m*x + c to paired samples by ordinary least squares and returns the
 * slope and intercept together as an MCPair.
 */
package se.jalbemex.wehunt.utils;

public class MathUtils
{
    static public class MCPair
    {
        public Double m = null;
        public Double c = null;

        public MCPair(double m, double c)
        {
            this.m = m;
            this.c = c;
        }

        public Double getM() {
            return m;
        }

        public Double getC() {
            return c;
        }
    }

    /**
     * Computes m = (N·Σxy − Σx·Σy)/(N·Σx² − (Σx)²) and c = (Σy − m·Σx)/N; points (0,1),(1,3),(2,5)
     * give m = (39−27)/(15−9) = 2 and c = (9−6)/3 = 1. y must be at least as long as x. If all x
     * values are equal or the arrays are empty, the division yields NaN or infinity rather than an
     * exception.
     */
    static public MCPair bestApproximate(double[] x, double[] y)
    {
        // Least squares fit of y = m*x + c
        double m;
        double c;

        double N = x.length;
        double Exy = 0;
        double Ey = 0;
        double Ex2 = 0;
        double Ex = 0;

        for (int i = 0; i < x.length; i++)
        {
            Ex += x[i];
            Ey += y[i];
            Exy += x[i] * y[i];
            Ex2 += Math.pow(x[i], 2);
        }

        m = (N*Exy - Ex*Ey)/(N*Ex2 - Math.pow(Ex, 2));
        c = (Ey - m*Ex)/N;

        return new MCPair(m, c);
    }
}
