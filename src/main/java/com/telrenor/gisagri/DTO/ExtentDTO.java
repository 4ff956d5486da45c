/*
 * A serializable bounding box given by its minimum and maximum x and y values.
 */
package com.telrenor.gisagri.DTO;

import java.io.Serializable;

public class ExtentDTO implements Serializable {
    public double xMax;
    public double xMin;
    public double yMax;
    public double yMin;
}
