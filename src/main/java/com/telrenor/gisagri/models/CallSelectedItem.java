/*
 * Callback interface invoked when an item is pressed, receiving an ErroHandler.
 */
package com.telrenor.gisagri.models;

public interface CallSelectedItem {
    void callItemPressed(ErroHandler erroHandler);
}
