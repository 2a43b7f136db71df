package com.prinotra.android.BestieCam.libapi;

/**
 * A photo: a saved file in the gallery (path and time), or a remote photo or album from the
 * social account. Sorted newest first.
 */
public class PhotoFile implements Comparable<PhotoFile> {

    public String id;
    public String name;
    public String thumbUrl;
    public String sourceUrl;
    public int count;
    public int width, height;

    private String path;
    private long lastModified;

    /**
     * Remote photos keep a null path and lastModified 0, so they sort after dated files.
     */
    public PhotoFile() {
    }

    public PhotoFile(String path, long lastModified) {
        this.path = path;
        this.lastModified = lastModified;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(PhotoFile other) {
        // Arguments are swapped for newest first. Long.compare avoids the overflow of subtracting
        // times.
        return Long.compare(other.lastModified, lastModified);
    }
}
