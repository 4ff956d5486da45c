/*
 * Holds a title and description pair with chainable setters; both fields start null, and the
 * getters return them exactly as set.
 */
package com.telrenor.gisagri.models;

public class FileExploreInfo {

    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public FileExploreInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public FileExploreInfo setDescription(String description) {
        this.description = description;
        return this;
    }
}
