/*
 * Turns an error code and a subject string into user-facing text. The constructors or setId choose
 * a code from ErroCode, and getDescription and getInformation switch on it to load the matching
 * string resource through the application context, inserting the subject where the message takes
 * it. A code must be set before getId, getDescription or getInformation is called, because each of
 * them reads it directly.
 */
package com.telrenor.gisagri.models;

import android.os.Parcel;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.GISagriApplication;

public class ErroHandler {
    /**
     * Subject inserted into the messages; for UNKNOWN it is returned as the whole text.
     */
    private String who;
    private ErroCode id;

    public ErroHandler() {
    }

    public ErroHandler(String who) {
        this.who = who;
    }

    public ErroHandler(String who, ErroCode erroCode) {
        this.who = who;
        id = erroCode;
    }

    /**
     * Reads only the subject from the Parcel; id stays null until setId is called.
     */
    protected ErroHandler(Parcel in) {
        who = in.readString();
    }

    /**
     * Returns the code text, for example "GM902" for FALHA_REALIZAR_DOWNLOAD.
     */
    public String getId() {
        return id.toString();
    }

    public ErroHandler setId(ErroCode id) {
        this.id = id;
        return this;
    }

    public String getDescription() {
        String description;

        switch (id) {
            case ARQUIVO_NAO_ENCONTRADO:
                description = String.format(GISagriApplication.getAppContext().getString(R.string.erro_msg_404), who);
                break;
            case FALHA_REALIZAR_DOWNLOAD:
                description = String.format(GISagriApplication.getAppContext().getString(R.string.erro_msg_perda_conexao), who);
                break;
            case FALHA_REALIZAR_SYNC:
                description = String.format(GISagriApplication.getAppContext().getString(R.string.erro_msg_falha_sync), who);
                break;
            case FALHA_EXTRAIR_ARQUIVO:
                description = String.format(GISagriApplication.getAppContext().getString(R.string.erro_msg_falha_unzip), who);
                break;
            case UNKNOWN: {
                description = who;
                break;
            }
            // All five codes are handled above, so this branch is taken only if ErroCode gains a
            // new constant.
            default: {
                description = "N/A";
                break;
            }
        }

        return description;
    }

    public String getInformation() {
        String information;
        // Unlike getDescription, only the not-found case inserts the subject here; the download,
        // sync and extract texts are fixed.
        switch (id) {
            case ARQUIVO_NAO_ENCONTRADO:
                information = String.format(GISagriApplication.getAppContext().getString(R.string.arquivo_nao_encontrado_info), who);
                break;
            case FALHA_REALIZAR_DOWNLOAD:
                information = GISagriApplication.getAppContext().getString(R.string.falha_realizar_download_info);
                break;
            case FALHA_REALIZAR_SYNC:
                information = GISagriApplication.getAppContext().getString(R.string.falha_realizar_sync_info);
                break;
            case FALHA_EXTRAIR_ARQUIVO:
                information = GISagriApplication.getAppContext().getString(R.string.falha_extrair_arquivo_info);
                break;
            case UNKNOWN: {
                information = who;
                break;
            }
            default: {
                information = "N/A";
                break;
            }
        }
        return information;
    }

    /**
     * Each constant carries the short code that toString and getId return.
     */
    public enum ErroCode {
        ARQUIVO_NAO_ENCONTRADO("GM901"),
        FALHA_REALIZAR_DOWNLOAD("GM902"),
        FALHA_REALIZAR_SYNC("GM903"),
        FALHA_EXTRAIR_ARQUIVO("GM904"),
        UNKNOWN("GM999");


        private final String text;

        ErroCode(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }
}
