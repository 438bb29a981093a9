/*
 * Computes a single bin of a discrete Fourier transform over size samples. The constructor
 * tabulates one cycle of cosine and sine at size points; accumulate leaves the bin's real and
 * imaginary parts in the public fields, overwriting earlier results, and computePower returns
 * their squared magnitude.
 */
package audio.spectrum;

public class ToneDetector {
    public final int size;
    public final double[] sinTable;
    public double real;
    public final double[] cosTable;
    public double imag;

    public ToneDetector(int size) {
        this.size = size;
        this.cosTable = new double[size];
        this.sinTable = new double[size];
        for (int i = 0; i < size; i++) {
            double angle = (i * Math.PI) * 2.0d;
            this.cosTable[i] = Math.cos(angle / size);
            this.sinTable[i] = Math.sin(angle / size);
        }
    }

    public synchronized double computePower(double[] sample, int frequency) {
        accumulate(sample, frequency);
        return (this.real * this.real) + (this.imag * this.imag);
    }

    public synchronized void accumulate(double[] sample, int frequency) {
        reset();
        for (int j = 0; j < this.size; j++) {
            // Phase wraps through the table, e.g. size 256, frequency 5 and j 60 give index 300 %
            // 256 = 44.
            int ndx = (frequency * j) % this.size;
            this.real += this.cosTable[ndx] * sample[j];
            this.imag -= this.sinTable[ndx] * sample[j];
        }
    }

    public void reset() {
        this.real = 0.0d;
        this.imag = 0.0d;
    }
}
