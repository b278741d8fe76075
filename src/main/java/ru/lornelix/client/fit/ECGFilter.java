/*
 * Turns a stream of ECG samples into a heart rate. Three per-sample filters each keep their own
 * delay state in static fields, so each must be fed samples one at a time and in order: a
 * fourth-order IIR notch, a 55-sample running-median baseline subtraction and a 31-tap FIR. Beat
 * detection works on an AnaPara whose samples and deltas arrays are ring buffers, addressed by
 * ever-growing sample indices taken modulo bufferSize; analyzeWindow is called repeatedly and
 * advances frameCount by lagCount per processed window. A beat is a maximum above offset and a
 * minimum below baseline in deltas lying within peakMatchTolerance samples of each other;
 * checkBeatInterval screens it against the running interval threshold, and confirmBeat finalises
 * it, adapting offset, baseline, threshold and gain and feeding updateHeartRate. All state is
 * static, so the class serves one signal stream at a time.
 */
package ru.lornelix.client.fit;

import android.os.Handler;

import ru.lornelix.client.GlobalApplication;

public class ECGFilter {

    /**
     * Gap limit in units of sampleRate: 3 × 125 = 375 samples. Longer gaps since the pending beat
     * trigger missed-beat search or irregularity handling, and checkBeatInterval confirms nothing
     * for candidates this far away.
     */
    public static double missedBeatFactor = 3;
    /**
     * Current rate, the rounded mean of rrHistory; written only by updateHeartRate and zeroed by
     * resetState.
     */
    public static int heartRate = 0;
    private static final int zeroInt = 0;
    private static final double zeroDouble = 0.0D;
    /**
     * Running sum of rrHistory, kept incrementally so each update costs one subtraction and one
     * addition instead of a re-sum.
     */
    public static double historySum = zeroDouble;
    /**
     * Next rrHistory slot to overwrite, cycling 0..7.
     */
    public static int historyIndex = 0;
    /**
     * Ring of the last eight per-beat rates; confirmBeat passes values already converted to beats
     * per minute, not intervals.
     */
    public static double[] rrHistory = new double[8];
    /**
     * Set by detectIrregularity when the signal goes flat long after the pending beat; cleared
     * only by recoverFromIrregularity once the swing returns.
     */
    public static boolean irregularRhythm = false;
    /**
     * Copy of heartRate taken after each accepted checkBeatInterval call; zeroed when a stale
     * missed-beat search finds nothing.
     */
    public static int lastHeartRate = 0;
    /**
     * Counts the first three rates, which updateHeartRate discards before it starts filling
     * rrHistory.
     */
    public static int historyFillCount = 0;
    /**
     * 37 samples, about 0.3 s at 125 samples per second: the widest beat-refinement half-window in
     * confirmBeat, and the gap skipped after the pending beat before a missed-beat search.
     */
    static int searchOffsetSamples = 37;
    /**
     * Ring of the last 55 raw samples for the running median; the write slot is sampleIndex % 55.
     */
    public static double[] sampleWindow = new double[55];
    public static int sampleIndex = 0;
    /**
     * Scratch copy sorted on every call so that sampleWindow keeps its arrival order.
     */
    public static double[] sortedWindow = new double[55];
    /**
     * Circular delay line with one slot per FIR coefficient; firIndex marks the slot for the next
     * write.
     */
    private static final double[] firDelayLine = new double[31];
    private static int firIndex = 0;
    /**
     * Samples per second; confirmBeat divides sample distances by it to get seconds. The fields
     * derived below are computed once at class load, so a later change here does not update them.
     */
    static int sampleRate = 125;
    static int sampleRateTwo = sampleRate * 2;
    static double filterPole = 0.82D;
    /**
     * Notch angle in radians per sample: π·100/250 = 0.4π, so twoCosOmega = 2cos(0.4π) ≈ 0.618.
     */
    static double angularFrequency = Math.PI * 100 / sampleRateTwo;
    static double twoCosOmega = 2.0D * Math.cos(angularFrequency);
    /**
     * filterCoef1..6 expand the squared pole polynomial (1 − a z⁻¹ + r² z⁻²)² with a = 2r·cos ω
     * and r = 0.82, giving the feedback weights 2a, −(a² + 2r²), 2ar² and −r⁴ used in
     * applyIirFilter.
     */
    static double filterCoef1 = twoCosOmega * filterPole;
    static double filterCoef2 = filterPole * filterPole;
    static double filterCoef3 = 2.0D * filterCoef1;
    static double filterCoef4 = -(filterCoef1 * filterCoef1 + 2.0D * filterCoef2);
    static double filterCoef5 = 2.0D * filterCoef2 * filterCoef1;
    static double filterCoef6 = -(filterCoef2 * filterCoef2);
    /**
     * filterCoef7..10 expand the zero polynomial (1 − b z⁻¹ + z⁻²)² with b = 2cos ω into −2b, b² +
     * 2, −2b and 1, placing double zeros on the unit circle at ±ω.
     */
    static double filterCoef7 = -2.0D * twoCosOmega;
    static double filterCoef8 = twoCosOmega * twoCosOmega + 2.0D;
    static double filterCoef9 = -2.0D * twoCosOmega;
    static double filterCoef10 = 1.0D;
    /**
     * Symmetric 31-tap response, so the output is delayed by a constant 15 samples; the taps sum
     * to about 1, so a constant input passes at nearly unchanged level.
     */
    static double[] firCoefficients = {
            0.000198, 0.000628, 0.000534, -0.001265, -0.004099,
            -0.003793, 0.003807, 0.014866, 0.015081, -0.007594,
            -0.042009, -0.048956, 0.011171, 0.135766, 0.265317,
            0.320679, 0.265317, 0.135766, 0.011171, -0.048956,
            -0.042009, -0.007594, 0.015081, 0.014866, 0.003807,
            -0.003793, -0.004099, -0.001265, 0.000534, 0.000628,
            0.000198
    };
    /**
     * Despite the names, inputHistory holds the last four filter outputs and outputHistory the
     * last four raw inputs; index 3 is the newest in both.
     */
    static double[] inputHistory = new double[4];
    static double[] outputHistory = new double[4];
    static double[] scratchArrayA = new double[4];
    static double[] scratchArrayB = new double[5];
    static int unusedCounterA = 0;
    static int unusedCounterB = 0;
    /**
     * 18 samples: confirmBeat's refinement half-window when the previous interval lies between 0.3
     * s and 0.6 s.
     */
    static int mediumSearchWindow = 18;
    /**
     * 12 samples, about 96 ms: the largest distance at which a maximum and a minimum still count
     * as one beat, and the narrowest refinement half-window.
     */
    static int peakMatchTolerance = 12;
    /**
     * Distance to the neighbours that a refined extremum must beat to count as a strict local peak
     * or trough.
     */
    static int neighborStep = 1;

