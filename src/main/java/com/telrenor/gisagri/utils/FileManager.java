/*
 * Manages the app's folder tree on a storage root that is either the default external storage or a
 * secondary card, as chosen by the "StorageDirectory" general preference. Paths exist in two
 * forms: plain File paths used for reading (the "OnlyToRead" methods) and DocumentFile handles
 * used for creating and writing, and helpers convert between them by walking folder names. On top
 * of these it extracts zip archives, creates the app folders, and moves, copies and removes files
 * and folders. It also makes thumbnails, checks free space and finds a secondary card. The
 * "ambiente" general preference selects the environment subfolder that all work-folder paths point
 * into.
 */
package com.telrenor.gisagri.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.RawRes;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.telrenor.gisagri.dao.Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stateless helper: every member is static, and all shared state comes from PreferenceManager and
 * the storage roots reported by GISagriApplication.
 */
public class FileManager {
    /**
     * Value of the "StorageDirectory" general preference that means default storage;
     * usingDefaultStorage compares against it and hasFreeSpace accepts it as the storage type to
     * check.
     */
    public static final String CONST_STORAGE_DEFAULT = "DEFAULT";
    public static final String CONST_STORAGE_SECONDARY = "EXTERNAL";
    public static final String APP_PATH = "GISAgri";
    public static final String BASEMAPS_PATH = "Basemaps";
    public static final String TEMP_FOLDER_GISAGRI = "meta_gisagri_temp";
    /**
     * Folder under the app folder that holds download manager files; createApplicationDirectories
     * creates it, and getDownloadManagerFolder/getDownloadManagerFile recreate it on demand.
     */
    public static final String DOWNLOAD_MANAGER_FOLDER = "temp_download";

    /**
     * Convenience overloads all pass delete=true, so the source zip is removed after a successful
     * extraction; saveInEnvironment defaults to true and the listener to null.
     */
    public static String unZip(String filepath) {
        return unZip(filepath, true, true, null);
    }

    public static String unZip(String filepath, UnzipProgressListener unzipProgressListener) {
        return unZip(filepath, true, true, unzipProgressListener);
    }

    public static String unZip(String filepath, boolean saveInEnvironment) {
        return unZip(filepath, true, saveInEnvironment, null);
    }

    public static String unZip(String filepath, boolean saveInEnvironment, UnzipProgressListener unzipProgressListener) {
        return unZip(filepath, true, saveInEnvironment, unzipProgressListener);
    }

