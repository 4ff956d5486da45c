package com.telrenor.gisagri.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Sends errors to logcat and to one log file per day in the "logs" folder of the work folder. Each
 * public method catches its own exceptions, so logging never throws into the caller.
 */
public class ExceptionManager {
    public static  final String logDirectoryName = "logs";

    public static void manageException(String classe,String metodo, Throwable e){
        try {
            String errorLocation = null;
            String infoErrorMessage = null;

            // Either message stays null when the throwable has no message. writeInDocumentFile
            // writes nothing for null text, so that line is left out of the entry.
            e.printStackTrace(); // TRACE DE ERRO NO CONSOLE


            if (e.getLocalizedMessage() != null) {
                errorLocation = classe+":"+ metodo +":"+ e.getLocalizedMessage();
            }
            if (e.getMessage() != null) {
                infoErrorMessage = classe+":"+ metodo +":"+ e.getMessage();
            }

            // FAZ LOG DA MENSAGEM DE ERRO NO CONSOLE DO ANDROID STUDIO
            // (Log.e NAO ACEITA MENSAGEM NULA)
            if (errorLocation != null) {
                Log.e("GISAgri", errorLocation);
            }

            // FAZ LOG DA MENSAGEM DE ERRO NO ARQUIVO DE LOG
            DocumentFile currentFile = getCurrentLogFile();

            // CRIA DATA E HORA ATUAIS
            Calendar cal = Calendar.getInstance();
            Date today = cal.getTime();
            SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            // ESCREVE NO ARQUIVO
            writeInDocumentFile(currentFile, "#"+sd.format(today));
            // An entry is a "#" timestamp line, the getMessage line, the getLocalizedMessage line
            // and a separator. Each write appends "\n", so the separator is followed by a blank
            // line.
            writeInDocumentFile(currentFile, infoErrorMessage);
            writeInDocumentFile(currentFile,errorLocation);
            writeInDocumentFile(currentFile,"---------\n");

        }catch (Exception exception){
        }
    }

    /**
     * Writes a single line with no timestamp or separator.
     */
    public static void manageException(String classe,String metodo, String message){
        try {
            String errorLocation = null;

            if (message != null) {
                errorLocation = classe+":"+ metodo +":"+ message;
            }

            // FAZ LOG DA MENSAGEM DE ERRO NO CONSOLE DO ANDROID STUDIO
            Log.e("GISAgri", errorLocation);

            // FAZ LOG DA MENSAGEM DE ERRO NO ARQUIVO DE LOG
            DocumentFile actualFile = getCurrentLogFile();
            writeInDocumentFile(actualFile, errorLocation);
        }catch (Exception exception){
        }
    }

    /**
     * Appends the message as one plain line, with no timestamp or class prefix.
     */
    public static void logInfo(String message){
        try {
            DocumentFile actualFile = getCurrentLogFile();
            writeInDocumentFile(actualFile, message);
        }catch (Exception exception){
        }
    }

    /**
     * Every call also prunes the folder, so each logged line lists and checks all log files. The
     * name has one file per calendar day, e.g. "gisagri_log_file_" + yyyyMMdd + ".gisagrilog".
     */
    private static DocumentFile getCurrentLogFile(){
        Calendar cal = Calendar.getInstance();
        Date today = cal.getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // today is read before cal is moved back five days below, so the file name always uses the
        // current date.
        String fileLogName = "gisagri_log_file_"+dateFormat.format(today)+".gisagrilog";
        DocumentFile actualFileLog = null;
        DocumentFile logDirectory;
        DocumentFile envDirectory =  FileManager.getCurrentWorkFolder();

        // PROCURA SE EXISTE A PASTA 'LOGS' DENTRO DA PASTA DE TRABALHO
        logDirectory = envDirectory.findFile(logDirectoryName);
        if(logDirectory == null) {
            // CRIA A PASTA LOGS CASO NA TENHA SIDO ENCONTRADA
            logDirectory = envDirectory.createDirectory(logDirectoryName);
        }

        // APAGA TODAS AS LOGS COM MAIS 05 DIAS DE CRIADAS
        cal.add(Calendar.DAY_OF_MONTH,-5);
        Date limDate = cal.getTime();
        // Any file in the folder whose lastModified is before now minus five days is deleted,
        // whatever its name. A file reporting lastModified 0 counts as older and is deleted.
        // Today's file was just modified, so it survives because the pruning runs first.
        for (DocumentFile oldLogFile: logDirectory.listFiles()) {
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(oldLogFile.lastModified());
            if(cal2.getTime().compareTo(limDate) < 0){
                oldLogFile.delete(); // APAGA LOGS COMA MAIS DE 05 DIAS
            }
        }

        // PROCURA SE EXISTE O ARQUIVO DE LOG ATUAL DE ACORDO COM O DIA
        actualFileLog = logDirectory.findFile(fileLogName);
        // The header is written only when the file is created, so each daily file starts with the
        // device and app details once.
        if(actualFileLog == null) {
            // CRIA SE NÃO EXISTIR E GRAVA AS INFORMAÇÕES INICIAIS
            actualFileLog = logDirectory.createFile(null,fileLogName);
            writeHeaderInfos(actualFileLog);
        }
        return actualFileLog;
    }

    /**
     * pi stays null if the package lookup fails and is written as "(null)".
     */
    private static void writeHeaderInfos(DocumentFile logFile){
        // CARREGA INFORMAÇÕES DO APLICATIVO
        PackageManager pm = GISagriApplication.getAppContext().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(GISagriApplication.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {}

        // CARREGA O DEVICE
        String device = android.os.Build.MODEL;
        // The manufacturer is prefixed unless the model already starts with it. Model "X1" from
        // maker "Maker" becomes "Maker X1", and model "Maker X1" is kept as is.
        if (!device.startsWith(android.os.Build.MANUFACTURER))
        {
            device =android.os.Build.MANUFACTURER + " " + device;
        }

        // ESCREVE NO ARQUIVO
        writeInDocumentFile(logFile,"Android version: " + android.os.Build.VERSION.SDK_INT);
        writeInDocumentFile(logFile,"Device: " + device);
        writeInDocumentFile(logFile,"App version: " + (pi == null ? "(null)" :  pi.versionCode));
        writeInDocumentFile(logFile,"Cliente: " + PreferenceManager.getInstance().getGeneralPreferences("client"));
        writeInDocumentFile(logFile,"Ambiente: " + PreferenceManager.getInstance().getGeneralPreferences("ambiente"));
    }

    /**
     * Opens the stream in "wa" (write, append) mode on every call, so entries accumulate. Returns
     * true only when text was non-null and fully written. Failures go to logcat only and never
     * call manageException again, so a broken log file cannot recurse.
     */
    private static boolean writeInDocumentFile(DocumentFile documentFile, String text){
        boolean writeIsDone = false;
        if(documentFile != null){
            OutputStream outputStreamWriter = null;
            try{
                outputStreamWriter = GISagriApplication.getAppContext().getContentResolver().openOutputStream(documentFile.getUri(), "wa");
                if(outputStreamWriter!=null && text != null) {
                    outputStreamWriter.write(text.getBytes());
                    outputStreamWriter.write("\n".getBytes());
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                    writeIsDone = true;
                }
            }
            catch (Exception exception) {
                Log.e("Exception", "File write failed: " + exception.toString());
            }
            finally {
                if (outputStreamWriter != null && !writeIsDone) {
                    try {
                        outputStreamWriter.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return writeIsDone;
    }
}