    // Фильтрует входящий сигнал
    public static double applyIirFilter(double sample) {
        GlobalApplication.log("ECGFilter applyIirFilter: " + sample);
        // Fourth-order recursion: the four past outputs are weighted by filterCoef3..6, and the
        // current plus four past raw samples by 1 and filterCoef7..10. This gives a notch at ±0.4π
        // with poles at radius 0.82 on the same angle.
        double filtered = filterCoef3 * inputHistory[3] + filterCoef4 * inputHistory[2]
                + filterCoef5 * inputHistory[1] + filterCoef6 * inputHistory[0]
                + sample + filterCoef7 * outputHistory[3] + filterCoef8 * outputHistory[2]
                + filterCoef9 * outputHistory[1] + filterCoef10 * outputHistory[0];
        // Shift oldest-first so that no slot is overwritten before it has been copied; the new
        // output and the raw sample enter at index 3 for the next call.
        inputHistory[0] = inputHistory[1];
        inputHistory[1] = inputHistory[2];
        inputHistory[2] = inputHistory[3];
        inputHistory[3] = filtered;
        outputHistory[0] = outputHistory[1];
        outputHistory[1] = outputHistory[2];
        outputHistory[2] = outputHistory[3];
        outputHistory[3] = sample;
        GlobalApplication.log("ECGFilter applyIirFilter return: " + filtered);
        return filtered;
    }

    // Удаляет из сигнала постоянную составляющую
    public static double removeMedianBaseline(double sample) {
        GlobalApplication.log("ECGFilter removeMedianBaseline: " + sample);
        // Overwrite the oldest slot, then count the sample.
        sampleWindow[sampleIndex % 55] = sample;
        sampleIndex++;
        // During the first 54 calls the window is not yet full, so 0 is returned instead of a
        // baseline-corrected value.
        if (sampleIndex < 55) return zeroDouble;
        // Bubble-sort a copy; 54 passes over 55 values put the median at sortedWindow[27].
        System.arraycopy(sampleWindow, 0, sortedWindow, 0, 55);
        for (int i = 0; i < 54; i++) {
            for (int j = 0; j < 54 - i; j++) {
                if (sortedWindow[j] > sortedWindow[j + 1]) {
                    double swap = sortedWindow[j];
                    sortedWindow[j] = sortedWindow[j + 1];
                    sortedWindow[j + 1] = swap;
                }
            }
        }
        // sampleIndex already counts the new sample, so (sampleIndex − 28) % 55 is the sample 27
        // places before the newest, the centre of the window; the output therefore lags the input
        // by 27 samples. On the 55th call it reads slot 27, the 28th sample received.
        double median = sampleWindow[(sampleIndex - 28) % 55] - sortedWindow[27];
        GlobalApplication.log("ECGFilter removeMedianBaseline return: " + median);
        return median;
    }

