/*
 * Holds app-wide constants: mode, gender, request and result codes, limits, numeric tuning values,
 * and storage paths built under the external storage directory when the class is initialized.
 * baseDir, the paths derived from it, and every field from rangeMax on are non-final statics, so
 * other code may reassign them at run time.
 */
package ru.lornelix.client.fit;

import android.os.Environment;

public class Constants {

	public static final int modeIdle = 0;
	public static final int modeActive = 1;
	public static final int modePaused = 2;
	public static final int heightLimitCm = 170;
	public static final int weightLimitKg = 65;
	public static final int genderMale = 2;
	public static final int genderFemale = 1;
	public static final int ageLimitYears = 5;

	public static final String defaultDate = "2017-08-08";
	public static final String defaultDateTime = "2017-08-08 12:00:00";

	public static final String tempImageUri = "file:///sdcard/temp.jpg";

	public static final int requestCodeCamera = 3;
	public static final int requestCodeGallery = 5;
	public static final int requestCodeCrop = 100;

	public static final int resultCodeSaved = 301;
	public static final int resultCodeDeleted = 302;
	public static final int resultCodeFailed = 303;
	public static final int resultCodeCanceled = 101;

	/**
	 * The fields derived from baseDir are computed once, at class initialization, so reassigning
	 * baseDir later leaves them unchanged.
	 */
	public static String baseDir = Environment.getExternalStorageDirectory() + "/wear_heart/";
    public static String screenshotPath = baseDir + "screenshot";
	public static String updateDevicePath = baseDir + "update_device";

	public static final String headPath = Environment.getExternalStorageDirectory().getPath() + "/Head";

	public static int rangeMax = 28000;
	public static int rangeMin = 4000;
	public static int rangeStep = 8000;
	/**
	 * With the values above this is (28000 - 4000) / 1000 + 1 = 25, fixed at initialization even
	 * if rangeMax or rangeMin are changed later.
	 */
	public static int rangeSteps = ((rangeMax - rangeMin) / 1000) + 1;
	public static boolean debugEnabled = false;

  public static int refreshInterval = 10;
  public static float scaleFactor = 0.038250003f;
  public static float maxVoltage = 900.0f;

  public static int timeoutMs = 500;
  public static float calibration = 3.8500001f;
  
  public static float scaleLimit = 900;
  public static int delayMs = 500;
  public static int intervalMs = 1000;

  public static String extraNameKey = "intent.tag.name";
  public static String extraTypeKey = "intent.tag.type";

  public static String ecgDataPath = baseDir + "ecgdata";
}
