package com.valsano.perfectplayer.plugin;

import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * Plugin that PluginFactory loads from a jar
 * of the plugins directory
 *
 */
public interface Plugin {

	/**
	 * Returns the name of the plugin
	 */
	String getPluginName();

	/**
	 * Sets the icon read from icon.png of the plugin jar
	 */
	void setPluginIcon(BufferedImage icon);

	/**
	 * Initializes the plugin with the properties read from config.ini
	 * of the plugin jar, or null when the jar has none
	 */
	void init(Properties properties);
}