    // Применяет к сигналу фильтр с конечной импульсной характеристикой
    public static double applyFirFilter(double sample) {
        GlobalApplication.log("ECGFilter applyFirFilter: " + sample);
        int index;
        // Store first so that tap 0 sees the current sample.
        firDelayLine[firIndex] = sample;
        double filtered = 0.0D;

        for (int i = 0; i < 31; i++) {
            // Tap i reads the slot i places behind the newest write, so i = 0 lands on the
            // sample just stored.
            index = (firIndex - i + 31) % 31;
            filtered += firCoefficients[i] * firDelayLine[index];
        }

        // Advance after the sum so the next sample overwrites the oldest slot; firIndex stays
        // within 0..30.
        firIndex++;
        if (firIndex > 30) firIndex = 0;
        GlobalApplication.log("ECGFilter applyFirFilter return: " + filtered);
        return filtered;
    }

    // Проверяет интервал между ударами сердца
    public static boolean checkBeatInterval(long interval, AnaPara anaPara, Handler send) {
        // Screens a candidate beat index against the pending beat (firstPeakIndex), using
        // threshold as the running interval estimate in samples. With threshold 100, a candidate
        // under 40 samples away is rejected (false). Under 166 the pending beat is confirmed, and
        // under 375 the gap is first searched for a missed beat. Beyond that nothing is confirmed.
        // Every path except rejection returns true.
        GlobalApplication.log("ECGFilter checkBeatInterval: " + interval + "; anaPara: " + anaPara);
        // Until two indices are known there is no interval to judge, so the candidate is only
        // shifted in: the pending index becomes lastPeakIndex and the candidate becomes pending.
        if (anaPara.lastPeakIndex != -1 && anaPara.firstPeakIndex != -1) {
            double diff_interval = interval - anaPara.firstPeakIndex;
            if (diff_interval < anaPara.threshold * 0.4D) {
                return false;
            } else if (diff_interval < anaPara.threshold * 1.66D) {
                confirmBeat(interval, anaPara, send);
            } else if (diff_interval < missedBeatFactor * sampleRate) {
                // Search the middle 60% of the gap in deltas with thresholds lowered to 60%, so a
                // weaker beat between the two can still qualify.
                double margin = diff_interval * 0.2D;
                long[] missedBeatMinima = findPeakIndices(anaPara.deltas, anaPara.bufferSize,
                        (long) (anaPara.firstPeakIndex + margin),
                        (long) (interval - margin),
                        0.6D * anaPara.offset, 0.6D * anaPara.baseline);
                long missedPeak1 = missedBeatMinima[0];
                long missedPeak2 = missedBeatMinima[1];
                if (missedPeak1 == -1 || missedPeak2 == -1) {
                    confirmBeat(interval, anaPara, send);
                } else {
                    // confirmBeat confirms the current pending beat and makes its argument
                    // pending. This call therefore confirms firstPeakIndex and leaves the midpoint
                    // pending; the next call confirms the midpoint and leaves interval pending.
                    confirmBeat((missedPeak1 + missedPeak2) / 2, anaPara, send);
                    confirmBeat(interval, anaPara, send);
                }
            }
            GlobalApplication.log("ECGFilter heartRate: " + heartRate);
            // Mirrors heartRate after every call that passes the rejection test, including gaps of
            // 375 samples or more where nothing was confirmed.
            lastHeartRate = heartRate;
            return true;
        } else {
            anaPara.lastPeakIndex = anaPara.firstPeakIndex;
            anaPara.firstPeakIndex = interval;

            return true;
        }
    }

