/*
 * Declares the version query that a context passed to plugins supplies.
 */
package com.tibco.ui.plugin.api;

public interface PluginContext {
    
    public int getVersion();
}
