package audio.spectrum;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * In-place unscaled real forward transform of size samples, packed as
 * [Re0, Re(size/2), Re1, Im1, Re2, Im2, ...].
 */
public class FourierTransform {
    public final int size;
    private final FloatFFT_1D fft;

    public FourierTransform(int size) {
        this.size = size;
        this.fft = new FloatFFT_1D(size);
    }

    public void transform(float[] samples) {
        fft.realForward(samples);
    }

    /** Writes size/2+1 bins of re^2+im^2 from a transformed array. */
    public void powerSpectrum(float[] transformed, float[] power) {
        power[0] = transformed[0] * transformed[0];
        power[size / 2] = transformed[1] * transformed[1];
        for (int k = 1; k < size / 2; k++)
            power[k] = transformed[2 * k] * transformed[2 * k] + transformed[2 * k + 1] * transformed[2 * k + 1];
    }
}