    // Ищет максимальный и минимальный значения среди сырого сигнала на интервале
    public static long[] findExtremaIndices(double[] rawSignal, int bufferSize, long startIndex, long endIndex) {
        // Finds the largest and smallest raw values in [startIndex, endIndex); the indices are
        // absolute sample counts mapped into the ring by modulo bufferSize. The start sample seeds
        // both extremes, so valid indices always come back, unlike findPeakIndices. If start and
        // end map to the same slot, the loop is empty and both results are the start index.
        GlobalApplication.log("ECGFilter findExtremaIndices: " + startIndex);
        long[] foundIndices = new long[2];
        long correctedStartIndex = (startIndex + bufferSize) % bufferSize;
        long correctedEndIndex = (endIndex + bufferSize) % bufferSize;
        long maxIndex = correctedStartIndex;
        double maxValue = rawSignal[(int) correctedStartIndex];
        long minIndex = maxIndex;
        double minValue = maxValue;

        if (correctedStartIndex <= correctedEndIndex) {
            while (correctedStartIndex < correctedEndIndex) {
                double sample = rawSignal[(int) correctedStartIndex];
                if (sample > maxValue) {
                    maxValue = sample;
                    maxIndex = correctedStartIndex;
                }

                if (sample < minValue) {
                    minValue = sample;
                    minIndex = correctedStartIndex;
                }

                ++correctedStartIndex;
            }
        } else {
            // The range wraps past the end of the ring: scan start..bufferSize−1, then 0..end−1,
            // reporting the second part as bufferSize + i so it stays ordered after the first.
            int i;
            while (correctedStartIndex < bufferSize) {
                i = (int) correctedStartIndex;
                double sample = rawSignal[i];
                if (sample > maxValue) {
                    maxValue = sample;
                    maxIndex = correctedStartIndex;
                }

                if (sample < minValue) {
                    minValue = sample;
                    minIndex = correctedStartIndex;
                }

                ++correctedStartIndex;
            }

            for (long j = 0L; j < correctedEndIndex; ++j) {
                i = (int) j;
                double sample = rawSignal[i];
                if (sample > maxValue) {
                    maxValue = sample;
                    maxIndex = bufferSize + i;
                }

                if (sample < minValue) {
                    minValue = sample;
                    minIndex = bufferSize + i;
                }
            }
        }

        // Restore the absolute position. With bufferSize 500, start 990 and end 1010, the scan
        // covers slots 490..499 and 0..9 (reported as 500..509), and adding 500 gives 990..1009.
        long offset = startIndex / bufferSize * bufferSize;
        if (offset > 0L) {
            maxIndex = maxIndex + offset;
            minIndex = minIndex + offset;
        }

        foundIndices[0] = maxIndex;
        foundIndices[1] = minIndex;
        return foundIndices;
    }

    // Анализируем кусок данных
    public static boolean analyzeWindow(AnaPara anaPara, Handler send) {
        // One step of beat detection over the window [frameCount, frameCount + lagCount).
        GlobalApplication.log("ECGFilter analyzeWindow: " + anaPara);
        // Waits until at least 22 samples beyond the window have arrived; returns true without
        // advancing frameCount, so the same window is tried again on a later call.
        if (anaPara.frameCount + anaPara.lagCount > anaPara.sampleCount - 22L)
            return true;

        long[] extremeIndices = findExtremaIndices(
                anaPara.samples, anaPara.bufferSize,
                anaPara.frameCount, anaPara.frameCount + anaPara.lagCount
        );

        long maxIndex = extremeIndices[0];
        long minIndex = extremeIndices[1];

        // Widen the running extremes kept in AnaPara's static maxSeen and minSeen; they restart at
        // a single sample each time a beat is matched below.
        if (anaPara.samples[(int) (maxIndex % anaPara.bufferSize)] > AnaPara.maxSeen)
            AnaPara.maxSeen = anaPara.samples[(int) (maxIndex % anaPara.bufferSize)];

        if (anaPara.samples[(int) (minIndex % anaPara.bufferSize)] < AnaPara.minSeen)
            AnaPara.minSeen = anaPara.samples[(int) (minIndex % anaPara.bufferSize)];

        // A flat window long after the pending beat marks the rhythm irregular; the window is
        // skipped and the detector state reset.
        if (detectIrregularity(maxIndex, minIndex, anaPara)) {
            anaPara.frameCount += anaPara.lagCount;
            anaPara.reset();
            return true;
        } else if (recoverFromIrregularity(maxIndex, minIndex, anaPara)) {
            anaPara.frameCount += anaPara.lagCount;
            return false;
        } else {
            // Look in deltas for a maximum above offset and a minimum below baseline; either comes
            // back as -1 when nothing crosses its threshold.
            long[] peakIndices = findPeakIndices(anaPara.deltas, anaPara.bufferSize,
                    anaPara.frameCount, anaPara.frameCount + anaPara.lagCount,
                    anaPara.offset, anaPara.baseline
            );

            long currentStartIndex = peakIndices[0];
            long currentEndIndex = peakIndices[1];
            // Needs a maximum and a minimum, each from this window or carried from the last one. A
            // carried one replaces a new one only when it is more extreme: a higher maximum or a
            // lower minimum.
            if ((anaPara.startIndex != -1 || currentStartIndex != -1)
                    && (anaPara.endIndex != -1 || currentEndIndex != -1)) {
                if (anaPara.startIndex != -1) {
                    if (currentStartIndex == -1)
                        currentStartIndex = anaPara.startIndex;
                    else if (anaPara.deltas[(int) (anaPara.startIndex % anaPara.bufferSize)] > anaPara.deltas[(int) (currentStartIndex % anaPara.bufferSize)])
                        currentStartIndex = anaPara.startIndex;
                }

                if (anaPara.endIndex != -1) {
                    if (currentEndIndex == -1)
                        currentEndIndex = anaPara.endIndex;
                    else if (anaPara.deltas[(int) (anaPara.endIndex % anaPara.bufferSize)] < anaPara.deltas[(int) (currentEndIndex % anaPara.bufferSize)])
                        currentEndIndex = anaPara.endIndex;
                }

                // More than 12 samples apart, they are not one beat: only the later of the two
                // stays pending and the earlier is dropped. For example, a max at 1040 and a min
                // at 1020 keep startIndex 1040 with endIndex -1.
                if (Math.abs(currentStartIndex - currentEndIndex) > peakMatchTolerance) {
                    if (currentEndIndex < currentStartIndex) {
                        anaPara.startIndex = currentStartIndex;
                        anaPara.endIndex = -1;
                    } else {
                        anaPara.startIndex = -1;
                        anaPara.endIndex = currentEndIndex;
                    }

                    // If the pending beat is over 375 samples old, rescan from 37 samples after it
                    // up to this window with 60% thresholds. When nothing is found, the rate is
                    // zeroed and all detector and rate state is reset.
                    if (anaPara.firstPeakIndex != -1 && anaPara.frameCount - anaPara.firstPeakIndex > missedBeatFactor * sampleRate && !searchMissedBeats(anaPara.firstPeakIndex + searchOffsetSamples,
                            anaPara.frameCount, 0.6 * anaPara.offset,
                            0.6 * anaPara.baseline, anaPara, send)) {
                        lastHeartRate = 0;
                        anaPara.reset();
                        resetState();
                    }

                    anaPara.frameCount += anaPara.lagCount;
                } else {
                    // A max and min within 12 samples form one beat, located at their midpoint.
                    checkBeatInterval((currentStartIndex + currentEndIndex) / 2L, anaPara, send);
                    // Restart the running extremes at the first sample of the next window.
                    AnaPara.maxSeen = anaPara.samples[(int) ((anaPara.frameCount + anaPara.lagCount) % anaPara.bufferSize)];
                    AnaPara.minSeen = AnaPara.maxSeen;
                    anaPara.startIndex = -1;
                    anaPara.endIndex = -1;
                    anaPara.frameCount += anaPara.lagCount;
                }

                return true;
            } else {
                // When either side is missing from both sources, this window's results replace the
                // carried pair outright, so a carried candidate can be discarded.
                anaPara.endIndex = currentEndIndex;
                anaPara.startIndex = currentStartIndex;
                if (anaPara.firstPeakIndex != -1 && anaPara.frameCount - anaPara.firstPeakIndex > missedBeatFactor * sampleRate && !searchMissedBeats(anaPara.firstPeakIndex + searchOffsetSamples,
                        anaPara.frameCount, 0.6 * anaPara.offset,
                        0.6 * anaPara.baseline, anaPara, send)) {
                    lastHeartRate = 0;
                    anaPara.reset();
                    resetState();
                }

                anaPara.frameCount += anaPara.lagCount;
                return true;
            }
        }
    }

