package com.valsano.perfectplayer.plugin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;

/**
 * Loads plugin jars from the given plugins directory,
 * initializes them and puts them to the list
 *
 */
public class PluginFactory {

	// default plugins folder name
	public static final String PLUGINS_DIR = "plugins";

	/**
	 * Finds plugins, initializes them and puts to the list
	 * @param pluginsDir plugin directory
	 * @return ArrayList<Plugin>, or null if no plugins were found
	 */
	public static ArrayList<Plugin> getPlugins(String pluginsDir) {

		if (pluginsDir == null) {
			return null;
		}

		File pluginDir = new File(pluginsDir);

		File[] jars = pluginDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isFile() && pathname.getName().endsWith(".jar")) {
					return true;
				}
				return false;
			}
		});

		if (jars == null) {
			return null;
		}

		// Sorting makes plugins load and appear in file-name order across runs.
		Arrays.sort(jars);
		ArrayList<Plugin> plugins = new ArrayList<Plugin>();

		for (int i = 0; i < jars.length; i++) {

			JarFile jarFile = null;
			URLClassLoader classLoader = null;
			// this jar's plugins start at this index of the list
			int first = plugins.size();

			try {
				String filename;

				URL jarURL = jars[i].toURI().toURL();
				classLoader = new URLClassLoader( new URL[] {jarURL} );

				jarFile = new JarFile(jars[i]);
				JarEntry entry;

				Enumeration<JarEntry> entries = jarFile.entries();

				BufferedImage biIcon = null;
				Properties properties = null;

				boolean found = false;
				Plugin plugin = null;

				while (entries.hasMoreElements()) {

					entry = entries.nextElement();
					filename = entry.getName();

					if ("icon.png".equals(filename)) {

						biIcon = ImageIO.read(jarFile.getInputStream(entry));

					} else if ("config.ini".equals(filename)) {

						properties = new Properties();
						properties.load(jarFile.getInputStream(entry));

					} else if (filename.endsWith(".class")) {

						filename = filename.replaceAll("/", ".");
						filename = filename.substring(0, filename.length() - ".class".length());

						Class<?> plugClass = classLoader.loadClass(filename);

						for (Class<?> iface : plugClass.getInterfaces()) {
							// Matches any interface whose name ends in ".Plugin", not only this
							// package's Plugin, so the cast below can throw and skip the rest of
							// the jar.
							if (iface.getName().endsWith(".Plugin")) {

								plugin = (Plugin) plugClass.newInstance();
								plugins.add(plugin);

								// plugin class is found
								found = true;
								
								System.out.println("Plugin loaded: " + plugin.getPluginName());

							}
						}

					}

				}

				if (found) {

					// every Plugin class found in the jar gets the icon and is initialized
					for (int k = first; k < plugins.size(); k++) {
						plugin = plugins.get(k);
						if (biIcon != null) {
							plugin.setPluginIcon(biIcon);
						}
						plugin.init(properties);
					}

				}

			} catch (NoClassDefFoundError ncdfe) {

				ncdfe.printStackTrace();
				plugins.subList(first, plugins.size()).clear();

			} catch (Exception e) {

				e.printStackTrace(System.err);
				// a jar that fails to load or initialize leaves none of its plugins in the list
				plugins.subList(first, plugins.size()).clear();

			} finally {

				if (jarFile != null) {
					try {
						jarFile.close();
					} catch (IOException ioe) {
						ioe.printStackTrace(System.err);
					}
				}

				// The loader stays open while plugins of its jar are in use, so they can still
				// load classes and resources from it.
				if (classLoader != null && plugins.size() == first) {
					try {
						classLoader.close();
					} catch (IOException ioe) {
						ioe.printStackTrace(System.err);
					}
				}

			}
		}

		// Callers get null, never an empty list, both when the directory is missing and when no
		// plugin loaded.
		if (plugins.size() == 0) {
			return null;
		}

		return plugins;

	}

}
