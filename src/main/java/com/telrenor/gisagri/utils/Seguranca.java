/*
 * Hashes a string with SHA-256 over its UTF-8 bytes and returns the digest as uppercase
 * hexadecimal, or null after logging when the algorithm or encoding is unavailable.
 */
package com.telrenor.gisagri.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class for authentication stuffs
 */
public class Seguranca {

    /**
     * Generate SHA-256 from a string parameter
     */
    public static String criptografaSenha(String senha) {

        try {
            MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
            // A null argument throws NullPointerException, which neither catch handles.
            byte messageDigest[] = algorithm.digest(senha.getBytes("UTF-8"));

            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0–255, so byte -1 gives "FF" and
                // byte 10 gives "0A"; 32 bytes give 64 characters.
                hexString.append(String.format("%02X", 0xFF & b));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            ExceptionManager.manageException(Seguranca.class.getSimpleName(), "criptografaSenha", e);
        } catch (UnsupportedEncodingException e) {
            ExceptionManager.manageException(Seguranca.class.getSimpleName(), "criptografaSenha", e);
        }

        return null;
    }

}
