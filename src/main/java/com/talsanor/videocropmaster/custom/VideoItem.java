/*
 * Carries one video's display name, file path, preformatted duration and size text, and content
 * Uri. The fields are public and mutable; the getters expose only the path and Uri.
 */
package com.talsanor.videocropmaster.custom;

import android.net.Uri;

public class VideoItem {
    public String displayName;
    public String filePath;
    public String durationText;
    public String sizeText;
    public Uri uri;

    public VideoItem(String displayName, String filePath, String durationText, String sizeText, Uri uri) {
        this.displayName = displayName;
        this.filePath = filePath;
        this.durationText = durationText;
        this.sizeText = sizeText;
        this.uri = uri;
    }

    public String getFilePath() {
        return filePath;
    }

    public Uri getUri() {
        return uri;
    }

}
