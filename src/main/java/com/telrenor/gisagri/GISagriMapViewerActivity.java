/*
 * Declares an empty class with no members in the app's main package.
 */
package com.telrenor.gisagri;

public class GISagriMapViewerActivity
{
}
