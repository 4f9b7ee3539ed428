package math;

public class FrequencyTransform {

    /*
    SUBROUTINE: DFT2D
    FUNCTION: Creates the frequency domain of 2D spatial domain image.
     */
    public static Complex[][] DFT2D(double[][] spaceSignal) {

        int m = spaceSignal.length;
        int n = spaceSignal[0].length;
        Complex[][] freqSignal = new Complex[m][n];
        double THETA;
        Complex exp;

        // set all values of freqSignal to 0
        for (int u = 0; u < m; u++) {
            for (int v = 0; v < n; v++) {
                freqSignal[u][v] = new Complex(0.0, 0.0);
            }
        }

        // Foreach frequency get the summed value exp^INTEGERsum
        for (int u = 0; u < (m); u++) {
            // Direct O((MN)^2) sum with no padding, so any size works; the result keeps the
            // input's dimensions. Rows are assumed equal in length to row 0.
            for (int v = 0; v < (n); v++) {
                for (int x = 0; x < m; x++) {
                    for (int y = 0; y < n; y++) {
                        THETA = (-2 * Math.PI) * ((u * x) / (double) (m) + (v * y) / (double) (n));
                        exp = new Complex(Math.cos(THETA), Math.sin(THETA));
                        freqSignal[u][v].add(exp.scale(spaceSignal[x][y]));
                    }
                }
            }
        }
        return freqSignal;
    }

    /*
    SUBROUTINE: invertDFT2D
    FUNCTION: Takes a frequency spectrum and returns the signal in the spatial domain.
     */
    public static double[][] invertDFT2D(Complex[][] freqSignal) {

        int m = freqSignal.length;
        int n = freqSignal[0].length;
        double[][] spaceSignal = new double[m][n];
        double THETA;
        Complex exp;

        // set all values of spaceSignal to 0
        for (int x = 0; x < m; x++) {
            for (int y = 0; y < n; y++) {
                spaceSignal[x][y] = 0.0;
            }
        }

        // Foreach spatial position in the signal, calculate corresponding value
        for (int x = 0; x < (m); x++) {
            for (int y = 0; y < (n); y++) {
                for (int u = 0; u < m; u++) {
                    for (int v = 0; v < n; v++) {
                        // Positive exponent for the inverse; only the real part is kept, so any
                        // imaginary residue of a non-Hermitian spectrum is dropped.
                        THETA = (2 * Math.PI) * ((u * x) / (double) (m) + (v * y) / (double) (n));
                        exp = new Complex(Math.cos(THETA), Math.sin(THETA));
                        exp.mul(freqSignal[u][v]);
                        spaceSignal[x][y] += exp.r;
                    }
                }
            }
        }

        // Divide all values by normalizing factor of M*N
        for (int x = 0; x < m; x++) {
            for (int y = 0; y < n; y++) {
                // Normalisation happens once here, matching the unscaled forward DFT2D.
                spaceSignal[x][y] = spaceSignal[x][y] / (m * n);
            }
        }

        return spaceSignal;
    }

    /*
    SUBROUTINE: invertDFT2D
    FUNCTION: Takes a real-valued frequency spectrum and returns the signal in the spatial domain.
     */
    public static double[][] invertDFT2D(double[][] freqSignal) {

        int m = freqSignal.length;
        int n = freqSignal[0].length;
        Complex[][] freqSignalC = new Complex[m][n];
        double[][] spaceSignal;

        // convert real signal to complex signal
        for (int x = 0; x < m; x++) {
            for (int y = 0; y < n; y++) {
                freqSignalC[x][y] = new Complex(freqSignal[x][y], 0.0);
            }
        }

        spaceSignal = invertDFT2D(freqSignalC);

        return spaceSignal;
    }

    /*
     *  FFT and IFFT Routines
    */

