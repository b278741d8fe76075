/* Small replacement of the upload library's (4.x) UploadInfo: a snapshot of one upload (that API is not served on Maven Central). */
package net.gotev.uploadservice.data;

import java.util.List;

/**
 * Unlike the library's class, this has no getUploadId or retry count, so the id shows only in
 * toString.
 */
public class UploadInfo {

    private final String uploadId;
    private final long elapsedTime;
    private final long uploadedBytes;
    private final long totalBytes;
    private final List<UploadFile> files;

    public UploadInfo(String uploadId, long startTime, long uploadedBytes, long totalBytes, List<UploadFile> files) {
        this.uploadId = uploadId;
        this.elapsedTime = System.currentTimeMillis() - startTime;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
        this.files = files;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public List<UploadFile> getFiles() {
        return files;
    }

    public int getProgressPercent() {
        return totalBytes == 0 ? 0 : (int) (uploadedBytes * 100 / totalBytes);
    }

    public UploadRate getUploadRate() {
        return new UploadRate(uploadedBytes * 8 * 1000 / Math.max(elapsedTime, 1));
    }

    @Override
    public String toString() {
        return "UploadInfo{id=" + uploadId + ", files=" + files + ", " + uploadedBytes + "/" + totalBytes
                + " bytes, " + elapsedTime + " ms}";
    }
}
