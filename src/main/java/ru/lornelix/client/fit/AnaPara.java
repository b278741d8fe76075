package ru.lornelix.client.fit;

public class AnaPara {
  public double[] samples;

  /** Weitere Parameter */
  public double[] deltas;
  /** Anzahl der Samples im Samplespeicher - AnaPara */
  public int             bufferSize;
  /** Anzahl der bis jetzt verarbeiteten Samples - AnaPara */
  public long            sampleCount;
  public long            frameCount;
  public int             lagCount;
  /** Offset - AnaPara */
  public double          offset;
  /** Baseline - AnaPara */
  public double          baseline;
  /** Smoothing - AnaPara */
  public double          smoothing;
  /** Samplenummer 1. Peak - AnaPara */
  public long            firstPeakIndex;
  /** Samplenummer letzter Peak - AnaPara */
  public long            lastPeakIndex;
  /** Grenzwert - AnaPara */
  public double          threshold;
  /** Signalverstärkung - AnaPara */
  public double          gain;
  /**  Startpeak - welcher Peak ist der erste in der Sekunde */
  public long            startIndex;
  /**  Endpeak - welcher Peak ist der letzte in der Sekunde */
  public long            endIndex;
  /** Mess-Minimum */
  public static double minSeen = Double.MAX_VALUE;
  /** Mess-Maximum */
  public static double maxSeen = Double.MIN_VALUE;

  public AnaPara() {
    // Anzahl der max. im Speicher verwalteten Samples
    bufferSize = 8000;
    samples = new double[bufferSize];
    sampleCount = 0;

    deltas = new double[bufferSize];
    frameCount = 0L;
    lagCount = 12;
    offset = 0.0D;
    baseline = 0.0D;
    smoothing = 0.5D;
    firstPeakIndex = -1L;
    lastPeakIndex = -1L;
    threshold = 107.0D;
    gain = 2.0D;
    startIndex = -1L;
    endIndex = -1L;
  }

  /**
   * Sample ins AnaPara-Objekt tun
   * @param d - einzutragender Wert
   */
  public void addSample( double d ) {
    samples[(int)(sampleCount % bufferSize)] = d * 2;

    // Wert übernommen
    d *= 2D;
    deltas[(int)(sampleCount % bufferSize)] = d
            - samples[(int)((sampleCount + bufferSize - 1L) % bufferSize)];

    sampleCount++;
  }

  /**
   * Variablen um ein neues Einlesen einer Messdatei zu erlauben
   */
  public void reset() {
    minSeen = Double.MAX_VALUE;
    maxSeen = Double.MIN_VALUE;

    this.offset = 0.0D;
    this.baseline = 0.0D;
    this.smoothing = 0.5D;
    this.threshold = 107.0D;
    this.gain = 2.0D;
    this.firstPeakIndex = -1L;
    this.lastPeakIndex = -1L;
    this.startIndex = -1L;
    this.endIndex = -1L;
  }

  @Override
  public String toString() {
    return "AnaPara{" +
            "bufferSize=" + bufferSize +
            ", sampleCount=" + sampleCount +
            ", frameCount=" + frameCount +
            ", lagCount=" + lagCount +
            ", offset=" + offset +
            ", baseline=" + baseline +
            ", smoothing=" + smoothing +
            ", firstPeakIndex=" + firstPeakIndex +
            ", lastPeakIndex=" + lastPeakIndex +
            ", threshold=" + threshold +
            ", gain=" + gain +
            ", startIndex=" + startIndex +
            ", endIndex=" + endIndex +
            '}';
  }
}
