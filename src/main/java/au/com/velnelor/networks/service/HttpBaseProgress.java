package au.com.velnelor.networks.service;

public interface HttpBaseProgress {
    // theBytes is the total size, or -1 if unknown
    void onProgress(long theProgress, long theBytes);
}