    // Ищет пропущенные удары сердца на интервале
    public static boolean searchMissedBeats(long startIndex, long endIndex, double peakThreshold, double valleyThreshold, AnaPara anaPara, Handler send) {
        // Rescans [startIndex, endIndex) in steps of lagCount for beats the normal pass missed. It
        // uses raw samples rather than deltas, and local pending candidates instead of AnaPara's;
        // the pairing rules match analyzeWindow. Returns true when at least one candidate was
        // accepted by checkBeatInterval.
        GlobalApplication.log("ECGFilter searchMissedBeats: " + anaPara);
        long pendingStart = -1;
        long pendingEnd = -1;
        boolean foundBeat = false;

        // Only whole steps are scanned. With start 100, end 260 and lagCount 50, the windows cover
        // 100..249 and samples 250..259 are left out.
        while (startIndex + anaPara.lagCount < endIndex) {
            long[] maxMinIndices = findPeakIndices(
                    anaPara.samples, anaPara.bufferSize,
                    startIndex, startIndex + anaPara.lagCount,
                    peakThreshold, valleyThreshold
            );

            long startIndexRaw = maxMinIndices[0];
            long endIndexRaw = maxMinIndices[1];
            // If either side is absent from both the carried and the new result, the carried pair
            // is replaced outright, as in analyzeWindow.
            if (pendingStart == -1 && startIndexRaw == -1 || pendingEnd == -1 && endIndexRaw == -1) {
                pendingEnd = endIndexRaw;
                pendingStart = startIndexRaw;
            } else {
                // Keep the carried maximum when the new one is missing or lower; because the test
                // is negated, a NaN comparison also keeps the carried value.
                if (pendingStart != -1 && (startIndexRaw == -1 || !(anaPara.samples[(int) (pendingStart % anaPara.bufferSize)] <= anaPara.samples[(int) (startIndexRaw % anaPara.bufferSize)])))
                    startIndexRaw = pendingStart;

                if (pendingEnd != -1 && (endIndexRaw == -1 || !(anaPara.samples[(int) (pendingEnd % anaPara.bufferSize)] >= anaPara.samples[(int) (endIndexRaw % anaPara.bufferSize)])))
                    endIndexRaw = pendingEnd;

                if (Math.abs(startIndexRaw - endIndexRaw) > peakMatchTolerance) {
                    if (endIndexRaw < startIndexRaw) {
                        pendingEnd = -1;
                        pendingStart = startIndexRaw;
                    } else {
                        pendingStart = -1;
                        pendingEnd = endIndexRaw;
                    }
                } else {
                    long midIndex = (startIndexRaw + endIndexRaw) / 2L;
                    // Candidates closer than 0.4 × lagCount samples to the pending beat are
                    // skipped; checkBeatInterval may still reject the others.
                    if (!(midIndex - anaPara.firstPeakIndex < anaPara.lagCount * 0.4D) && checkBeatInterval(midIndex, anaPara, send))
                        foundBeat = true;
                }
            }

            startIndex += anaPara.lagCount;
        }

        return foundBeat;
    }

