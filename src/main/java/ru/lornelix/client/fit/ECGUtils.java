/*
 * Turns a heart rate, body size, step count and calibration values into integer scores and
 * pressure estimates. Each score method builds clamped penalty terms (distance of BMI from 21,
 * distance of heart rate from 50, shortfall from 15000 steps, gap of the calibration value from
 * 200), weights them, adds or subtracts them from a base and clamps the result to a fixed band.
 * The two pressure methods share one linear transform of the reading and of the calibration heart
 * value, and differ only in a final scale. All methods are static with no shared state, and their
 * only side effect is printing intermediate values to standard output.
 */
package ru.lornelix.client.fit;

/**
 * 用户健康数据换算utils
 */


public class ECGUtils {

    /**
     * Example: heart_rate 80 gives |30/5| = 6 and calibrate_heart 150 gives 5, so the result is
     * (int)(100 - 9 - 5) = 86.
     */
    public static int computeHealthIndexSimple(int heart_rate, int calibrate_heart) {


        float heart_no_good = 0;

        // A zero or negative rate means there is no reading, so it adds no penalty.
        if (heart_rate <= 0) {
            heart_no_good = 0;
        } else {
            heart_no_good = Math.abs((heart_rate - 50f) / 5f);
        }

        if (heart_no_good > 10) heart_no_good = 10;
        if (heart_no_good < 0) heart_no_good = 0;
        // (200 - calibrate_heart) / 10 is integer division done before the float conversion, so
        // 185 gives 1, not 1.5.
        float heart_no_good_2 = (200 - calibrate_heart) / 10;
        if (heart_no_good_2 > 10) heart_no_good_2 = 20;
        if (heart_no_good_2 < 0) heart_no_good_2 = 0;

        System.out.println("健康值 = heart_no_good = " + heart_no_good);


        // The cast truncates toward zero, so 83.76 becomes 83.
        int result = (int) (100 - 1.5 * heart_no_good - heart_no_good_2);

        System.out.println("健康值 = result = " + result);

        if (result > 100) result = 100;
        if (result < 65) result = 50;
        return result;
    }


    public static int computeHealthIndexBmi(int user_height_cm, int user_weight_kg,
                                            int heart_rate, int calibrate_heart) {
        // BMI is weight over squared height in metres, so 65 kg at 170 cm gives about 22.49 and
        // weight_no_good is about 1.49. A height of 0 yields Infinity, which the clamp below caps
        // at 10.
        float user_bmi = user_weight_kg / (user_height_cm / 100f * user_height_cm / 100f);//身材指数

        System.out.println("健康值 = user_bmi = " + user_bmi);

        float weight_no_good = Math.abs(user_bmi - 21);

        if (weight_no_good > 10) weight_no_good = 10;
        if (weight_no_good < 0) weight_no_good = 0;

        System.out.println("健康值 = weight_no_good = " + weight_no_good);

        float heart_no_good = 0;

        if (heart_rate <= 0) {
            heart_no_good = 0;
        } else {
            heart_no_good = Math.abs((heart_rate - 50f) / 5f);
        }

        if (heart_no_good > 10) heart_no_good = 10;
        if (heart_no_good < 0) heart_no_good = 0;
        float heart_no_good_2 = (200 - calibrate_heart) / 10;
        if (heart_no_good_2 > 10) heart_no_good_2 = 20;
        if (heart_no_good_2 < 0) heart_no_good_2 = 0;

        System.out.println("健康值 = heart_no_good = " + heart_no_good);


        // With 170 cm, 65 kg, heart 80 and calibration 150, the result is 100 - 2.24 - 9 - 5 =
        // 83.76, cast to 83.
        int result = (int) (100 - 1.5 * weight_no_good - 1.5 * heart_no_good - heart_no_good_2);

        System.out.println("健康值 = result = " + result);

        if (result > 100) result = 100;
        if (result < 50) result = 50;
        return result;
    }


    /**
     * 体力及精神负荷
     */
    public static int computePhysicalLoad(int user_height_cm, int user_weight_kg, int heart_rate) {

        float user_bmi = user_weight_kg / (user_height_cm / 100f * user_height_cm / 100f);

        System.out.println("健康值 = user_bmi = " + user_bmi);

        float weight_no_good = Math.abs(user_bmi - 21);

        if (weight_no_good > 10) weight_no_good = 10;
        if (weight_no_good < 0) weight_no_good = 0;

        System.out.println("健康值 = weight_no_good = " + weight_no_good);

        float heart_no_good;

        if (heart_rate <= 0) {
            heart_no_good = 0;
        } else {
            heart_no_good = Math.abs((heart_rate - 50f) / 5f);
        }

        if (heart_no_good > 10) heart_no_good = 10;
        if (heart_no_good < 0) heart_no_good = 0;

        System.out.println("健康值 = heart_no_good = " + heart_no_good);


        // Unlike the health indices, penalties raise this score from a base of 35. For 170 cm, 65
        // kg and heart 80 it is 35 + 2.24 + 18 = 55.24, cast to 55 and kept within 35..80.
        int result = (int) (35 + 1.5 * weight_no_good + 3 * heart_no_good);

        System.out.println("健康值 = result = " + result);

        if (result > 80) result = 80;
        if (result < 35) result = 35;
        return result;
    }


