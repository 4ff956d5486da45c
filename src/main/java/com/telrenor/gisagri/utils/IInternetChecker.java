/*
 * Callback that receives a Boolean flag whenever internet availability is reported as changed.
 */
package com.telrenor.gisagri.utils;

public interface IInternetChecker {
   public abstract void statusInternetChanged(Boolean isAvailable);
}
