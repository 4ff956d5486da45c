/*
 * Application subclass that holds the process-wide context, the logged user and a few static
 * shared slots, and installs crash handling. onCreate stores the application context first, so
 * every static helper that calls getAppContext, ExceptionManager's file logging included, works
 * only after it has run; it then updates the security provider and registers a default handler
 * that logs the fatal exception, dumps logcat to a text file and exits. The storage methods choose
 * the root folder: the external storage root, or a user-chosen tree saved in preferences, falling
 * back to the external root when that choice is unusable.
 */
package com.telrenor.gisagri.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.support.v4.provider.DocumentFile;

import com.google.android.gms.security.ProviderInstaller;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.GISagriLink.Parameter;
import com.telrenor.gisagri.models.GISagriShare.GISagriLinkPointParam;
import com.telrenor.gisagri.models.Usuario;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * CLASSE COM AS FUNÇÕES E VARIÁVEIS DO APP.
 */
public class GISagriApplication extends MultiDexApplication {

    private static Context context;
    /**
     * Cached user; while null, getLoggedUser falls back to the database.
     */
    private static Usuario loggedUser = null;

    /**
     * Public mutable statics shared across the app; nothing in this class resets them.
     */
    public static HashMap<String, Object> utilsAppObjects = new HashMap<>();
    public static Parameter GISagriLinkParameter = null;
    public static GISagriLinkPointParam GISagriShareParameter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before anything logs, since ExceptionManager reaches files and resources
        // through this static context.
        context = getApplicationContext();

        try {
            // A failure here is only logged and startup continues.
            ProviderInstaller.installIfNeeded(context); // ATUALIZA O PROVIDER DE SEGURANÇA
        } catch (Exception e) {
            ExceptionManager.manageException("GISagriApplication","onCreate", e);
        }

        // PEGA E SALVA EXCEPTIONS NÃO TRATADAS
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Applies to every thread without its own handler; the previous default handler is
                // replaced and not called.
                handleUncaughtException(thread, e);
            }
        });
    }

    public static Usuario getLoggedUser() {
        if (loggedUser != null) {
            return loggedUser;
        } else {
            // The loaded user is not stored in loggedUser, so every call while the cache is empty
            // queries the database again using the last user code from preferences.
            String cdUser = PreferenceManager.getInstance().getLastUser();
            return Database.TABLE_SEG_USUARIO.getUsuario(cdUser);
        }
    }

    public static void setLoggedUser(Usuario usuario) {
        loggedUser = usuario;
    }

    /**
     * RETORNA O CONTEXTO DO APLICATIVO
     *
     * @return contexto do aplicativo
     */
    public static Context getAppContext() {
        // Null until onCreate has run.
        return context;
    }

    /**
     * TRATA ERROS NÃO TRATADOS PELO APP
     *
     * @param thread Thread
     * @param e      Throwable (ERROR)
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        // Writes the fatal error into the dated log file before the logcat dump is taken.
        ExceptionManager.manageException("GISagriApplication","FATAL_ERROR", e);

        try {
            sendLogFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Exit status 1 ends the process right after logging, so no app code keeps running after
        // the crash.
        System.exit(1); // kill off the crashed app
    }

    private void sendLogFile() {
        extractLogToFile();
    }

    private String extractLogToFile() {
        PackageManager pm = this.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        String model = Build.MODEL;
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }
        // The dump goes to a fixed GISAgri/log.txt under external storage, and FileWriter
        // truncates it, so each crash overwrites the previous dump.
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GISAgri/";
        new File(folder).mkdirs();
        String l = folder + "log" + ".txt";
        // Extract to file.
        File file = new File(l);
        InputStreamReader reader = null;
        FileWriter writer = null;
        try {
            // On API 15 and below only a few tags are kept at verbose level and the rest are
            // silenced; newer versions dump the whole buffer. The -d flag makes logcat print what
            // is buffered and exit, which lets the read loop reach end of stream.
            String cmd = (Build.VERSION.SDK_INT <= 15) ? "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s" : "logcat -d -v time";

            // get input stream
            Process process = Runtime.getRuntime().exec(cmd);
            reader = new InputStreamReader(process.getInputStream());

            // write output stream
            writer = new FileWriter(file);
            writer.write("Android version: " + android.os.Build.VERSION.SDK_INT + "\n");
            writer.write("Device: " + model + "\n");
            writer.write("App version: " + (pi == null ? "(null)" : pi.versionCode) + "\n");

            // Copies in chunks of up to 10000 characters until read returns -1.
            char[] buffer = new char[10000];
            do {
                int n = reader.read(buffer, 0, buffer.length);
                if (n == -1)
                    break;
                writer.write(buffer, 0, n);
            } while (true);

            reader.close();
            writer.close();
        } catch (IOException e) {
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e1) {
                }
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e1) {
                }

            // On IOException both streams are closed quietly and null is returned; sendLogFile
            // ignores the returned path either way.
            return null;
        }

        return l;
    }

    /**
     * RETORNA O DIRETORIO DE ARMAZENAMENTO PADRÃO OU PERSONALIZADO DO APP
     *
     * @return Diretorio raiz do armazenamento
     */
    public static DocumentFile getStorageDirectory() {
        // CARREGA A DE ARMAZENAMENTO PADRÃO COMO FALLBACK
        DocumentFile rootDocumentFile = DocumentFile.fromFile(Environment.getExternalStorageDirectory());
        // The external root is kept unless custom storage is in use and a tree URI was saved under
        // the "SecodaryStorageDirectory" key.
        if (!FileManager.usingDefaultStorage()) {
            // CARREGA A DE ARMAZENAMENTO PERSONALIZADO
            String secondaryStorageDir = PreferenceManager.getInstance().getGeneralPreferences("SecodaryStorageDirectory");
            if (!secondaryStorageDir.isEmpty()) {
                rootDocumentFile = DocumentFile.fromTreeUri(GISagriApplication.getAppContext(), Uri.parse(secondaryStorageDir));
                // A saved tree that no longer exists or has lost write access falls back to the
                // external root.
                if (!rootDocumentFile.exists() || !rootDocumentFile.canWrite()) {
                    rootDocumentFile = DocumentFile.fromFile(Environment.getExternalStorageDirectory());
                }
            }
        }

        return rootDocumentFile;
    }

    /**
     * RETORNA O DIRETORIO DE ARMAZENAMENTO PADRÃO OU PERSONALIZADO DO APP
     *
     * @return Diretorio raiz do armazenamento
     */
    public static File getStorageDirectoryOnlyToRead() {
        File rootFile;
        if (FileManager.usingDefaultStorage()) {
            rootFile = Environment.getExternalStorageDirectory();
        } else {
            // CARREGA A DE ARMAZENAMENTO PERSONALIZADO
            String secondaryStorageDir = PreferenceManager.getInstance().getGeneralPreferences("SecodaryStorageDirectory");
            if (!secondaryStorageDir.isEmpty()) {
                // Read access uses a plain File path made of /storage/ plus the tree document's
                // display name, e.g. a tree named ABCD-1234 gives /storage/ABCD-1234; if that path
                // is missing or unreadable, the external root is used.
                rootFile = new File("/storage/"+DocumentFile.fromTreeUri(GISagriApplication.getAppContext(), Uri.parse(secondaryStorageDir)).getName());
                if (!rootFile.exists() || !rootFile.canRead()) {
                    rootFile = Environment.getExternalStorageDirectory();
                }
            } else {
                // CARREGA A DE ARMAZENAMENTO PADRÃO COMO FALLBACK
                rootFile = Environment.getExternalStorageDirectory();
            }
        }

        return rootFile;
    }
}