    /*
     * ROUTINE: fftPower2
     * FUNCTION: Calculates the fft of an array of complex numbers
     * with length equal to a power of 2.
    */
    private static Complex[] fftPower2(Complex[] x) {

        int N = x.length;
        Complex[] q;
        Complex[] r;
        Complex[] y;
        double kth;
        Complex wk;
        int i;

        if (N == 1) {
            return new Complex[]{x[0]};
        }

        // Only divisibility by 2 is checked at each level; a non-power-of-two length fails at the
        // first odd level below it, e.g. 6 splits to 3 and throws.
        if (N % 2 != 0) {
            throw new RuntimeException("N is not a power of 2");
        }

        Complex[] even = new Complex[N / 2];
        for (int k = 0; k < N / 2; k++) {
            even[k] = x[2 * k];
        }
        q = fftPower2(even);

        // the even array is reused for the odd samples once q is computed
        Complex[] odd = even;
        for (int k = 0; k < N / 2; k++) {
            odd[k] = x[2 * k + 1];
        }
        r = fftPower2(odd);

        y = new Complex[N];
        for (int k = 0; k < N / 2; k++) {
            // Twiddle factor e^(-2*pi*i*k/N); y[k] and y[k+N/2] share the product wk*r[k], which
            // is computed twice.
            kth = -2 * k * Math.PI / N;
            wk = new Complex(Math.cos(kth), Math.sin(kth));
            y[k] = Complex.add(q[k], Complex.mul(wk, r[k]));
            i = k + N / 2;
            y[i] = Complex.sub(q[k], Complex.mul(wk, r[k]));
        }
        return y;
    }

    /*
     * ROUTINE: fft
     * FUNCTION: Calculates the fft of an array of real numbers
     * with any length.
     * When the array length isn't equal to a power of 2, 0s are added
     * to fill out the remaining length
    */
    public static Complex[] fft(double[] x) {
        int N = x.length;
        Complex[] x2;
        Complex[] y;
        int N2;
        int power = 0;
        float a = N;
        // Counts halvings until a<=1, giving the next power of two at or above N; e.g. 5 gives
        // 2.5,1.25,0.625, power 3, N2=8. N=1 gives N2=1, and N=0 gives N2=1 with x2[0] left null.
        while (a > (float) (1.0)) {
            a = a / 2;
            power++;
        }
        N2 = (int) Math.pow(2.0, power);

        x2 = new Complex[N2];
        for (int n = 0; n < N; n++) {
            x2[n] = new Complex(x[n], 0.0);
        }
        if (N2 > N) {
            for (int n = N; n < N2; n++) {
                x2[n] = new Complex(0.0, 0.0);
            }
        }

        y = fftPower2(x2);
        return y;
    }

    /*
     * ROUTINE: fft
     * FUNCTION: Calculates the fft of an array of complex numbers
     * with any length.
     * When the array length isn't equal to a power of 2, 0s are added
     * to fill out the remaining length.
    */
    public static Complex[] fft(Complex[] x) {
        int N = x.length;
        Complex[] x2;
        Complex[] y;
        int N2;
        int power = 0;
        float a = N;
        while (a > (float) (1.0)) {
            a = a / 2;
            power++;
        }
        N2 = (int) Math.pow(2.0, power);
        x2 = new Complex[N2];
        for (int n = 0; n < N; n++) {
            x2[n] = new Complex(x[n].r, x[n].i);
        }
        if (N2 > N) {
            for (int n = N; n < N2; n++) {
                x2[n] = new Complex(0.0, 0.0);
            }
        }
        y = fftPower2(x2);
        return y;
    }

