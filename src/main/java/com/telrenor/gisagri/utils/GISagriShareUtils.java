package com.telrenor.gisagri.utils;

public class GISagriShareUtils {
    private final String GISAGRI_SHARE = "";

    private String cryptURLParam(String param){
        // IMPLEMENTAR CRIPTOGRAFIA DO PARAMETRO DO URL
        return null;
    }

    private String decryptURLParam(){
        // IMPLEMENTAR DESCRIPTOGRAFIA DO PARAMETRO DO URL
        return null;
    }
}
