/* Stand-in for Play services' ModuleInstallStatusUpdate with its ProgressInfo and InstallState. */
package com.google.android.gms.common.moduleinstall;

public class ModuleInstallStatusUpdate {
    private final int installState;
    private final ProgressInfo progressInfo;

    public ModuleInstallStatusUpdate(int installState, ProgressInfo progressInfo) {
        this.installState = installState;
        this.progressInfo = progressInfo;
    }

    public int getInstallState() {
        return installState;
    }

    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    /**
     * Only the canceled, completed and failed states are named here; Play services also names
     * pending, downloading, installing and others.
     */
    public interface InstallState {
        int STATE_CANCELED = 3;
        int STATE_COMPLETED = 4;
        int STATE_FAILED = 5;
    }

    public static class ProgressInfo {
        private final long bytesDownloaded;
        private final long totalBytesToDownload;

        public ProgressInfo(long bytesDownloaded, long totalBytesToDownload) {
            this.bytesDownloaded = bytesDownloaded;
            this.totalBytesToDownload = totalBytesToDownload;
        }

        public long getBytesDownloaded() {
            return bytesDownloaded;
        }

        public long getTotalBytesToDownload() {
            return totalBytesToDownload;
        }
    }
}