    /**
     * 疲劳  欠佳 35   非常好 65
     */

    public static int computeFatigueIndex(int heart_rate) {


        float heart_no_good = 0;

        if (heart_rate <= 0) {
            heart_no_good = 0;
        } else {
            // Dividing by 2 and capping at 30 makes this penalty steeper than in the other
            // methods. 80 bpm gives 15 and a result of 50, and 110 bpm or more reaches the cap of
            // 30 and the ceiling of 65.
            heart_no_good = Math.abs((heart_rate - 50f) / 2f);
        }
        if (heart_no_good > 30) heart_no_good = 30;
        if (heart_no_good < 0) heart_no_good = 0;


        System.out.println("疲劳指数 心率 = heart_no_good = " + heart_no_good);
        int result = (int) (35 + heart_no_good);
        System.out.println("疲劳指数 = result = " + result);


        if (result > 65) result = 65;
        if (result < 35) result = 35;
        return result;
    }


    public static int computeHealthIndexWithSteps(int user_height_cm, int user_weight_kg,
                                                  int step_count, int heart_rate) {
        float user_bmi = user_weight_kg / (user_height_cm / 100f * user_height_cm / 100f);

        System.out.println("健康值 = user_bmi = " + user_bmi);

        float weight_no_good = Math.abs(user_bmi - 21);

        if (weight_no_good > 10) weight_no_good = 10;
        if (weight_no_good < 0) weight_no_good = 0;

        System.out.println("健康值 = weight_no_good = " + weight_no_good);

        // 15000 steps and more count as no penalty
        float setp_no_good;

        if (step_count >= 15000) {
            setp_no_good = 0;
        } else {
            // Each 1500 steps short of 15000 costs one point, so 7500 steps give 5 and 0 steps
            // give the maximum of 10.
            setp_no_good = (15000f - step_count) / 1500f;
        }

        if (setp_no_good > 10) setp_no_good = 10;
        if (setp_no_good < 0) setp_no_good = 0;

        System.out.println("健康值 = setp_no_good = " + setp_no_good);

        float heart_no_good;

        if (heart_rate <= 0) {
            heart_no_good = 0;
        } else {
            heart_no_good = Math.abs((heart_rate - 50f) / 5f);
        }

        if (heart_no_good > 10) heart_no_good = 10;
        if (heart_no_good < 0) heart_no_good = 0;

        System.out.println("健康值 = heart_no_good = " + heart_no_good);


        // 170 cm, 65 kg, 0 steps and heart 80 give 100 - 2.24 - 10 - 9 = 78.76, cast to 78. The
        // floor here is 60.
        int result = (int) (100 - 1.5 * weight_no_good - setp_no_good - 1.5 * heart_no_good);

        System.out.println("健康值 = result = " + result);

        if (result > 100) result = 100;
        if (result < 60) result = 60;
        return result;
    }


    /**
     * 计算压力
     */
    public static int computeSystolicPressure(int ecg_analog1, int calibration_heart,
                                              int calibration_parth1) {
        final int ss;

        // A zero reading returns 0 before any calibration is applied.
        if (ecg_analog1 == 0) {
            return 0;
        }

        // The reading and the calibration value go through the same linear map and are each
        // truncated separately. A reading of 80 maps to (2.544 + 5.12) / 0.05852 ≈ 130.96, so 130.
        ss = (int) ((ecg_analog1 * 0.0318 + 5.12) / 0.05852);

        final int CALIBIRATION_OFFSET_PARTH_LOW_ANALOG1 = calibration_heart;
        final int CALIBIRATION_PARTH_LOW_ANALOG1 = (int) ((CALIBIRATION_OFFSET_PARTH_LOW_ANALOG1 * 0.0318 + 5.12) / 0.05852);
        final int CALIBIRATION_OFFSET_PARTH1 = calibration_parth1;

        // The result is the mapped reading's offset from the mapped calibration value, shifted by
        // calibration_parth1. With calibration_heart 70 (mapped to 125) and calibration_parth1
        // 120, a reading of 80 gives 130 - 125 + 120 = 125.
        return ss - CALIBIRATION_PARTH_LOW_ANALOG1 + CALIBIRATION_OFFSET_PARTH1;
    }

    public static int computeDiastolicPressure(int ecg_analog1, int calibration_heart,
                                               int calibration_parth1) {
        final int ss;
        if (ecg_analog1 == 0) {
            return 0;
        }

        ss = (int) ((ecg_analog1 * 0.0318 + 5.12) / 0.05852);

        final int CALIBIRATION_OFFSET_PARTH_LOW_ANALOG1 = calibration_heart;
        final int CALIBIRATION_PARTH_LOW_ANALOG1 = (int) ((CALIBIRATION_OFFSET_PARTH_LOW_ANALOG1 * 0.0318 + 5.12) / 0.05852);
        final int CALIBIRATION_OFFSET_PARTH1 = calibration_parth1;

        // This is the same difference as the systolic value, scaled by 0.4 / 0.62. The example
        // above gives 125 * 0.4 / 0.62 ≈ 80.6, cast to 80.
        return (int) ((ss - CALIBIRATION_PARTH_LOW_ANALOG1 + CALIBIRATION_OFFSET_PARTH1) * 0.4 / 0.62);
    }

}
