package com.taldarel.support;

/**
 * One progress photo of the stored sheet. date is in epoch seconds. A photo still to upload is
 * read from filePath; any other photo from its filename under PTDProgressPhotos, or its url.
 */
public class Photo {

    String name = "";
    int date = 0;
    String filename = "";
    String url = "";
    String filePath = "";
    boolean toUpload = false;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getDate() {
        return date;
    }
    public void setDate(int date) {
        this.date = date;
    }
    public String getFilename() {
        return filename;
    }
    public void setFilename(String filename) {
        this.filename = filename;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getFilePath() {
        return filePath;
    }
    public boolean getToUpload() {
        return toUpload;
    }
}
