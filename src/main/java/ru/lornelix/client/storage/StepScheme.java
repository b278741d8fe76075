/*
 * Describes one step of a scheme: its order, title, hint, type, duration, two media file names and
 * a current flag. It is parcelled field by field and sorts by order. The file names are derived
 * rather than independent: they are rebuilt from order and type whenever the type is set and
 * whenever the object is unparcelled. getCommands extracts the brace-delimited parts of the hint.
 */
package ru.lornelix.client.storage;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import ru.lornelix.client.StepType;
import ru.lornelix.client.utils.StringUtils;

public class StepScheme implements Parcelable, Comparable<StepScheme> {
    /**
     * JSON keys that SchemeConverter uses to read these fields.
     */
    public static final String ORDER = "order";
    public static final String TITLE = "title";
    public static final String HINT = "hint";
    public static final String TIME = "time";
    public static final String FILE_NAME = "fileName";
    public static final String SMALL_FILE_NAME = "smallFileName";
    public static final String CURRENT = "current";
    public static final String STEP_TYPE = "stepType";

    private int order;
    private String title;
    private String hint;
    private StepType stepType;
    private int time;
    private String fileName;
    private String smallFileName;
    private boolean current;

    public StepScheme() {
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }


    public StepType getStepType() {
        return stepType;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSmallFileName() {
        return smallFileName;
    }

    public void setSmallFileName(String smallFileName) {
        this.smallFileName = smallFileName;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    /**
     * Reads in exactly the order writeToParcel writes. fillFiles then replaces the file names read
     * here; for a VIDEO step with order 2 they become "step_2.mp4" and "step_2small.jpg".
     */
    protected StepScheme(Parcel in) {
        order = in.readInt();
        title = in.readString();
        hint = in.readString();
        time = in.readInt();
        fileName = in.readString();
        smallFileName = in.readString();
        current = in.readByte() != 0;
        stepType = StepType.valueOf(in.readString());
        fillFiles();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(order);
        dest.writeString(title);
        dest.writeString(hint);
        dest.writeInt(time);
        dest.writeString(fileName);
        dest.writeString(smallFileName);
        dest.writeByte((byte) (current ? 1 : 0));
        // The type is sent by its constant name and turned back with valueOf, so the enum names
        // must match on both sides.
        dest.writeString(stepType.name());
    }

    public static final Creator<StepScheme> CREATOR = new Creator<StepScheme>() {
        @Override
        public StepScheme createFromParcel(Parcel in) {
            return new StepScheme(in);
        }

        @Override
        public StepScheme[] newArray(int size) {
            return new StepScheme[size];
        }
    };

    /**
     * Any type other than VIDEO, null included, gets a .jpg name, and the small name is always a
     * jpg. For example, order 5 gives "step_5.jpg" and "step_5small.jpg".
     */
    private void fillFiles() {
        if (stepType == StepType.VIDEO) {
            fileName = "step_" + order + ".mp4";
        } else {
            fileName = "step_" + order + ".jpg";
        }
        smallFileName = "step_" + order + "small.jpg";
    }

    /**
     * The names use the order held at this moment. A later setOrder does not rebuild them.
     */
    public void setStepType(StepType stepType) {
        this.stepType = stepType;
        fillFiles();
    }

    /**
     * A null or empty hint gives an empty list; otherwise the result is whatever
     * StringUtils.substringsBetween finds between "{" and "}".
     */
    public List<String> getCommands() {
        if (TextUtils.isEmpty(hint)) {
            return Collections.emptyList();
        }
        return StringUtils.substringsBetween(hint, "{", "}");
    }

    /**
     * Sorts ascending by order, which Collections.sort in TiStorage.getSteps relies on.
     */
    @Override
    public int compareTo(StepScheme another) {
        return order - another.order;
    }

    @Override
    public String toString() {
        return "StepScheme{" +
                "order=" + order +
                ", title='" + title + '\'' +
                ", hint='" + hint + '\'' +
                ", stepType=" + stepType +
                ", time=" + time +
                ", fileName='" + fileName + '\'' +
                ", smallFileName='" + smallFileName + '\'' +
                ", current=" + current +
                '}';
    }
}
