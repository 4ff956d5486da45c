/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.ags.ArcGISLocalTiledLayer:
 * a basemap drawn from a local tile package (.tpk, a zip file) or from its unpacked folder. The
 * stand-in draws no tiles. It keeps the path, is initialized when the file or folder exists, and
 * reads from the package the little it reports: the full extent and spatial reference from the
 * tile cache's conf.cdi (an XML envelope: XMin, YMin, XMax, YMax and a SpatialReference with
 * LatestWKID or WKID), and the thumbnail from an image whose path contains "thumbnail" (as
 * esriinfo/thumbnail/thumbnail.png). Without a conf.cdi the full extent and spatial reference are
 * null.
 */
package com.esri.android.map.ags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.android.map.TiledLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArcGISLocalTiledLayer extends TiledLayer {

    private final String path;

    private final boolean exists;

    private byte[] thumbnail;

    public ArcGISLocalTiledLayer(String path) {
        super(path);
        this.path = path;
        File file = path == null ? null : new File(path);
        this.exists = file != null && file.exists();
        if (exists) {
            try {
                read(file);
            } catch (IOException | RuntimeException ignored) {
                // not a readable tile package: no extent, no thumbnail
            }
        }
    }

    public String getPath() {
        return path;
    }

    /** Whether the tile package's file or folder exists. */
    @Override
    public boolean isInitialized() {
        return exists;
    }

    /** The package's thumbnail image, or null when it has none. */
    public Bitmap getThumbnail() {
        if (thumbnail == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
    }

    private void read(File file) throws IOException {
        String conf = null;
        if (file.isDirectory()) {
            Deque<File> pending = new ArrayDeque<File>();
            pending.add(file);
            while (!pending.isEmpty()) {
                File dir = pending.poll();
                File[] children = dir.listFiles();
                if (children == null) {
                    continue;
                }
                for (File child : children) {
                    if (child.isDirectory()) {
                        pending.add(child);
                    } else if (conf == null && isConf(child.getName())) {
                        conf = new String(readAll(new FileInputStream(child)), "UTF-8");
                    } else if (thumbnail == null && isThumbnail(child.getPath())) {
                        thumbnail = readAll(new FileInputStream(child));
                    }
                }
            }
        } else {
            ZipFile zip = new ZipFile(file);
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    if (conf == null && isConf(entry.getName())) {
                        conf = new String(readAll(zip.getInputStream(entry)), "UTF-8");
                    } else if (thumbnail == null && isThumbnail(entry.getName())) {
                        thumbnail = readAll(zip.getInputStream(entry));
                    }
                }
            } finally {
                zip.close();
            }
        }
        if (conf != null) {
            readConf(conf);
        }
    }

    private void readConf(String conf) {
        Double xmin = number(conf, "XMin");
        Double ymin = number(conf, "YMin");
        Double xmax = number(conf, "XMax");
        Double ymax = number(conf, "YMax");
        if (xmin != null && ymin != null && xmax != null && ymax != null) {
            setFullExtent(new Envelope(xmin, ymin, xmax, ymax));
        }
        Double wkid = number(conf, "LatestWKID");
        if (wkid == null) {
            wkid = number(conf, "WKID");
        }
        if (wkid != null) {
            setSpatialReference(SpatialReference.create(wkid.intValue()));
        }
    }

    private static Double number(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">\\s*([-+0-9.eE]+)\\s*</" + tag + ">").matcher(xml);
        if (!m.find()) {
            return null;
        }
        try {
            return Double.valueOf(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isConf(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith("conf.cdi");
    }

    private static boolean isThumbnail(String name) {
        String lower = name.toLowerCase(Locale.ROOT).replace('\\', '/');
        return lower.contains("thumbnail")
                && (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
