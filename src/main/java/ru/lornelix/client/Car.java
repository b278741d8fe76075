/*
 * Carries a car's profile between Android components as a Parcelable, with a plain getter and
 * setter for each field. The parcel holds the five strings in a fixed order, and the Parcel
 * constructor must read them back in the same order.
 */
package ru.lornelix.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in car's profile. file holds the car photo as base64 until MainActivity writes it out.
 */
public class Car implements Parcelable {
    private String file;
    private String company;
    private String model;
    private String vin;
    private String number;

    public Car() {
    }

    /**
     * Reads in the order writeToParcel writes, so adding or moving a field means changing both.
     * Null strings come through, because writeString and readString carry null.
     */
    protected Car(Parcel in) {
        file = in.readString();
        company = in.readString();
        model = in.readString();
        vin = in.readString();
        number = in.readString();
    }

    /**
     * Parcel and Intent extras use this to rebuild Car objects and arrays of them.
     */
    public static final Creator<Car> CREATOR = new Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel in) {
            return new Car(in);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeString(file);
        dest.writeString(company);
        dest.writeString(model);
        dest.writeString(vin);
        dest.writeString(number);
    }

    /**
     * The photo is only flagged, not printed, to keep logs short.
     */
    @Override
    public String toString() {
        return "Car{" +
                "file=" + (file == null ? "null" : "[" + file.length() + " chars]") +
                ", company='" + company + '\'' +
                ", model='" + model + '\'' +
                ", vin='" + vin + '\'' +
                ", number='" + number + '\'' +
                '}';
    }
}
