/*
 * Models a group of synchronizable files on the sync screen and derives download progress and
 * status from its file list. The setters return the same instance for chaining. Every aggregate
 * method walks files, so setFiles must have been called with a non-null list before any of them
 * runs.
 */
package com.telrenor.gisagri.models.SyncCenter;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.telrenor.gisagri.models.File;

import java.util.ArrayList;

public class Grupo implements Comparable<Grupo>
{
    private String name;
    private int icon;
    private boolean hasChildren;
    private ArrayList<File> files;
    private ArrayList<SynchronizableItem> items;
    private boolean isWorkflowSynced;
    private boolean alwaysSync;

    public String getName()
    {
        return name;
    }

    public Grupo setName(String name)
    {
        this.name = name;
        return this;
    }

    @DrawableRes
    public int getIcon()
    {
        return icon;
    }

    public Grupo setIcon(@DrawableRes int icon)
    {
        this.icon = icon;
        return this;
    }

    public boolean hasChildren()
    {
        return hasChildren;
    }

    public Grupo hasChildren(boolean hasChildren)
    {
        this.hasChildren = hasChildren;
        return this;
    }

    public ArrayList<File> getFiles()
    {
        return files;
    }

    public Grupo setFiles(ArrayList<File> files)
    {
        this.files = files;
        return this;
    }

    /**
     * Counts only queued or finished files: with A queued at 50 of 100 bytes, B idle with 200
     * bytes and C done at 300 of 300, this returns 350 and getSize returns 400, so B never skews
     * the ratio.
     */
    public long getBytesDownloaded()
    {
        long totalSize = 0;
        for (File file : files)
        {
            if (file.isQueued() || file.isSyncDone())
            {
                totalSize += file.getBytesDownloadedSoFar();
            }
        }
        return totalSize;
    }

    public boolean isWorkflowSynced()
    {
        return isWorkflowSynced;
    }

    public Grupo isWorkflowSynced(boolean workflowSynced)
    {
        this.isWorkflowSynced = workflowSynced;
        return this;
    }

    /**
     * Uses the same queued-or-done filter as getBytesDownloaded, so the two values can be divided
     * to get a progress fraction.
     */
    public long getSize()
    {
        long totalSize = 0;
        for (File file : files)
        {
            if (file.isQueued() || file.isSyncDone())
            {
                totalSize += file.getTotalBytesToDownload();
            }
        }
        return totalSize;
    }

    /**
     * An empty file list counts as up to date.
     */
    public boolean isUptodate()
    {
        for (File file : files)
        {
            if (!file.isUptodate())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A file that finished syncing but is still not up to date marks the whole group as failed;
     * idle files are ignored.
     */
    public boolean hasSyncFailed()
    {
        for (File file : files)
        {
            if (file.isSyncDone() && !file.isUptodate())
            {
                return true;
            }
        }
        return false;
    }

    public boolean hasWorkflow()
    {
        for (File file : getFiles())
        {
            if (file.getType() == File.Type.WORKFLOW)
            {
                return true;
            }
        }
        return false;
    }

    public boolean isSyncRunning()
    {
        for (File file : getFiles())
        {
            if (file.isQueued())
            {
                return true;
            }
        }

        return false;
    }

    public boolean isAlwaysSync()
    {
        return alwaysSync;
    }

    public Grupo setAlwaysSync(boolean alwaysSync)
    {
        this.alwaysSync = alwaysSync;
        return this;
    }

    @Override
    public int compareTo(@NonNull Grupo grupo)
    {
        return name.compareTo(grupo.name);
    }
}
