package com.maven.noticias.model;

import java.io.Serializable;

/** The image (thumb) of a news item. */
public class Media implements Serializable {
    private String pathMedia, pathThumb, copyright;

    public Media() {
    }

    public Media(String pathMedia, String pathThumb, String copyright) {
        this.pathMedia = pathMedia;
        this.pathThumb = pathThumb;
        this.copyright = copyright;
    }

    public String getPathMedia() { return pathMedia; }
    public String getPathThumb() { return pathThumb; }
    public String getCopyright() { return copyright; }
}