    // Отслеживаем восстановление от нерегулярности
    public static boolean recoverFromIrregularity(long maxIndex, long minIndex, AnaPara anaPara) {
        // Acts only while irregularRhythm is set and a confirmed beat exists. The window's
        // peak-to-peak swing must exceed half the raw magnitude at the last confirmed beat to
        // clear the flag; a magnitude of 2.0 needs a swing above 1.0. A smaller swing returns
        // false and lets normal detection run on the window.
        GlobalApplication.log("ECGFilter recoverFromIrregularity: " + anaPara);
        if (irregularRhythm && anaPara.lastPeakIndex != -1) {
            double maxDelta = Math.abs(anaPara.samples[(int) (maxIndex % anaPara.bufferSize)] - anaPara.samples[(int) (minIndex % anaPara.bufferSize)]);
            double maxDiff = 0.5D * Math.abs(anaPara.samples[(int) (anaPara.lastPeakIndex % anaPara.bufferSize)]);

            if (maxDelta <= maxDiff) return false;
            irregularRhythm = false;
            return true;

        } else {
            return false;
        }
    }

    // Определяем нерегулярность.
    public static boolean detectIrregularity(long maxIndex, long minIndex, AnaPara anaPara) {
        // Flags irregularity when three things hold: a confirmed beat exists, the window's swing
        // is below 10% of the raw magnitude at that beat, and more than 375 samples have passed
        // since the pending beat. A magnitude of 2.0 gives a limit of 0.2, so a swing of 0.15 at
        // 400 samples trips it; rate history is cleared as well.
        GlobalApplication.log("ECGFilter detectIrregularity: " + anaPara);
        if (anaPara.lastPeakIndex != -1) {
            double maxDelta = Math.abs(anaPara.samples[(int) (maxIndex % anaPara.bufferSize)] - anaPara.samples[(int) (minIndex % anaPara.bufferSize)]);
            double maxDiff = 0.1D * Math.abs(anaPara.samples[(int) (anaPara.lastPeakIndex % anaPara.bufferSize)]);

            if (maxDelta >= maxDiff || (anaPara.frameCount - anaPara.firstPeakIndex <= missedBeatFactor * sampleRate)) {
                return false;
            }
            irregularRhythm = true;
            resetState();
            return true;

        } else {
            return false;
        }
    }

    // Сбрасывает накопленное состояние расчёта пульса
    public static void resetState() {
        // Clears only the rate averaging; the filter delay lines, the median window and AnaPara
        // are left as they are.
        GlobalApplication.log("ECGFilter resetState: ");
        historySum = zeroDouble;
        historyIndex = zeroInt;
        historyFillCount = zeroInt;
        heartRate = zeroInt;
        lastHeartRate = zeroInt;

        for (int i = zeroInt; i < 8; ++i)
            rrHistory[i] = zeroDouble;
    }

