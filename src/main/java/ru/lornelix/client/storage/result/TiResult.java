/*
 * Holds one inspection outcome: car number, an allowed flag, comments, two master names, a
 * fingerprint, inspection and result times in epoch milliseconds, and a time-zone ID. Instances
 * are moved between Android components by parceling: writeToParcel flattens the fields and CREATOR
 * rebuilds them through the protected Parcel constructor, so those two must stay in step. The
 * format methods render a time as "dd MMM yyyy HH:mm" with Russian month names, in the stored zone
 * or else the device zone. TiResultStorage keeps one instance cached and persists part of it.
 */
package ru.lornelix.client.storage.result;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import ru.lornelix.client.Comment;

/**
 * Inspection result passed between components as a Parcelable. Equality and hashing cover every
 * field, and every field travels through a parcel.
 */
public class TiResult implements Parcelable {
    /**
     * Public string keys, one per field; nothing in this class reads them.
     */
    public static final String CAR_NUMBER = "carNumber";
    public static final String INSPECTION_TIME = "inspectionTime";
    public static final String RESULT_TIME = "resultTime";
    public static final String TIME_ZONE = "timeZone";

    public static final String MASTER_FIRSTNAME = "masterFirstName";

    public static final String MASTER_LASTNAME = "masterLastName";

    public static final String FINGERPRINT = "fingeprint";
    public static final String ALLOWED = "allowed";
    public static final String COMMENTS = "comments";

    /**
     * Android unparcels through a public static field named CREATOR; createFromParcel hands the
     * parcel to the protected constructor, and newArray only allocates an empty typed array.
     */
    public static final Parcelable.Creator<TiResult> CREATOR
            = new Parcelable.Creator<TiResult>() {
        public TiResult createFromParcel(Parcel in) {
            return new TiResult(in);
        }

        public TiResult[] newArray(int size) {
            return new TiResult[size];
        }
    };
    private String carNumber;
    /**
     * Boxed so that an unset time can be null, and writeValue and readValue carry that null
     * through a parcel.
     */
    private Long inspectionTime;
    private Long resultTime;
    /**
     * Zone ID that formatTime uses; null means the device's default zone.
     */
    private String timeZone;
    private boolean allowed;
    private List<Comment> comments;
    private String masterFirstName;
    private String masterLastName;
    private String fingerprint;

    public TiResult() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected TiResult(Parcel in) {
        carNumber = in.readString();
        allowed = in.readByte() != 0;
        // Pairs with writeTypedList: each element is rebuilt with Comment.CREATOR, and a list
        // written as null comes back null.
        comments = in.createTypedArrayList(Comment.CREATOR);
        masterFirstName = in.readString();
        masterLastName = in.readString();
        fingerprint = in.readString();
        // readValue returns a boxed Long, or null when null was written, so the cast cannot lose
        // the absent case.
        inspectionTime = (Long) in.readValue(Long.class.getClassLoader());
        resultTime = (Long) in.readValue(Long.class.getClassLoader());
        timeZone = in.readString();
    }

    @Override
    public String toString() {
        return "TiResult{" +
                "carNumber='" + carNumber + '\'' +
                ", inspectionTime=" + inspectionTime +
                ", resultTime=" + resultTime +
                ", timeZone='" + timeZone + '\'' +
                ", allowed=" + allowed +
                ", comments=" + comments +
                ", masterFirstName='" + masterFirstName + '\'' +
                ", masterLastName='" + masterLastName + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TiResult tiResult = (TiResult) o;
        // The primitive flag is compared first because it is the cheapest check; the reference
        // fields go through Objects.equals, so two nulls count as equal.
        if (allowed != tiResult.allowed) return false;
        if (!Objects.equals(carNumber, tiResult.carNumber))
            return false;
        if (!Objects.equals(inspectionTime, tiResult.inspectionTime))
            return false;
        if (!Objects.equals(resultTime, tiResult.resultTime))
            return false;
        if (!Objects.equals(timeZone, tiResult.timeZone)) return false;
        if (!Objects.equals(comments, tiResult.comments)) return false;
        if (!Objects.equals(masterFirstName, tiResult.masterFirstName))
            return false;
        if (!Objects.equals(masterLastName, tiResult.masterLastName))
            return false;
        return Objects.equals(fingerprint, tiResult.fingerprint);
    }

    @Override
    public int hashCode() {
        // Folds the same nine fields that equals compares, in a fixed order, multiplying by 31 at
        // each step, with 0 standing for null and 1 or 0 for the flag. This keeps equal objects on
        // equal hashes, so any field added to equals must also be added here.
        int result = (carNumber != null ? carNumber.hashCode() : 0);
        result = 31 * result + (inspectionTime != null ? inspectionTime.hashCode() : 0);
        result = 31 * result + (resultTime != null ? resultTime.hashCode() : 0);
        result = 31 * result + (timeZone != null ? timeZone.hashCode() : 0);
        result = 31 * result + (allowed ? 1 : 0);
        result = 31 * result + (comments != null ? comments.hashCode() : 0);
        result = 31 * result + (masterFirstName != null ? masterFirstName.hashCode() : 0);
        result = 31 * result + (masterLastName != null ? masterLastName.hashCode() : 0);
        result = 31 * result + (fingerprint != null ? fingerprint.hashCode() : 0);
        return result;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public Long getInspectionTime() {
        return inspectionTime;
    }

    public void setInspectionTime(Long inspectionTime) {
        this.inspectionTime = inspectionTime;
    }

    public Long getResultTime() {
        return resultTime;
    }

    public void setResultTime(Long resultTime) {
        this.resultTime = resultTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public String getMasterFirstName() {
        return masterFirstName;
    }

    public void setMasterFirstName(String masterFirstName) {
        this.masterFirstName = masterFirstName;
    }

    public String getMasterLastName() {
        return masterLastName;
    }

    public void setMasterLastName(String masterLastName) {
        this.masterLastName = masterLastName;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Writes car number, flag, comments, both names, fingerprint, both times and time zone. The
     * Parcel constructor must read them back in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(carNumber);
        dest.writeByte((byte) (allowed ? 1 : 0));
        dest.writeTypedList(comments);
        dest.writeString(masterFirstName);
        dest.writeString(masterLastName);
        dest.writeString(fingerprint);
        // writeValue keeps a null time as null.
        dest.writeValue(inspectionTime);
        dest.writeValue(resultTime);
        dest.writeString(timeZone);
    }

    /**
     * The caller must have set inspectionTime, because it is unboxed to a primitive long when
     * formatTime is called.
     */
    public String formatInspectionTime() {
        return formatTime(inspectionTime);
    }

    public String formatResultTime() {
        // A missing time or one of zero or less gives null, so a stored 0 is not shown as the
        // start of the epoch.
        if (resultTime == null || resultTime <= 0) return null;
        return formatTime(resultTime);
    }

    /**
     * Builds a new Calendar and formatter on each call. No formatter is shared, since
     * SimpleDateFormat keeps mutable state.
     */
    private String formatTime(long time) {
        // The Calendar only turns the millis into a Date. Its own zone does not affect the output,
        // because the formatter's zone, set below, decides the wall-clock text.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        // "MMM" with the ru-RU locale gives the abbreviated Russian month name, and "HH" is a
        // 24-hour clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", new Locale("ru", "RU"));
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise. A result
        // reloaded by TiResultStorage has no time zone and is shown in the phone's.
        dateFormat.setTimeZone(timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone));

        return dateFormat.format(calendar.getTime());
    }
}
