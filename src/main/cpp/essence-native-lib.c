/*
 * essence-native-lib: the native side of DataWindow. It re-samples a window of gyroscope rows to
 * a uniform rate and extracts the pulse and breath rates and waves from the re-sampled X, Y and Z
 * rows.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define NUM_ROWS 4
#define NUM_AXES 3
/* Points of the fine DFT scan per 1/T bin, so the rate is read finer than the window's bins */
#define FINE_STEPS_PER_BIN 50

/* The bands in Hz */
#define PULSE_LOW_HZ 0.7
#define PULSE_HIGH_HZ 3.5
#define BREATH_LOW_HZ 0.1
#define BREATH_HIGH_HZ 0.7

/*
 * data holds 4 rows of numCols, row-major: times in seconds, then X, Y and Z. Returns 4 rows of M,
 * row-major: times t0, t0 + 1/fs, ... up to the last raw time, and the values linearly
 * interpolated at those times.
 */
JNIEXPORT jdoubleArray JNICALL
Java_quanerio_com_essence_DataWindow_resample(JNIEnv *env, jclass cls, jdoubleArray data,
                                              jint numCols, jint fs)
{
    jdouble *in = (*env)->GetDoubleArrayElements(env, data, NULL);
    int m = numCols > 0 ? (int) floor((in[numCols - 1] - in[0]) * fs) + 1 : 0;
    double *out = malloc(sizeof(double) * NUM_ROWS * (m > 0 ? m : 1));
    int j = 0;

    for (int k = 0; k < m; k++) {
        double t = in[0] + (double) k / fs;
        while (j < numCols - 2 && in[j + 1] <= t) {
            j++;
        }
        double span = numCols > 1 ? in[j + 1] - in[j] : 0;
        double w = span > 0 ? (t - in[j]) / span : 0;

        out[k] = t;
        for (int r = 1; r < NUM_ROWS; r++) {
            const jdouble *row = in + (size_t) r * numCols;
            out[(size_t) r * m + k] = w == 0 ? row[j] : row[j] + w * (row[j + 1] - row[j]);
        }
    }
    (*env)->ReleaseDoubleArrayElements(env, data, in, JNI_ABORT);

    jdoubleArray ret = (*env)->NewDoubleArray(env, NUM_ROWS * m);
    (*env)->SetDoubleArrayRegion(env, ret, 0, NUM_ROWS * m, out);
    free(out);
    return ret;
}

/* The DFT of x (n long) at bin k, which need not be whole: re and im, and the power returned */
static double dft(const double *x, int n, double k, double *re, double *im)
{
    *re = 0;
    *im = 0;
    for (int t = 0; t < n; t++) {
        double phase = 2 * M_PI * k * t / n;
        *re += x[t] * cos(phase);
        *im += x[t] * sin(phase);
    }
    return *re * *re + *im * *im;
}

/*
 * data holds the re-sampled X, Y and Z rows (3 x n, row-major). Each axis has its mean removed
 * and is limited to the band [low, high] Hz; the wave is the axis with the most power in the band.
 * Thresholds, each off when 0: [0] a motion limit on the mean-removed samples, [1] the wave is
 * clipped to that many standard deviations, [2] the least share of the band's power that the peak
 * bin and its neighbours must hold. Returns {{rate per minute}, wave}.
 */
