/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android interface com.esri.core.symbol.Symbol: how a
 * graphic or feature would be drawn. The stand-in map draws nothing, so symbols are plain value
 * holders.
 */
package com.esri.core.symbol;

import java.io.Serializable;

public interface Symbol extends Serializable {
}
