/*
 * Extends the library Camera with five descriptive fields (uuid, ip, port, name, pwd), set through
 * plain setters or, for uuid, by either connect call. equals, hashCode and toString use exactly
 * these five fields and ignore any state held by the Camera superclass, so two instances with the
 * same values compare equal and hash alike.
 */
package ru.lornelix.client.storage;

import com.tutk.IOTC.Camera;

import java.util.Objects;

public class ExtCamera extends Camera {
    private String uuid;
    private String ip;
    private int port;
    private String name;
    private String pwd;

    /**
     * Calls the superclass first and only then records uid as uuid, so getUuid reflects the last
     * uid passed to connect.
     */
    @Override
    public void connect(String uid, String pwd) {
        super.connect(uid, pwd);
        this.uuid = uid;
    }

    @Override
    public void connect(String uid) {
        super.connect(uid);
        this.uuid = uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * Requires the same runtime class, so an instance of a subclass never equals an ExtCamera; a
     * null field matches only null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtCamera camera = (ExtCamera) o;
        if (port != camera.port) return false;
        if (!Objects.equals(uuid, camera.uuid)) return false;
        if (!Objects.equals(ip, camera.ip)) return false;
        if (!Objects.equals(name, camera.name)) return false;
        return Objects.equals(pwd, camera.pwd);
    }

    /**
     * Mixes the same fields equals compares, counting null as 0, so equal objects get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int result = uuid != null ? uuid.hashCode() : 0;
        result = 31 * result + (ip != null ? ip.hashCode() : 0);
        result = 31 * result + port;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (pwd != null ? pwd.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ExtCamera{" +
                "uuid='" + uuid + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", name='" + name + '\'' +
                ", pwd='" + pwd + '\'' +
                '}';
    }
}
