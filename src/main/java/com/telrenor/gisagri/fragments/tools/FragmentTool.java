/*
 * Base class for tool fragments, each of which must handle a Back press itself.
 */
package com.telrenor.gisagri.fragments.tools;

import android.support.v4.app.Fragment;

public abstract class FragmentTool extends Fragment {
    public abstract void onBackPressed();
}