    /*
     * ROUTINE: ifft
     * FUNCTION: Calculates the inverse of a fft.
     * Array is of complex numbers with any length.
     * When the array length is odd, 0s are added
     * to fill out the length to a power of 2.
    */
    public static Complex[] ifft(Complex[] x) {
        int N = x.length;
        Complex[] y;
        Complex[] x2;
        int N2;
        // Only odd lengths are padded; an even non-power-of-two such as 6 is passed straight
        // through and throws inside the recursion.
        if (N % 2 != 0) {
            int power = 0;
            float a = N;
            while (a > (float) (1.0)) {
                a = a / 2;
                power++;
            }
            N2 = (int) Math.pow(2.0, power);
            x2 = new Complex[N2];
            for (int n = 0; n < N; n++) {
                x2[n] = new Complex(x[n].r, x[n].i);
            }
            if (N2 > N) {
                for (int n = N; n < N2; n++) {
                    x2[n] = new Complex(0.0, 0.0);
                }
            }
            y = ifftPower2(x2);
        } else {
            y = ifftPower2(x);
        }
        return y;
    }

    /*
     * ROUTINE: ifftPower2
     * FUNCTION: Calculates the inverse of a fft.
     * Array is of complex numbers.
     * Array length is equal to a power of 2.
    */
    private static Complex[] ifftPower2(Complex[] x) {
        int N = x.length;
        double scale = 1.0 / N;
        Complex[] y = new Complex[N];

        // Inverse via conjugate, forward FFT, conjugate, then divide by N.
        for (int i = 0; i < N; i++) {
            y[i] = x[i].conjugate();
        }
        // fft copies and pads, but N is already a power of two here so the length does not change.
        y = fft(y);

        for (int i = 0; i < N; i++) {
            y[i] = y[i].conjugate();
        }

        for (int i = 0; i < N; i++) {
            y[i] = y[i].scale(scale);
        }

        return y;
    }

    /*
     * ROUTINE: fft2D
     * FUNCTION: Calculates the 2D fft of a 2D array of real numbers with
     * any length.
     * When the array length isn't equal to a power of 2, 0s are added
     * to fill out the remaining length.
    */
    public static Complex[][] fft2D(double[][] x) {

        int M = x.length;
        int N = x[0].length;
        Complex[][] y;
        double[] x1D;
        Complex[] x1DC;
        Complex[] y1D;
        int M2;
        int N2;
        int power = 0;
        float a = M;
        while (a > (float) (1.0)) {
            a = a / 2;
            power++;
        }
        M2 = (int) Math.pow(2.0, power);
        power = 0;
        a = N;
        while (a > (float) (1.0)) {
            a = a / 2;
            power++;
        }
        N2 = (int) Math.pow(2.0, power);
        y = new Complex[M2][N2];
        for (int m = 0; m < M2; m++) {
            for (int n = 0; n < N2; n++) {
                y[m][n] = new Complex(0.0, 0.0);
            }
        }

        // Rows are transformed first, only the original M rows; the padded rows stay zero, which
        // equals their transform. Each row result is N2 long.
        for (int m = 0; m < M; m++) {
            x1D = new double[N];
            for (int n = 0; n < N; n++) {
                x1D[n] = x[m][n];
            }
            y1D = fft(x1D);
            for (int n = 0; n < N2; n++) {
                y[m][n].r = y1D[n].r;
                y[m][n].i = y1D[n].i;
            }
        }
        // Columns then run over every padded row and column, so the result is M2 by N2, not the
        // input size.
        for (int n = 0; n < N2; n++) {
            x1DC = new Complex[M2];
            for (int m = 0; m < M2; m++) {
                x1DC[m] = new Complex(y[m][n].r, y[m][n].i);
            }
            y1D = fft(x1DC);
            for (int m = 0; m < M2; m++) {
                y[m][n].r = y1D[m].r;
                y[m][n].i = y1D[m].i;
            }
        }

        return y;
    }