    // Подтверждает обнаружение удара сердца
    public static boolean confirmBeat(long secondIndex, AnaPara anaPara, Handler send) {
        // Confirms the pending beat at firstPeakIndex against lastPeakIndex and makes secondIndex
        // the new pending beat. It may first move the pending index to a sharper extremum pair
        // nearby. An interval still below 0.4 × threshold then discards the pending beat and
        // returns false without touching the rate; otherwise the rate is updated and offset,
        // baseline, threshold and gain adapt.
        GlobalApplication.log("ECGFilter confirmBeat: " + anaPara);
        double rrInterval_first = anaPara.firstPeakIndex - anaPara.lastPeakIndex;
        // The search half-window scales with the previous interval: 37 above 75 samples (0.6 s),
        // 18 above 37.5 samples (0.3 s), otherwise 12.
        long windowFirst = rrInterval_first > sampleRate * 0.6D ? searchOffsetSamples : (rrInterval_first > sampleRate * 0.3D ? mediumSearchWindow : peakMatchTolerance);
        // Thresholds at 1% of offset and baseline let almost any extremum in the window be found.
        long[] localExtrema = findPeakIndices(
                anaPara.deltas, anaPara.bufferSize,
                anaPara.firstPeakIndex - windowFirst, anaPara.firstPeakIndex + windowFirst,
                anaPara.offset * 0.01D, anaPara.baseline * 0.01D
        );

        long refinedMax = localExtrema[0];
        long refinedMin = localExtrema[1];
        long maxfirstIndex = refinedMax;
        long minfirstIndex = refinedMin;
        // Refine only when the maximum clears offset, the minimum lies below baseline, and each is
        // a strict local extremum against its neighbours one sample away. The pending beat then
        // moves to their midpoint, unless that brings it within 0.4 × threshold of the last
        // confirmed beat.
        if (refinedMax != 1L && refinedMax != -1L && minfirstIndex != -1L && anaPara.deltas[(int) (refinedMax % anaPara.bufferSize)] > anaPara.offset) {
            if (anaPara.deltas[(int) (minfirstIndex % anaPara.bufferSize)] < anaPara.baseline &&
                    anaPara.deltas[(int) ((neighborStep + refinedMax) % anaPara.bufferSize)] < anaPara.deltas[(int) (refinedMax % anaPara.bufferSize)] &&
                    anaPara.deltas[(int) ((refinedMax - neighborStep) % anaPara.bufferSize)] < anaPara.deltas[(int) (refinedMax % anaPara.bufferSize)] &&
                    anaPara.deltas[(int) ((neighborStep + minfirstIndex) % anaPara.bufferSize)] > anaPara.deltas[(int) (minfirstIndex % anaPara.bufferSize)] &&
                    anaPara.deltas[(int) ((minfirstIndex - neighborStep) % anaPara.bufferSize)] > anaPara.deltas[(int) (minfirstIndex % anaPara.bufferSize)]) {
                long refinedIndex = (refinedMax + minfirstIndex) / 2L;
                if (refinedIndex - anaPara.lastPeakIndex > anaPara.threshold * 0.4D) {
                    anaPara.firstPeakIndex = refinedIndex;
                }
            }
        }

        // Recompute the interval with the possibly refined index.
        rrInterval_first = anaPara.firstPeakIndex - anaPara.lastPeakIndex;
        if (rrInterval_first < anaPara.threshold * 0.4D) {
            anaPara.firstPeakIndex = secondIndex;
            anaPara.startIndex = -1;
            anaPara.endIndex = -1;
            return false;
        } else {
            // The rate in beats per minute is 60 × sampleRate / interval: 100 samples is 0.8 s,
            // giving 75.
            updateHeartRate(60000.0D / (1000.0D * rrInterval_first / sampleRate));
            // The refinement extremes, scaled by smoothing, drive adaptation even if they failed
            // the checks above; a missing one counts as 0, which leaves its threshold unchanged.
            double absmaxdeltaRival = maxfirstIndex == -1L ? 0.0D : anaPara.deltas[(int) (maxfirstIndex % anaPara.bufferSize)] * anaPara.smoothing;
            double absminDelta = minfirstIndex == -1L ? 0.0D : anaPara.smoothing * anaPara.deltas[(int) (minfirstIndex % anaPara.bufferSize)];

            // Within 0.3× to 3× of offset, the estimate moves 37.5% toward the new value: offset
            // 1.0 and value 2.0 give 1.375. Otherwise a value between 0 and 10 is blended by the
            // harmonic mean 2ab/(a+b).
            if (absmaxdeltaRival > anaPara.offset * 0.3D && absmaxdeltaRival < anaPara.offset * 3.0D) {
                anaPara.offset = anaPara.offset * 0.625D + absmaxdeltaRival * 0.375D;
            } else if (absmaxdeltaRival > 0.0D && absmaxdeltaRival < 10.0D) {
                anaPara.offset = 2.0D * absmaxdeltaRival * anaPara.offset / (anaPara.offset + absmaxdeltaRival);
            }

            // Mirror of the offset update for the negative baseline: with baseline -1.0, the value
            // must lie between -3.0 and -0.3 for the 37.5% step.
            if (absminDelta < anaPara.baseline * 0.3D && absminDelta > anaPara.baseline * 3.0D) {
                anaPara.baseline = anaPara.baseline * 0.625D + absminDelta * 0.375D;
            } else if (absminDelta < 0.0D && absminDelta > -10.0D) {
                anaPara.baseline = 2.0D * absminDelta * anaPara.baseline / (anaPara.baseline + absminDelta);
            }

            // The clamps keep both thresholds at least 0.1 away from zero, so offset stays
            // positive and baseline negative.
            if (anaPara.offset < 0.1D) {
                anaPara.offset = 0.1D;
            }

            if (anaPara.baseline > -0.1D) {
                anaPara.baseline = -0.1D;
            }

            // Raw sample value at the confirmed beat. Only beats within half to double the running
            // gain update threshold, 1/8 toward this interval (100 and 108 give 101), and gain,
            // with weight 0.1. Other beats nudge gain with weight 0.03 and leave threshold alone.
            double gainDiff = anaPara.samples[(int) (anaPara.firstPeakIndex % anaPara.bufferSize)];
            if (gainDiff > anaPara.gain * 0.5D && gainDiff < anaPara.gain * 2.0D) {
                anaPara.threshold = anaPara.threshold * 0.875D + rrInterval_first * 0.125D;
                anaPara.gain = anaPara.gain * 0.9D + gainDiff * 0.1D;
            } else {
                anaPara.gain = anaPara.gain * 0.97D + gainDiff * 0.03D;
            }

            // The confirmed beat becomes the reference, the caller's index becomes pending, and
            // carried candidates are cleared.
            anaPara.lastPeakIndex = anaPara.firstPeakIndex;
            anaPara.firstPeakIndex = secondIndex;
            anaPara.startIndex = -1;
            anaPara.endIndex = -1;
            return true;
        }
    }

