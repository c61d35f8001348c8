package com.evririo.internal.wysiwyg.model;

/**
 * Company logo image; url is the company website it links to.
 */
public class Logo extends Image {

    private static final long serialVersionUID = 4127460853367913210L;

    private String url;

    public Logo() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