static jobjectArray extract(JNIEnv *env, jdoubleArray data, jint n, jdoubleArray thresholds,
                            jint fs, double low, double high)
{
    double thr[3] = {0, 0, 0};
    jsize numThr = (*env)->GetArrayLength(env, thresholds);
    (*env)->GetDoubleArrayRegion(env, thresholds, 0, numThr < 3 ? numThr : 3, thr);

    jdouble *in = (*env)->GetDoubleArrayElements(env, data, NULL);
    double *axes = malloc(sizeof(double) * NUM_AXES * (n > 0 ? n : 1));
    double *wave = calloc(n > 0 ? n : 1, sizeof(double));
    int motion = 0;

    for (int a = 0; a < NUM_AXES; a++) {
        double *x = axes + (size_t) a * n, mean = 0;
        for (int t = 0; t < n; t++) {
            mean += in[(size_t) a * n + t] / n;
        }
        for (int t = 0; t < n; t++) {
            x[t] = in[(size_t) a * n + t] - mean;
            if (thr[0] != 0 && fabs(x[t]) > thr[0]) {
                motion = 1;
            }
        }
    }
    (*env)->ReleaseDoubleArrayElements(env, data, in, JNI_ABORT);

    /* The whole bins in the band, below the Nyquist bin */
    int kLow = (int) ceil(low * n / fs), kHigh = (int) floor(high * n / fs);
    if (kLow < 1) {
        kLow = 1;
    }
    while (kHigh >= 1 && 2 * kHigh >= n) {
        kHigh--;
    }
    int numBins = kHigh - kLow + 1;
    double rate = 0;

    if (numBins > 0) {
        double *re = malloc(sizeof(double) * numBins), *im = malloc(sizeof(double) * numBins);
        double *power = malloc(sizeof(double) * numBins), bestPower = -1;

        /* The axis with the most power in the band, limited to the band */
        for (int a = 0; a < NUM_AXES; a++) {
            const double *x = axes + (size_t) a * n;
            double axisPower = 0;
            for (int b = 0; b < numBins; b++) {
                axisPower += dft(x, n, kLow + b, &re[b], &im[b]);
            }
            if (axisPower > bestPower) {
                bestPower = axisPower;
                for (int t = 0; t < n; t++) {
                    double v = 0;
                    for (int b = 0; b < numBins; b++) {
                        double phase = 2 * M_PI * (double) (kLow + b) * t / n;
                        v += re[b] * cos(phase) + im[b] * sin(phase);
                    }
                    wave[t] = 2 * v / n;
                }
            }
        }

        if (thr[1] != 0) {
            double sd = 0;
            for (int t = 0; t < n; t++) {
                sd += wave[t] * wave[t] / n;
            }
            double limit = thr[1] * sqrt(sd);
            for (int t = 0; t < n; t++) {
                wave[t] = fmax(-limit, fmin(limit, wave[t]));
            }
        }

        /* The strongest bin of the wave, then the peak read finer around it */
        int peak = 0;
        double total = 0, r, i;
        for (int b = 0; b < numBins; b++) {
            power[b] = dft(wave, n, kLow + b, &r, &i);
            total += power[b];
            if (power[b] > power[peak]) {
                peak = b;
            }
        }
        double share = power[peak] + (peak > 0 ? power[peak - 1] : 0) +
                       (peak < numBins - 1 ? power[peak + 1] : 0);

        if (total > 0 && !motion && (thr[2] == 0 || share >= thr[2] * total)) {
            double from = fmax(low * n / fs, kLow + peak - 1);
            double to = fmin(high * n / fs, kLow + peak + 1);
            double bestBin = kLow + peak, best = -1;
            for (double k = from; k <= to; k += 1.0 / FINE_STEPS_PER_BIN) {
                double p = dft(wave, n, k, &r, &i);
                if (p > best) {
                    best = p;
                    bestBin = k;
                }
            }
            rate = 60.0 * bestBin * fs / n;
        }
        free(re);
        free(im);
        free(power);
    }
    free(axes);

    jclass rowClass = (*env)->FindClass(env, "[D");
    jobjectArray ret = (*env)->NewObjectArray(env, 2, rowClass, NULL);
    jdoubleArray rateRow = (*env)->NewDoubleArray(env, 1);
    jdoubleArray waveRow = (*env)->NewDoubleArray(env, n);
    (*env)->SetDoubleArrayRegion(env, rateRow, 0, 1, &rate);
    (*env)->SetDoubleArrayRegion(env, waveRow, 0, n, wave);
    (*env)->SetObjectArrayElement(env, ret, 0, rateRow);
    (*env)->SetObjectArrayElement(env, ret, 1, waveRow);
    free(wave);
    return ret;
}

JNIEXPORT jobjectArray JNICALL
Java_quanerio_com_essence_DataWindow_extractPulse(JNIEnv *env, jclass cls, jdoubleArray data,
                                                  jint vectorLength, jdoubleArray thresholds,
                                                  jint samplingFrequency)
{
    return extract(env, data, vectorLength, thresholds, samplingFrequency,
                   PULSE_LOW_HZ, PULSE_HIGH_HZ);
}

JNIEXPORT jobjectArray JNICALL
Java_quanerio_com_essence_DataWindow_extractBreath(JNIEnv *env, jclass cls, jdoubleArray data,
                                                   jint vectorLength, jdoubleArray thresholds,
                                                   jint samplingFrequency)
{
    return extract(env, data, vectorLength, thresholds, samplingFrequency,
                   BREATH_LOW_HZ, BREATH_HIGH_HZ);
}
