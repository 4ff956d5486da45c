/*
 * Contract for fragments that can be told to reload their content.
 */
package com.telrenor.gisagri.fragments.main.tabs;

public interface IReloadableFragment {
    void reloadFragment();
}