    /*
     * ROUTINE: ifft2D
     * FUNCTION: Calculates the inverse 2D fft of a 2D array of complex numbers with
     * any length.
     * When the array length isn't equal to a power of 2, 0s are added
     * to fill out the remaining length.
    */
    public static double[][] ifft2D(Complex[][] x) {

        int M = x.length;
        int N = x[0].length;
        Complex[][] yc;
        double[][] y;
        Complex[] x1DC;
        Complex[] y1D;
        int M2;
        int N2;
        int power = 0;
        float a = M;
        while (a > (float) (1.0)) {
            a = a / 2;
            power++;
        }
        M2 = (int) Math.pow(2.0, power);

        power = 0;
        a = N;
        while (a > (float) (1.0)) {
            a = a / 2;
            power++;
        }
        N2 = (int) Math.pow(2.0, power);
        yc = new Complex[M2][N2];
        for (int m = 0; m < M2; m++) {
            for (int n = 0; n < N2; n++) {
                yc[m][n] = new Complex(0.0, 0.0);
            }
        }

        // Like fft2D but inverse; output is M2 by N2 and only real parts are returned.
        for (int m = 0; m < M; m++) {
            x1DC = new Complex[N];
            for (int n = 0; n < N; n++) {
                x1DC[n] = new Complex(x[m][n].r, x[m][n].i);
            }
            y1D = ifft(x1DC);
            for (int n = 0; n < N2; n++) {
                yc[m][n].r = y1D[n].r;
                yc[m][n].i = y1D[n].i;
            }
        }
        for (int n = 0; n < N2; n++) {
            x1DC = new Complex[M2];
            for (int m = 0; m < M2; m++) {
                x1DC[m] = new Complex(yc[m][n].r, yc[m][n].i);
            }
            y1D = ifft(x1DC);
            for (int m = 0; m < M2; m++) {
                yc[m][n].r = y1D[m].r;
                yc[m][n].i = y1D[m].i;
            }
        }

        y = new double[M2][N2];
        for (int m = 0; m < M2; m++) {
            for (int n = 0; n < N2; n++) {
                y[m][n] = yc[m][n].r;
            }
        }
        return y;
    }

    /*
    SUBROUTINE: cconvolve
    INPUT: complex x and y of length N
    FUNCTION: performs circular convolution of two signals of length N, producing
    a resultant signal of length N
     */
    public static Complex[] cconvolve(Complex[] x, Complex[] y) {

        // should probably pad 0's onto the shorter of x and y instead
        // but assume same length for now
        if (x.length != y.length) {
            throw new RuntimeException("Dimensions don't agree");
        }
        int N = x.length;

        // zero-pad each sequence to 2N so the linear convolution fits, then fold it back to N
        Complex[] xp = new Complex[2 * N];
        Complex[] yp = new Complex[2 * N];
        for (int i = 0; i < 2 * N; i++) {
            xp[i] = i < N ? x[i] : new Complex(0.0, 0.0);
            yp[i] = i < N ? y[i] : new Complex(0.0, 0.0);
        }

        // compute FFT of each sequence
        Complex[] a = fft(xp);
        Complex[] b = fft(yp);

        // point-wise multiply
        Complex[] c = new Complex[a.length];
        for (int i = 0; i < a.length; i++) {
            c[i] = Complex.mul(a[i], b[i]);
        }

        // compute inverse FFT
        Complex[] d = ifftPower2(c);
        Complex[] r = new Complex[N];
        for (int i = 0; i < N; i++) {
            r[i] = Complex.add(d[i], d[i + N]);
        }
        return r;
    }

    /*
    SUBROUTINE: convolve
    INPUT: complex x and y of length N
    FUNCTION: performs linear convolution of two signals of length N, producing
    a resultant signal of length 2*N
     */
    public static Complex[] convolve(Complex[] x, Complex[] y) {
        Complex ZERO = new Complex(0.0, 0.0);

        // Pad each sequence out to two times their length
        Complex[] a = new Complex[2 * x.length];
        for (int i = 0; i < x.length; i++) {
            a[i] = x[i];
        }
        for (int i = x.length; i < 2 * x.length; i++) {
            a[i] = ZERO;
        }

        Complex[] b = new Complex[2 * y.length];
        for (int i = 0; i < y.length; i++) {
            b[i] = y[i];
        }
        for (int i = y.length; i < 2 * y.length; i++) {
            b[i] = ZERO;
        }

        // Circularly convolve zero-padded sequences and return
        return cconvolve(a, b);
    }
}
