/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android interface of this name: the callback through
 * which the stand-in tables and tasks hand back a result or an error.
 */
package com.esri.core.map;

public interface CallbackListener<T> {

    void onCallback(T objs);

    void onError(Throwable e);
}
