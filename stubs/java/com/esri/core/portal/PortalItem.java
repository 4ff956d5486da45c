/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.portal.PortalItem: an item
 * of a portal (id, title, owner, thumbnail). The stand-in Portal.findItems finds no items, so
 * nothing makes one here.
 */
package com.esri.core.portal;

public class PortalItem {

    private final String itemId;

    private final String title;

    private final String owner;

    private final byte[] thumbnail;

    PortalItem(String itemId, String title, String owner, byte[] thumbnail) {
        this.itemId = itemId;
        this.title = title;
        this.owner = owner;
        this.thumbnail = thumbnail;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getOwner() {
        return owner;
    }

    /** The thumbnail image bytes, or null when the item has none. */
    public byte[] fetchThumbnail() throws Exception {
        return thumbnail == null ? null : thumbnail.clone();
    }
}
