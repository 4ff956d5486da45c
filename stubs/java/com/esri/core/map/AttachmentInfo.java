/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: the id, name, content type
 * and size of one attachment stored with a geodatabase feature.
 */
package com.esri.core.map;

public class AttachmentInfo {

    private final long id;
    private final String name;
    private final String contentType;
    private final long size;

    public AttachmentInfo(long id, String name, String contentType, long size) {
        this.id = id;
        this.name = name;
        this.contentType = contentType;
        this.size = size;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public long getSize() {
        return size;
    }
}
