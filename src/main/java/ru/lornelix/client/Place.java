/*
 * Holds one inspection place with its id, title, address, coordinates and Wi-Fi name and password,
 * and moves it between components as a Parcelable. Its seven fields are written and read in one
 * fixed order, using typed calls for the long, the doubles and the strings.
 */
package ru.lornelix.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An inspection place; ssid and password are its camera Wi-Fi.
 */
public class Place implements Parcelable {
    /**
     * Stays 0 until set, because the no-argument constructor leaves the Java default.
     */
    private long id;
    private String title;
    private String address;
    private double latitude;
    private double longitude;
    private String ssid;
    private String password;

    public Place() {
    }

    /**
     * Order and types must match writeToParcel exactly: a long, two strings, two doubles, then two
     * strings. Any mismatch shifts every later field.
     */
    protected Place(Parcel in) {
        id = in.readLong();
        title = in.readString();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        ssid = in.readString();
        password = in.readString();
    }

    /**
     * Parcel uses this to rebuild places and arrays of them, for example from Intent extras.
     */
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this in step with the Parcel constructor whenever fields change.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(ssid);
        dest.writeString(password);
    }

    /**
     * The Wi-Fi password is left out, since places are logged.
     */
    @Override
    public String toString() {
        return "Place{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", ssid='" + ssid + '\'' +
                '}';
    }
}