    // Позволяет обновлять текущий пульс
    public static int updateHeartRate(double result) {
        // The first three rates are discarded and the current heartRate is returned. After that,
        // each rate replaces the oldest of eight slots and the running sum is adjusted. The
        // divisor is always 8, so empty slots count as zero: a first stored rate of 75 gives
        // round(75/8) = 9, and the mean reaches full level once all eight slots are filled.
        GlobalApplication.log("ECGFilter updateHeartRate: " + result);
        int nextIndex;

        if (historyFillCount < 3) {
            historyFillCount += 1;
            return heartRate;
        } else {
            double newSum = historySum - rrHistory[historyIndex] + result;
            rrHistory[historyIndex] = result;
            historySum = newSum;
            nextIndex = historyIndex + 1;
            historyIndex = nextIndex % 8;
            return heartRate = (int) Math.round(newSum / 8.0);
        }
    }

    // Возвращает локальные пики в заданном интервале
    public static long[] findPeakIndices(double[] rawSignal, int bufferSize, long startIndex, long endIndex, double currentMax, double currentMin) {
        // Same ring-buffer walk as findExtremaIndices, but an extreme is reported only if it
        // strictly exceeds currentMax or falls below currentMin; otherwise its index stays -1.
        // With offset 0.5 and baseline -0.5, a window whose values stay within ±0.5 returns [-1,
        // -1]. On ties, the first index reaching the extreme value wins.
        GlobalApplication.log("ECGFilter findPeakIndices: " + bufferSize);
        long[] foundIndices = new long[2];
        long correctedStartIndex = (startIndex + bufferSize) % bufferSize;
        long correctedEndIndex = (endIndex + bufferSize) % bufferSize;

        long maxIndex = -1;
        double maxValue = currentMax;
        long minIndex = -1;
        double minValue = currentMin;

        if (correctedStartIndex <= correctedEndIndex) {
            for (long i = correctedStartIndex; i < correctedEndIndex; ++i) {
                double val = rawSignal[(int) i];
                if (val > maxValue) {
                    maxIndex = i;
                    maxValue = val;
                }
                if (val < minValue) {
                    minIndex = i;
                    minValue = val;
                }
            }
        } else {
            long i;
            for (i = correctedStartIndex; i < bufferSize; ++i) {
                double val = rawSignal[(int) i];
                if (val > maxValue) {
                    maxIndex = i;
                    maxValue = val;
                }
                if (val < minValue) {
                    minIndex = i;
                    minValue = val;
                }
            }

            for (i = 0L; i < correctedEndIndex; ++i) {
                double val = rawSignal[(int) i];
                if (val > maxValue) {
                    maxIndex = bufferSize + i;
                    maxValue = val;
                }
                if (val < minValue) {
                    minIndex = bufferSize + i;
                    minValue = val;
                }
            }
        }

        // The absolute offset is added only to indices that were found, so -1 remains the
        // not-found marker.
        long wrapOffset = bufferSize * (startIndex / bufferSize);
        if (minIndex != -1) {
            minIndex = minIndex + wrapOffset;
        }

        if (maxIndex != -1) {
            maxIndex = maxIndex + wrapOffset;
        }

        foundIndices[0] = maxIndex;
        foundIndices[1] = minIndex;
        return foundIndices;
    }

}
