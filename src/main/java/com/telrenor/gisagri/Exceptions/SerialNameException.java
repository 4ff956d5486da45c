/*
 * A checked exception that carries a message and sits outside the InflorHubException family.
 */
package com.telrenor.gisagri.Exceptions;

public class SerialNameException extends Exception{

    public SerialNameException(String message) {
        super(message);
    }

}
