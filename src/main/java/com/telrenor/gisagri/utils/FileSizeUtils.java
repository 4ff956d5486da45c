package com.telrenor.gisagri.utils;

import java.text.DecimalFormat;

/**
 * Tamanhos de arquivo para mostrar ao usuário.
 */
public class FileSizeUtils {

    private static final String[] UNITS = new String[]{"B", "KB", "MB", "GB", "TB"};

    /**
     * Bytes em base 1024 com até uma casa decimal e a unidade, com o separador decimal do aparelho.
     * Ex.: 0 -> "0 B", 1023 -> "1023 B", 1536 -> "1,5 KB" (pt-BR), 5242880 -> "5 MB". Valores
     * negativos dão "0 B".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        int unit = (int) (Math.log10(size) / Math.log10(1024));
        if (unit >= UNITS.length) unit = UNITS.length - 1;
        double value = size / Math.pow(1024, unit);
        // 1023.96 KB arredondaria para "1024 KB"; passa para a unidade seguinte
        if (unit < UNITS.length - 1 && Math.round(value * 10) >= 1024 * 10) {
            unit++;
            value = size / Math.pow(1024, unit);
        }
        return new DecimalFormat("0.#").format(value) + " " + UNITS[unit];
    }
}
