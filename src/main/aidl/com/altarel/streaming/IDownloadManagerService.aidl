package com.altarel.streaming;

interface IDownloadManagerService {
    void startAllDownloads();
    void stopAllDownloads();
    void resumeDownload(int id);
    void pauseDownload(int id);
    void cancelDownload(int id);
    void removeDownload(int id);
    int getNumActiveDownloads();
    int getDownloadProgress(int id);
    String getDownloadProgressFormatted(int id);
    String getDownloadStatusFormatted(int id);
    int getDownloadStatusCode(int id);
}
