package com.tibco.ui.plugin.api;

/**
 * Host materials implement this interface to perform the required 
 * actions to handle the plugins available at runtime.
 */
public interface PluginManager {
	// API version constants: major version in the upper 16 bits,
	// minor version in the lower 16 bits.
	public static final int API_VERSION_1_1 = 0x00010001;
	/**
	 * registerPlugin compares a plugin's minimum version against the host's apiVersion and returns
	 * false when the minimum is larger. For example 0x00010002 is 65538, and "1.2" as a
	 * specification version gives 78643.
	 */
	public static final int API_VERSION_1_2 = 0x00010002;
    
    /**
     * A plug-in may get access to the app access class
     * at any time.
     */
    public ApplicationAccess getAppAccess();

    /**
     * Register a plugin class.
     */
    public boolean registerPlugin(
            String pluginClassType,
            Class pluginClass,
            String pluginName,
            int pluginMinVersion);
    
    /**
     * Obtain the number of plugins that implement this type
     *
     * Can be used like this
     * Object obj = getNthPlugin("PluginID", 0);
     * if (obj instanceof PluginClassType) ...
     */
    public int getPluginApiCount(String pluginClassType);

    /**
     * Retrieve the plugin of the required type
     */
    public Object getNthPlugin(String pluginClassType, int n);
}
