/*
 * Mutable holder for one upload progress report: a title, a status text, the file count, the
 * current file's id and a progress value. It has no logic of its own. Each field stays null or
 * zero until its setter runs.
 */
package ru.lornelix.client.upload;

/**
 * One progress report from LornelixUploadService to FinalActivity's handler.
 */
public class UploadInfo {
    private String title;
    private String uploadStatus;
    private int files;
    private int fileId;
    private int progress;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public int getFiles() {
        return files;
    }

    public void setFiles(int files) {
        this.files = files;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
