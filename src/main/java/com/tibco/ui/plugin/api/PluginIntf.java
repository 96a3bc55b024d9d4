package com.tibco.ui.plugin.api;

/**
 * Instances come from getNthPlugin, and callers can test for this interface with instanceof.
 */
public interface PluginIntf {
    
    /**
     * Requests the plugin's API version
     */
    public int getVersion();
    
    /**
     * Requests the plugin to initialise itself with the passed-
     * in context. Plugins need only be initialised if they
     * register functionality.
     */
    public boolean initialize(PluginContext pluginContext);
}