    /**
     * Extracts every entry into a folder named after the zip without its extension, either inside
     * the current work folder (saveInEnvironment) or next to the zip. Folders and files are
     * written through DocumentFile handles. Returns that folder path with a trailing "/", or null
     * when an IOException occurs; e.g. "/x/y/data.zip" with saveInEnvironment=false gives
     * "/x/y/data/".
     */
    public static String unZip(String filepath, boolean delete, boolean saveInEnvironment,
                               UnzipProgressListener unzipProgressListener) {
        File outputFile = null;

        try {
            // If the file name after the last "/" has no '.', lastIndexOf gives -1 and the
            // substring call throws StringIndexOutOfBoundsException, which the IOException handler
            // here does not catch.
            String nameFolder = filepath.substring(filepath.lastIndexOf("/") + 1);
            nameFolder = nameFolder.substring(0, nameFolder.lastIndexOf('.'));

            String pathToRead;
            if (saveInEnvironment) {
                // In environment mode the target folder is not created here; the DocumentFile
                // folder chain below creates it entry by entry.
                pathToRead = getCurrentWorkFolderOnlyToRead() + "/" + nameFolder;
            } else {
                pathToRead = filepath.substring(0, filepath.lastIndexOf("/") + 1) + nameFolder;
                new File(pathToRead).mkdirs();
            }

            outputFile = new File(pathToRead);

            ZipFile zipFile = new ZipFile(filepath);
            try {
                // Sum of uncompressed entry sizes, used as the denominator for progress; it is
                // computed before any entry is written.
                long totalSize = getTotalSize(zipFile);
                long downloadedFiles = 0;
                for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements(); ) {
                    ZipEntry zipEntry = (ZipEntry) e.nextElement();
                    String name = zipEntry.getName();
                    // Archives built with backslash separators are normalized so their entries
                    // land in subfolders instead of in names that contain backslashes.
                    if (name.contains("\\")) {
                        name = name.replace("\\", "/");
                    }

                    // Throws for entries that resolve outside the target folder; the exception
                    // reaches the IOException handler, so extraction stops, null is returned and
                    // the source zip is kept.
                    File file = resolveZipEntry(new File(pathToRead), name);
                    // Directory entries end with "/" and only need their folder chain created; no
                    // bytes are written for them.
                    if (name.endsWith("/")) {
                        if (saveInEnvironment) {
                            // The walk up from the entry stops at the first ancestor whose name
                            // matches the storage root's name, so the whole path below the storage
                            // root is created or found.
                            createCurrentAndParentFolders(GISagriApplication.getStorageDirectory(), file);
                        } else {
                            // Here the destination folder itself is the root, so only the
                            // subfolders inside it are created.
                            createCurrentAndParentFolders(DocumentFile.fromFile(new File(pathToRead)), file);
                        }
                    } else {
                        DocumentFile unPathFolder;
                        if (saveInEnvironment) {
                            // Resolves or creates the entry's parent folder and returns its
                            // DocumentFile, which is where the file document is found or created.
                            unPathFolder = createCurrentAndParentFolders(
                                    GISagriApplication.getStorageDirectory(), file.getParentFile()
                            );
                        } else {
                            unPathFolder = createCurrentAndParentFolders(
                                    DocumentFile.fromFile(new File(pathToRead)), file.getParentFile()
                            );
                        }
                        // Each file entry first reports 0 percent, then cumulative progress while
                        // its bytes are copied.
                        if (unzipProgressListener != null) {
                            unzipProgressListener.onProgress(filepath, name, 0);
                        }
                        InputStream is = zipFile.getInputStream(zipEntry);

                        // An existing document with the same name is reused and written into, so
                        // re-extracting into the same folder does not create a second copy.
                        DocumentFile unZipDoc = unPathFolder.findFile(file.getName());
                        if (unZipDoc == null) {
                            String type = null;
                            // A null MIME type is passed to createFile.
                            unZipDoc = unPathFolder.createFile(type, file.getName());

                        }
                        OutputStream fos = GISagriApplication.getAppContext().getContentResolver()
                                .openOutputStream(unZipDoc.getUri());

                        byte[] bytes = new byte[1024];
                        long bytesDownloaded = 0;
                        int length;
                        try {
                            // read returns -1 only at the end of the entry, so the loop keeps
                            // going even when a read returns 0.
                            while ((length = is.read(bytes)) >= 0) {
                                fos.write(bytes, 0, length);
                                // Progress uses the document's reported length plus the bytes of
                                // earlier entries; e.g. totalSize 2000, earlier entries 500 and
                                // this document at 250 gives (750*100)/2000 = 37 percent.
                                bytesDownloaded = unZipDoc.length();
                                if (unzipProgressListener != null) {
                                    unzipProgressListener.onProgress(filepath, name,
                                            getFileDownloadPercent(bytesDownloaded + downloadedFiles, totalSize));
                                }
                            }
                        } finally {
                            is.close();
                            fos.close();
                        }
                        // Added only after the entry's streams are closed, so the next entry's
                        // progress starts from the full size of this one.
                        downloadedFiles += bytesDownloaded;
                    }
                }
            } finally {
                // The zip is closed before removeFile runs, so the source file is no longer held
                // open when it is deleted.
                zipFile.close();
            }

            // Reached only when every entry was extracted without an IOException, so a failed run
            // leaves the source zip in place.
            if (delete)
                removeFile(filepath);

        } catch (IOException e) {
            ExceptionManager.manageException("FileManager", "unzip", e);
            return null;
        }
        // The returned path always ends with "/", so callers can append entry names directly.
        return outputFile == null ? null : outputFile.getPath() + "/";
    }

    /**
     * Resolves an entry name against the target folder and compares canonical paths, so "..", "."
     * and symbolic links are resolved first. For example, base "/a/out" with entry "../x" becomes
     * "/a/x" and is rejected. Adding File.separator to the prefix keeps a sibling such as
     * "/a/outside" from passing as inside "/a/out".
     */
    private static File resolveZipEntry(File baseFolder, String name) throws IOException {
        File file = new File(baseFolder, name);
        String basePath = baseFolder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Entrada do zip fora da pasta de destino: " + name);
        }
        return file;
    }

    /**
     * ZipEntry.getSize returns -1 when the archive does not record a size, which lowers the total
     * for such entries.
     */
    private static long getTotalSize(ZipFile zipFile) {
        long size = 0;
        for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements(); ) {
            ZipEntry zipEntry = (ZipEntry) e.nextElement();
            size += zipEntry.getSize();
        }
        return size;
    }

    /**
     * Long integer division truncates before Math.round, so the percent is rounded down; a zero or
     * negative value or size gives 0.
     */
    private static int getFileDownloadPercent(long bytesDownloaded, long size) {
        return bytesDownloaded > 0 && size > 0 ? Math.round((bytesDownloaded * 100) / size) : 0;
    }

    /**
     * Collects the chain of folders from file up to, but excluding, the first ancestor whose name
     * equals the root's name, ignoring case. It then descends from rootFolder, creating each
     * folder that does not exist on disk and finding each one that does. It returns the deepest
     * DocumentFile; e.g. root named R and file R/GISAgri/PRD gives [GISAgri, PRD] and returns the
     * PRD handle. A null file returns rootFolder unchanged. An ancestor must carry the root's
     * name, otherwise getParentFile eventually returns null and the loop throws.
     */
    private static DocumentFile createCurrentAndParentFolders(DocumentFile rootFolder, File file) {
        if (file != null) {
            List<File> folderToCrete = new LinkedList<>();
            while (!file.getName().toUpperCase().equals(rootFolder.getName().toUpperCase())) {
                folderToCrete.add(0, file);
                file = file.getParentFile();
            }
            for (File f : folderToCrete) {
                if (!f.exists()) {
                    rootFolder = rootFolder.createDirectory(f.getName());
                } else {
                    rootFolder = rootFolder.findFile(f.getName());
                }
            }
        }
        return rootFolder;
    }

    /**
     * True only when the stored preference equals CONST_STORAGE_DEFAULT exactly; a missing or
     * different value counts as secondary storage.
     */
    public static boolean usingDefaultStorage() {
        String actualStorageDirectory = PreferenceManager.getInstance().getGeneralPreferences("StorageDirectory");
        return CONST_STORAGE_DEFAULT.equals(actualStorageDirectory);
    }

    /**
     * Extrai arquivo zipado na pasta de trabalho atual e apaga o arquivo de origem.
     *
     * @param filepath Caminho do arquivo zip
     * @return Path para pasta com arquivo descompactado, ou null em caso de erro
     */
    public static String unzipFile(String filepath) {
        // Stays null unless extraction and source removal both complete, so callers can treat null
        // as failure.
        String result = null;
        try {
            String unPathFolder = filepath.substring(filepath.lastIndexOf('/') + 1);
            unPathFolder = unPathFolder.substring(0, unPathFolder.lastIndexOf('.'));

            // Unlike unZip, this version always extracts into the current work folder and writes
            // with plain File streams instead of DocumentFile.
            unPathFolder = getCurrentWorkFolderOnlyToRead() + "/" + unPathFolder + "/";

            ZipFile zipFile = new ZipFile(filepath);
            try {
                for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements(); ) {
                    ZipEntry zipEntry = (ZipEntry) e.nextElement();
                    String name = zipEntry.getName();
                    if (name.contains("\\")) {
                        name = name.replace("\\", "/");
                    }

                    // Rejects entries resolving outside the target folder; the IOException lands
                    // in the catch below and the zip is left undeleted.
                    File file = resolveZipEntry(new File(unPathFolder), name);
                    if (name.endsWith("/")) {
                        // mkdirs creates the whole chain at once, including the target folder
                        // itself on the first entry.
                        file.mkdirs();
                        continue;
                    }

                    File parent = file.getParentFile();
                    if (parent != null) {
                        // Parents are created for every file entry because archives may list files
                        // without listing their folders first.
                        parent.mkdirs();
                    }

                    // FileOutputStream creates the file or truncates an existing one, so
                    // re-extraction overwrites previous content.
                    InputStream is = zipFile.getInputStream(zipEntry);
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] bytes = new byte[1024];
                    int length;
                    try {
                        while ((length = is.read(bytes)) >= 0) {
                            fos.write(bytes, 0, length);
                        }
                    } finally {
                        is.close();
                        fos.close();
                    }
                }
            } finally {
                zipFile.close();
            }

            // The source zip is removed only after every entry was written and the archive closed.
            removeFile(filepath);
            result = unPathFolder;
        } catch (IOException e) {
            ExceptionManager.manageException("FileManager", "unzip", e);
        } catch (Exception e) {
            ExceptionManager.manageException("FileManager", "unzip", e);
        }

        return result;
    }

    public static String getAppPath() {
        return APP_PATH;
    }

    /**
     * Plain path "<read root>/GISAgri/<ambiente>"; the "ambiente" preference is expected to name
     * one of the environment folders (DEV, QAS, PRD) made by createApplicationDirectories.
     */
    public static String getCurrentWorkFolderOnlyToRead() {
        String ambienteFolder = PreferenceManager.getInstance().getGeneralPreferences("ambiente");
        return GISagriApplication.getStorageDirectoryOnlyToRead() + "/" + APP_PATH + "/" + ambienteFolder;
    }

    public static DocumentFile getCurrentWorkFolder() {
        String ambienteFolder = PreferenceManager.getInstance().getGeneralPreferences("ambiente");
        // The APP_PATH folder must exist: findFile returns null for a missing name and the chained
        // call would then throw.
        return GISagriApplication.getStorageDirectory().findFile(APP_PATH).findFile(ambienteFolder);
    }

    public static DocumentFile getPrincipalSystemFolder() {
        return GISagriApplication.getStorageDirectory().findFile(APP_PATH);
    }

    public static File getPrincipalSystemFolderOnlyToRead() {
        // Built from names only; the folder is not checked for existence or created.
        return new File(GISagriApplication.getStorageDirectoryOnlyToRead(), APP_PATH);
    }

    public static File getDownloadManagerFolder() {
        File file;
        // With default storage the folder is made with mkdir, which creates one level only, so the
        // app folder must already exist.
        if (FileManager.usingDefaultStorage()) {
            file = new File(FileManager.getPrincipalSystemFolderOnlyToRead().getAbsolutePath()
                    + "/" + FileManager.DOWNLOAD_MANAGER_FOLDER);
            if (!file.exists()) {
                file.mkdir();
            }
        } else {
            DocumentFile documentFile = getPrincipalSystemFolder();
            DocumentFile dmFolder = documentFile.findFile(DOWNLOAD_MANAGER_FOLDER);
            if (dmFolder == null) {
                dmFolder = documentFile.createDirectory(DOWNLOAD_MANAGER_FOLDER);
            }
            // On secondary storage the folder is found or created through DocumentFile and then
            // converted back into a plain File path.
            file = FileManager.getFileFromDocumentFile(dmFolder);
        }
        return file;
    }

    /**
     * Same folder handling as getDownloadManagerFolder, but returns a path for filePath inside it;
     * the file itself is not created.
     */
    public static File getDownloadManagerFile(String filePath) {
        File file;
        if (FileManager.usingDefaultStorage()) {
            //Garantindo caminho
            File file1 = new File(FileManager.getPrincipalSystemFolderOnlyToRead().getAbsolutePath()
                    + "/" + FileManager.DOWNLOAD_MANAGER_FOLDER);
            if (!file1.exists()) {
                file1.mkdir();
            }
            file = new File(FileManager.getPrincipalSystemFolderOnlyToRead().getAbsolutePath()
                    + "/" + FileManager.DOWNLOAD_MANAGER_FOLDER + "/" + filePath);
        } else {
            DocumentFile documentFile = getPrincipalSystemFolder();
            DocumentFile dmFolder = documentFile.findFile(DOWNLOAD_MANAGER_FOLDER);
            if (dmFolder == null) {
                dmFolder = documentFile.createDirectory(DOWNLOAD_MANAGER_FOLDER);
            }
            file = new File(FileManager.getFileFromDocumentFile(dmFolder).getAbsolutePath()
                    + "/" + filePath);
        }
        return file;
    }

    public static DocumentFile getBasemapsFolder() {
        return FileManager.getPrincipalSystemFolder().findFile(BASEMAPS_PATH);
    }

    public static File getBasemapsFolderOnlyToRead() {
        return new File(getPrincipalSystemFolderOnlyToRead(), BASEMAPS_PATH);
    }

    /**
     * Relative path without the storage root, e.g. "GISAgri/PRD" when ambiente is "PRD".
     */
    public static String getSufixWorkFolderToRead() {
        String ambienteFolder = PreferenceManager.getInstance().getGeneralPreferences("ambiente");
        return APP_PATH + "/" + ambienteFolder;
    }

    /**
     * directoryName is relative to the storage root and may contain "/" to create nested folders
     * in one call. The result is true in every case, including when nothing had to be created.
     */
    public static boolean createDirectory(String directoryName) {
        boolean result = true;
        DocumentFile doc = GISagriApplication.getStorageDirectory();
        File currentFile = new File(GISagriApplication.getStorageDirectoryOnlyToRead(), directoryName);

        if (!currentFile.exists()) {
            createCurrentAndParentFolders(doc, currentFile);
        }
        return result;
    }

    /**
     * Same as createDirectory but for an absolute File, which must lie under the storage root so
     * the ancestor walk can find the root's name.
     */
    public static void createDirectoryFromPath(File file) {
        DocumentFile doc = GISagriApplication.getStorageDirectory();
        if (!file.exists()) {
            createCurrentAndParentFolders(doc, file);
        }
    }

    /**
     * Creates, in order, GISAgri and inside it DEV, QAS, PRD, Basemaps, .metadata and
     * temp_download, each only if it is not already a directory. Each step runs only after the
     * previous one succeeds. Because createDirectory returns true every time, the result is true
     * whenever no exception escapes.
     */
    public static boolean createApplicationDirectories(boolean clearData) {
        boolean created = false;

        if (clearData) {
            // Runs before any check so the tree below is rebuilt from scratch when clearData is
            // requested.
            clearData();
        }

        File fAppPath = new File(GISagriApplication.getStorageDirectoryOnlyToRead() + "/" + APP_PATH);
        if (fAppPath.isDirectory() || createDirectory(APP_PATH)) {
            File fDEV = new File(fAppPath.toString(), "DEV");
            if (fDEV.isDirectory() || createDirectory(APP_PATH + "/DEV")) {
                File fQAS = new File(fAppPath.toString(), "QAS");
                if (fQAS.isDirectory() || createDirectory(APP_PATH + "/QAS")) {
                    File fPRD = new File(fAppPath.toString(), "PRD");
                    if (fPRD.isDirectory() || createDirectory(APP_PATH + "/PRD")) {
                        File basemaps = new File(fAppPath.toString(), BASEMAPS_PATH);
                        if (basemaps.isDirectory() || createDirectory(APP_PATH + "/" + BASEMAPS_PATH)) {
                            File fMetadata = new File(fAppPath.toString(), ".metadata");
                            if (fMetadata.isDirectory() || createDirectory(APP_PATH + "/.metadata")) {
                                File fDownloadManager = new File(fAppPath.toString(), DOWNLOAD_MANAGER_FOLDER);
                                if (fDownloadManager.isDirectory() || createDirectory(APP_PATH + "/" + DOWNLOAD_MANAGER_FOLDER)) {
                                    created = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return created;
    }

    private static void clearData() {
        try {
            // Targets the app folder on the default external storage directory, independent of the
            // "StorageDirectory" preference, and deletes it with plain File calls.
            String GISAgriFolderPath = Environment.getExternalStorageDirectory() + File.separator + getAppPath();
            File directory = new File(GISAgriFolderPath);
            if (directory.exists()) {
                deleteDirectory(directory);
            }
        } catch (Exception e) {
            Log.e("clearData", e.getMessage());
        }
    }

    /**
     * Uses plain File deletion when default storage is active or the path lies under the default
     * external storage directory; otherwise it maps the path to a DocumentFile under the selected
     * root and deletes through that.
     */
    public static boolean removeFile(String path) {
        File file = new File(path);
        boolean result;
        if (usingDefaultStorage() || path.contains(Environment.getExternalStorageDirectory().getPath())) {
            result = removeFile(file);
        } else {
            result = removeFile(getDocumentFileFromFile(file));
        }
        return result;
    }

    /**
     * Deletes children depth-first before the folder itself. Any exception is logged and
     * swallowed, and the result is true in every case, so it does not report whether anything was
     * deleted.
     */
    public static boolean removeFile(DocumentFile documentFile) {
        try {
            if (documentFile.isDirectory()) {
                for (DocumentFile child : documentFile.listFiles()) {
                    removeFile(child);
                }
            }

            documentFile.delete();

        } catch (Exception e) {
            ExceptionManager.manageException("FileManager", "removeFile", e);
        }
        return true;
    }

    /**
     * listFiles can return null on an I/O error; the resulting exception is logged like any other
     * and true is still returned.
     */
    public static boolean removeFile(File file) {
        try {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    removeFile(child);
                }
            }

            file.delete();

        } catch (Exception e) {
            ExceptionManager.manageException("FileManager", "removeFile", e);
        }
        return true;
    }

    /**
     * fileName is relative to the current work folder, and each call writes data followed by "\n".
     * With append=false the existing content is replaced, and the bytes use the platform default
     * charset.
     */
    public static void writeTextFile(String data, String fileName, boolean append) {
        try {
            File file = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/" + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            file.setWritable(true);
            FileOutputStream stream = new FileOutputStream(file, append);

            try {
                stream.write(String.format("%s\n", data).getBytes());
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            ExceptionManager.manageException("FileManager", "writeTextFile", e);
        }
    }

    /**
     * Only forwards to ExceptionManager.logInfo; any failure there is logged rather than thrown.
     */
    public static void writeEventLog(String data) {
        try {
            ExceptionManager.logInfo(data);
        } catch (Exception ex) {
            ExceptionManager.manageException("FileManager", "writeEventLog", ex);
        }
    }

    /**
     * Does nothing when the source is missing, and the boolean from renameTo is not checked, so a
     * failed rename is silent.
     */
    public static void moveFiles(File sourceLocation, File targetLocation) throws Exception {
        if (sourceLocation.exists()) {
            sourceLocation.renameTo(targetLocation);
        }
    }

    /**
     * Wraps the source as a file-backed DocumentFile and uses the DocumentFile copy below.
     */
    public static void moveFiles(File sourceLocation, DocumentFile targetLocation) throws Exception {
        DocumentFile docSourceLocation = DocumentFile.fromFile(sourceLocation);
        moveFiles(docSourceLocation, targetLocation);
    }

    /**
     * Wraps the target as a file-backed DocumentFile and uses the DocumentFile copy below.
     */
    public static void moveFiles(DocumentFile sourceLocation, File targetLocation) throws Exception {
        DocumentFile docTargetLocation = DocumentFile.fromFile(targetLocation);
        moveFiles(sourceLocation, docTargetLocation);
    }

    /**
     * For a file, streams its bytes into the target document; for a folder, recreates each child
     * in the target and recurses. The source is not deleted here, so sourceLocation is unchanged
     * afterwards.
     */
    public static void moveFiles(DocumentFile sourceLocation, DocumentFile targetLocation) throws Exception {
        if (!sourceLocation.isDirectory()) {
            InputStream in = GISagriApplication.getAppContext()
                    .getContentResolver()
                    .openInputStream(sourceLocation.getUri());
            OutputStream out = GISagriApplication.getAppContext()
                    .getContentResolver()
                    .openOutputStream(targetLocation.getUri());

            byte[] buf = new byte[1024];
            int len;
            // Stops on a read of 0 as well as on -1.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } else {
            DocumentFile tgChild;
            for (DocumentFile child : sourceLocation.listFiles()) {
                // Ja Existe
                tgChild = targetLocation.findFile(child.getName());
                // An existing target child with the same name is deleted so the new one is created
                // fresh under that name and a file can replace a folder or the reverse.
                if (tgChild != null) {
                    tgChild.delete();
                }
                // Criar
                if (child.isDirectory()) {
                    tgChild = targetLocation.createDirectory(child.getName());
                } else {
                    tgChild = targetLocation.createFile(null, child.getName());
                }

                moveFiles(child, tgChild);
            }
        }
    }

    /**
     * Collects the path from file up to the read-only storage root, comparing full paths ignoring
     * case, then descends from the writable root with findFile by name. Returns null for a null
     * file or for the root itself, since the list is then empty. The file must lie under the root,
     * and every folder on the way must exist, because a null from findFile makes the next lookup
     * throw.
     */
    public static DocumentFile getDocumentFileFromFile(File file) {
        DocumentFile documentFile = null;
        if (file != null) {
            DocumentFile principalDF = GISagriApplication.getStorageDirectory();
            File principalFile = GISagriApplication.getStorageDirectoryOnlyToRead();

            List<File> treeFiles = new LinkedList<>();
            while (!file.getPath().toUpperCase().equals(principalFile.getPath().toUpperCase())) {
                treeFiles.add(0, file);
                file = file.getParentFile();
            }

            if (treeFiles.size() > 0) {
                documentFile = principalDF;
            }
            for (File f : treeFiles) {
                documentFile = documentFile.findFile(f.getName());
            }
        }
        return documentFile;
    }

    // Usa o trecho do caminho do Uri apos o ultimo ':' como caminho do arquivo
    public static File getFileFromDocumentFile(DocumentFile documentFile) {
        File file;

        try {
            // Tree and document URIs carry the relative path after a ':'; file URIs usually have
            // none, so the whole absolute path stays as the last element.
            File actualFile = new File(documentFile.getUri().getPath());
            String[] dPath = actualFile.getAbsolutePath().split(":");

            String path = dPath[dPath.length - 1];

            // With default storage the extracted path is used as is, e.g. a file URI path
            // "/storage/x/GISAgri" stays absolute. Otherwise the relative part after ':' is
            // appended to the read-only storage root.
            if (usingDefaultStorage()) {
                file = new File(path);
            } else {
                file = new File(GISagriApplication.getStorageDirectoryOnlyToRead(), path);
            }
        } catch (Exception ex) {
            // A null documentFile or URI without a path ends here, and null is returned.
            ExceptionManager.manageException("FileManager", "getFileFromDocumentFile", ex);
            file = null;
        }

        return file;
    }

    /**
     * dst is created or truncated; the copy stops on a read of 0 or -1.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Checks for a document named like the source in dst and returns it untouched if found.
     * Otherwise it creates one named with the current epoch milliseconds before the source name
     * (e.g. "123a.jpg" at millis 123) and streams the content into it. Because the new name
     * differs from the checked name, a later call with the same source creates another copy.
     */
    public static DocumentFile copy(Uri src, DocumentFile dst) throws IOException {
        int bytesRead;
        byte[] imageData = new byte[1024];
        InputStream in = null;
        OutputStream out = null;

        DocumentFile docSrc = DocumentFile.fromSingleUri(GISagriApplication.getAppContext(), src);
        DocumentFile checkExists = dst.findFile(docSrc.getName());
        if (checkExists == null) {
            checkExists = dst.createFile(null, new Date().getTime() + docSrc.getName());

            try {
                in = GISagriApplication.getAppContext()
                        .getContentResolver()
                        .openInputStream(src);
                out = GISagriApplication.getAppContext()
                        .getContentResolver()
                        .openOutputStream(checkExists.getUri());

                while ((bytesRead = in.read(imageData)) > 0) {
                    // Copies only the bytesRead bytes of the buffer so a short final read does not
                    // write stale data.
                    out.write(Arrays.copyOfRange(imageData, 0, Math.max(0, bytesRead)));
                }
            } catch (Exception ex) {
                // Copy failures are logged, not thrown, and the partly written document is still
                // returned.
                ExceptionManager.manageException("FileManager", "copy", ex);
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
        return checkExists;
    }

    /**
     * Rewrites stored absolute paths by replacing every occurrence of oldPath with the app folder
     * path as it is resolved at call time. Call this after the storage root has changed, so that
     * newPath points to the new location. Empty preferences are skipped; the three database tables
     * get the same replacement.
     */
    public static void updatePathAfterChangeStorage(String oldPath) {
        String newPath = FileManager.getPrincipalSystemFolderOnlyToRead().getAbsolutePath();

        String pathMapaApoio = PreferenceManager.getInstance().getEnvironmentPreference("PathMapaApoio");
        if (!pathMapaApoio.isEmpty()) {
            pathMapaApoio = pathMapaApoio.replace(oldPath, newPath);
            PreferenceManager.getInstance().setEnvironmentPreference("PathMapaApoio", pathMapaApoio);
        }

        String pathGDBMapaApoio = PreferenceManager.getInstance().getEnvironmentPreference("GDBMapaApoio");
        if (!pathGDBMapaApoio.isEmpty()) {
            pathGDBMapaApoio = pathGDBMapaApoio.replace(oldPath, newPath);
            PreferenceManager.getInstance().setEnvironmentPreference("GDBMapaApoio", pathGDBMapaApoio);
        }

        String pathGeocode = PreferenceManager.getInstance().getEnvironmentPreference("PathGeocode");
        if (!pathGeocode.isEmpty()) {
            pathGeocode = pathGeocode.replace(oldPath, newPath);
            PreferenceManager.getInstance().setEnvironmentPreference("PathGeocode", pathGeocode);
        }

        String pathNetwork = PreferenceManager.getInstance().getEnvironmentPreference("PathNetwork");
        if (!pathNetwork.isEmpty()) {
            pathNetwork = pathNetwork.replace(oldPath, newPath);
            PreferenceManager.getInstance().setEnvironmentPreference("PathNetwork", pathNetwork);
        }

        String pathLogoImage = PreferenceManager.getInstance().getGeneralPreferences("clientPathLogo");
        if (!pathLogoImage.isEmpty()) {
            pathLogoImage = pathLogoImage.replace(oldPath, newPath);
            PreferenceManager.getInstance().setGeneralPreferences("clientPathLogo", pathLogoImage);
        }

        Database.TABLE_GIS_MAPA_RUNTIME.updateAllUnzipPaths(oldPath, newPath);
        Database.TABLE_GIS_BASEMAP_OFFLINE.updateAllUnzipPaths(oldPath, newPath);
        Database.TABLE_FILE.updateAllPaths(oldPath, newPath);
    }

    public static Bitmap createThumbnail(File file) throws Exception {
        // decodeFile returns null for a missing or undecodable file, which createThumbnail(Bitmap)
        // turns into an exception.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return createThumbnail(bitmap);
    }

    public static Bitmap createThumbnail(InputStream inputStream) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        return createThumbnail(bitmap);
    }

    /**
     * Halves both dimensions with integer division (e.g. 4000x3000 becomes 2000x1500) and
     * round-trips through JPEG at quality 100. A 1-pixel-wide or 1-pixel-high source scales to 0
     * and makes createScaledBitmap throw IllegalArgumentException.
     */
    public static Bitmap createThumbnail(Bitmap imageBitmap) throws Exception {
        if (imageBitmap == null)
            throw new Exception("inputStream N\uFFFDo pode ser nulo");

        Bitmap bitmap = Bitmap.createScaledBitmap(imageBitmap, imageBitmap.getWidth() / 2, imageBitmap.getHeight() / 2, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.toByteArray().length);
    }

    /**
     * Overwrites the file in place with a half-size JPEG at the given quality (0 to 100), whatever
     * its original format.
     */
    public static void compress(File file, int quality) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
        fileOutputStream.flush();
        fileOutputStream.close();
    }

    /**
     * When the URI path has a ':', the text after the first ':' is used as a MediaStore image _ID,
     * e.g. "/document/image:42" queries _ID 42. Otherwise the URI itself is queried for the DATA
     * column. If no cursor is returned, the raw URI path is used instead.
     */
    public static String getPath(Context context, Uri uri) {
        String picturePath = null;
        if (uri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor;
            if (uri.getPath().contains(":")) {
                String wholeID = uri.getPath().split(":")[1];
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media._ID + "=?", new String[]{wholeID}, null);
            } else {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
            }

            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    picturePath = cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            } else {
                picturePath = uri.getPath();
            }
        }

        return picturePath;
    }

    /**
     * Deletes files and subfolders depth-first, because File.delete only removes empty folders; a
     * missing file is ignored.
     */
    public static void deleteDirectory(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * Returns the "GISagri Link" folder at the storage root, creating it through DocumentFile when
     * it does not exist on disk.
     */
    private static File getGISagriLinkDirectory() {
        String gisagriLinkDir = "GISagri Link";
        File currentFile = new File(GISagriApplication.getStorageDirectoryOnlyToRead(), gisagriLinkDir);
        if (!currentFile.exists()) {
            FileManager.createDirectory(gisagriLinkDir);
        }
        return currentFile;
    }

    /**
     * directory may contain several levels; all are created under the link folder, and the deepest
     * one is converted back into a plain File.
     */
    public static File createGISagriLinkDirectory(String directory) {
        File dir = new File(getGISagriLinkDirectory().getPath() + File.separator + directory);
        DocumentFile newDirectory = createCurrentAndParentFolders(GISagriApplication.getStorageDirectory(), dir);
        return FileManager.getFileFromDocumentFile(newDirectory);
    }

    /**
     * @param aFile      Ponto de partida
     * @param type       Tipo do arquivo
     * @param mostRecent Recupera o mais recente
     * @param deleteOld  Deleta os arquivos -wal/-shm e, se mostRecent=true, os mais antigos
     * @return File
     */
    public static File findFileByType(File aFile, String type, boolean mostRecent, boolean deleteOld) {
        // A file matches when its name ends with type; with deleteOld, its "-wal" and "-shm"
        // companions are deleted as they are met. A file that matches neither returns null.
        if (aFile.isFile()) {
            if (aFile.getName().endsWith(type)) {
                return aFile;
            } else if (deleteOld && (aFile.getName().endsWith(type + "-wal") || aFile.getName().endsWith(type + "-shm"))) {
                aFile.delete();
                return null;
            }
        } else if (aFile.isDirectory()) {
            long lastModified = 0L;
            File lastFound = null;
            // Without mostRecent, the first match in listFiles order, searched depth-first, is
            // returned at once.
            for (File child : aFile.listFiles()) {
                //Chamada recursiva
                File found = findFileByType(child, type, mostRecent, deleteOld);
                if (found != null) {
                    if (mostRecent) {
                        // A strictly newer match replaces the kept one and, with deleteOld, the
                        // older kept file is deleted; a match with the same or an older timestamp
                        // is itself deleted.
                        if (found.lastModified() > lastModified) {
                            lastModified = found.lastModified();
                            if (deleteOld && lastFound != null) {
                                lastFound.delete();
                            }
                            lastFound = found;
                        } else if (deleteOld && found != null) {
                            found.delete();
                        }
                    } else {
                        return found;
                    }
                }
            }
            return lastFound;
        }
        return null;
    }

    /**
     * Divides by 1024 while the value exceeds 1000 and counts the steps to pick the unit. For
     * example, 5000 gives 4 and "4Kb"; 1500000 gives 1464, then 1, with count 2, so "1Mb". Values
     * from 1001 to 1023 give "0Kb", and five or more steps fall back to the "bytes" label.
     */
    public static String fileSizeConversionToShow(long fileSize) {
        String size = "";
        int count = 0;
        long sizeNumber = fileSize;
        while (sizeNumber > 1000) {
            sizeNumber = sizeNumber / 1024;
            count++;
        }
        switch (count) {
            default:
                size = sizeNumber + "bytes";
                break;
            case 1:
                size = sizeNumber + "Kb";
                break;
            case 2:
                size = sizeNumber + "Mb";
                break;
            case 3:
                size = sizeNumber + "Gb";
                break;
            case 4:
                size = sizeNumber + "Tb";
        }
        return size;
    }

    /**
     * Sums file lengths recursively; directory must be a readable folder, since a null from
     * listFiles throws.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile()) {
                length += file.length();
            } else {
                length += folderSize(file);
            }
        }
        return length;
    }

    /**
     * A BitmapDrawable yields its own backing bitmap; any other drawable is drawn onto a new
     * ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap toBitmap(@DrawableRes int id) {
        Drawable drawable = GISagriApplication.getAppContext().getResources().getDrawable(id);

        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Same conversion as toBitmap(int) for a drawable already in hand. A drawable without an
     * intrinsic size reports -1 and makes createBitmap throw.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Bytes available to the app on the file system that holds the app folder. The int getters are
     * cast to long before multiplying, because e.g. 4096 * 1000000 exceeds the int range.
     */
    public static long getFreeSpace() {
        long bytesAvailable;

        File currentStorageFile = FileManager.getPrincipalSystemFolderOnlyToRead();
        StatFs statCurrentStorage = new StatFs(currentStorageFile.getPath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = statCurrentStorage.getBlockSizeLong() * statCurrentStorage.getAvailableBlocksLong();
        } else {
            bytesAvailable = (long) statCurrentStorage.getBlockSize() * (long) statCurrentStorage.getAvailableBlocks();
        }

        return bytesAvailable;
    }

    /**
     * Copies a raw resource byte for byte into destinationFile, creating or truncating it; both
     * streams are closed even when a read or write fails.
     */
    public static void copyFileFromRaw(@RawRes int rawResourceId, Context context, File destinationFile) throws IOException {

        InputStream inputStream = context.getResources().openRawResource(rawResourceId);
        FileOutputStream fileOutputStream = new FileOutputStream(destinationFile.getPath());
        byte[] buff = new byte[1024];
        int read;
        try {
            while ((read = inputStream.read(buff)) > 0) {
                fileOutputStream.write(buff, 0, read);
            }
        } finally {
            inputStream.close();
            fileOutputStream.close();
        }
    }

    /**
     * True when getSdCard finds a candidate folder.
     */
    public static boolean hasSdCards() {
        return getSdCard() != null;
    }

    /**
     * Returns the first entry of "/storage/" that is a readable folder, is not the default
     * external storage directory and does not contain "emulated" in its name. Before KitKat it
     * returns null, and any exception, such as a null listing, also gives null. "First" follows
     * the unspecified order of listFiles.
     */
    public static File getSdCard() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                return null;

            // Primeiro diretorio legivel em /storage/ que nao seja o armazenamento externo padrao nem emulado
            File[] fileList = new File("/storage/").listFiles();
            for (File file : fileList) {
                if (!file.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())
                        && file.isDirectory()
                        && file.canRead()
                        && !file.getName().contains("emulated")) {
                    return file;
                }
            }

            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * storageTypeToUse picks the target: default external storage for CONST_STORAGE_DEFAULT and
     * the detected card otherwise. The result is true only when the target's available bytes
     * strictly exceed the total size of the current app folder, and false when no card is found.
     */
    public static boolean hasFreeSpace(String storageTypeToUse) {
        boolean hasSpace = false;
        File currentStorage = FileManager.getPrincipalSystemFolderOnlyToRead();
        File newStorage;
        if (FileManager.CONST_STORAGE_DEFAULT.equals(storageTypeToUse)) {
            newStorage = Environment.getExternalStorageDirectory();
        } else {
            newStorage = FileManager.getSdCard();
        }

        if (newStorage != null) {
            StatFs statNewStorage = new StatFs(newStorage.getPath());
            StatFs statCurrentStorage = new StatFs(currentStorage.getPath());

            long bytesAvailable;
            long currentSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytesAvailable = statNewStorage.getBlockSizeLong() * statNewStorage.getAvailableBlocksLong();
                currentSize = folderSize(currentStorage);
            } else {
                bytesAvailable = (long) statNewStorage.getBlockSize() * (long) statNewStorage.getAvailableBlocks();
                currentSize = folderSize(currentStorage);
            }

            if (bytesAvailable > currentSize) {
                hasSpace = true;
            }
        }
        return hasSpace;
    }

    /**
     * Armazenamento utilizavel: o padrao, ou um cartao SD gravavel com o mesmo nome do selecionado
     * e com a pasta principal do app existente.
     */
    public static boolean isStorageUsable() {
        File sdCardDisponivel = FileManager.getSdCard();
        DocumentFile selectedCard = GISagriApplication.getStorageDirectory();
        // The card name must equal the selected root's name so the detected card and the chosen
        // storage root refer to the same volume.
        return FileManager.usingDefaultStorage() || (sdCardDisponivel != null && selectedCard != null && selectedCard.canWrite()
                && sdCardDisponivel.getName().equals(selectedCard.getName()) && FileManager.getPrincipalSystemFolderOnlyToRead().exists());
    }

    /**
     * Called with 0 at the start of each file entry and then with the cumulative percent of the
     * whole archive while that entry is written.
     */
    public interface UnzipProgressListener {
        void onProgress(String filepath, String filename, int percent);
    }

    public static class Camera {
        public static Uri getOutputMediaFileUri() {
            return Uri.fromFile(getOutputMediaFile());
        }

        /**
         * Photo path under the default external storage directory at
         * GISAgri/<ambiente>/Anexos/FeatureServices, independent of the selected storage root. The
         * name has one-second resolution, so two captures in the same second get the same path.
         * Null is returned when the folder cannot be created.
         */
        public static File getOutputMediaFile() {
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),
                    FileManager.APP_PATH + "/" +
                            PreferenceManager.getInstance().getGeneralPreferences("ambiente") +
                            "/Anexos/FeatureServices"
            );

            File file;
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                Log.e("getOutputMediaFile", "Falha ao criar diretorio");
                file = null;
            } else {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                file = new File(mediaStorageDir.getPath() + File.separator + "GISAgri_" + timeStamp + ".jpg");
            }

            return file;
        }
    }
}
