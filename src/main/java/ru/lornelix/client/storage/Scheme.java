/*
 * Holds a scheme as a total time plus a list of steps, and can be sent through a Parcel. The
 * setters are package-private, so code in this package, such as the converter and the storage,
 * fills it. The step list is written and read as a typed list through StepScheme.CREATOR.
 */
package ru.lornelix.client.storage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

public class Scheme implements Parcelable {
    /**
     * JSON key names read by SchemeConverter.
     */
    public static final String TIME = "time";
    public static final String STEP_SCHEMES = "stepSchemas";

    private int time;
    private List<StepScheme> stepSchemes;

    public Scheme() {
    }

    /**
     * Reads in the same order writeToParcel writes: time first, then the step list. Changing one
     * side requires the same change on the other.
     */
    protected Scheme(Parcel in) {
        time = in.readInt();
        stepSchemes = in.createTypedArrayList(StepScheme.CREATOR);
    }

    public int getTime() {
        return time;
    }

    void setTime(int time) {
        this.time = time;
    }

    public List<StepScheme> getStepSchemes() {
        return stepSchemes;
    }

    void setStepSchemes(List<StepScheme> stepSchemes) {
        this.stepSchemes = stepSchemes;
    }

    @Override
    public String toString() {
        return "Scheme{" +
                "time=" + time +
                ", stepSchemes=" + stepSchemes +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Scheme scheme = (Scheme) o;
        return time == scheme.time && stepSchemes.equals(scheme.stepSchemes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, stepSchemes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(time);
        dest.writeTypedList(stepSchemes);
    }

    public static final Creator<Scheme> CREATOR = new Creator<Scheme>() {
        @Override
        public Scheme createFromParcel(Parcel in) {
            return new Scheme(in);
        }

        @Override
        public Scheme[] newArray(int size) {
            return new Scheme[size];
        }
    };
}
