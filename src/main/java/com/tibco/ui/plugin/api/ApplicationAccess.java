package com.tibco.ui.plugin.api;

import java.awt.Frame;

/**
 * The host supplies this through setAppAccess. Until then getAppAccess returns null.
 */
public interface ApplicationAccess {
    // Returns the preference stored under the passed in
    // key if found; otherwise, calling code should
    // provide a suitable default
    //
    String getPreference(String key);

    // sets the preference listed under the key
    //
    void setPreference(String key, String value);

    // retrieve the main Frame that this app is run from.
    //
    Frame getParentFrame();
}
