/*
 * The unzip test counts one loadingFinished per successful extraction and none on refusal.
 */
package launcher.mcpe.manager.network;

/**
 * Told by ArchiveDownloader when an install has finished or its download failed.
 */
public interface LoadingListener {
    void loadingFinished();

    void onFailure();
}
