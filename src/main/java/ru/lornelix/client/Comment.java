/*
 * Pairs a step title with its comment text. It is parcelled as two strings in a fixed order and
 * compared by value.
 */
package ru.lornelix.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A mechanic's comment on one step of the result. Travels inside TiResult's parcel.
 */
public class Comment implements Parcelable {
    private String stepTitle;
    private String text;

    public Comment() {
    }

    /**
     * Reads stepTitle and then text, the order writeToParcel uses.
     */
    protected Comment(Parcel in) {
        stepTitle = in.readString();
        text = in.readString();
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public String getStepTitle() {
        return stepTitle;
    }

    public void setStepTitle(String stepTitle) {
        this.stepTitle = stepTitle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stepTitle);
        dest.writeString(text);
    }

    /**
     * TiResult's equals compares its comment lists, which relies on this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Comment comment = (Comment) o;
        // Either field may be null; Objects.equals treats two nulls as equal.
        return Objects.equals(stepTitle, comment.stepTitle) && Objects.equals(text, comment.text);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal comments hash alike and behave
        // correctly in sets and as map keys.
        return Objects.hash(stepTitle, text);
    }

    @Override
    public String toString() {
        return "Comment{" +
                "stepTitle='" + stepTitle + '\'' +
                ", text='" + text + '\'' +
                '}';
    }
}
