/*
 * Contract for an item the sync center tracks: its path, name and kind, and an update from JSON.
 */
package com.telrenor.gisagri.models.SyncCenter;

import org.json.JSONObject;

public interface SynchronizableItem
{
    String getPath();

    String getName();

    Type getType();

    void update(JSONObject json);

    enum Type
    {
        File,
        Json
    }
}
