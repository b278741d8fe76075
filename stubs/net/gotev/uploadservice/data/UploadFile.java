/* Small replacement of the upload library's (4.x) UploadFile (that API is not served on Maven Central). */
package net.gotev.uploadservice.data;

public class UploadFile {

    private final String path;

    public UploadFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
