/*
 * Builds a fresh plugins folder for each test with jars that each hold one compiled plugin class
 * and optional icon.png and config.ini entries, then checks what PluginFactory.getPlugins returns.
 * The tests cover loading in file-name order, passing the icon and config to the plugin, skipping
 * bad jars, and returning null when there are no plugins. The plugin classes store what the
 * factory hands them so the assertions can read it back.
 */
package com.valsano.perfectplayer.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads plugin jars built from the plugin classes below
 *
 */
public class PluginFactoryTest {

	/**
	 * Plugin that records what PluginFactory hands it
	 */
	public static class IconPlugin implements Plugin {
		BufferedImage icon;
		/**
		 * Starts non-null so that a null after loading shows init was called with null.
		 */
		Properties properties = new Properties();

		@Override
		public String getPluginName() {
			// Returns the runtime class, so each subclass reports its own name.
			return getClass().getSimpleName();
		}

		@Override
		public void setPluginIcon(BufferedImage icon) {
			this.icon = icon;
		}

		@Override
		public void init(Properties properties) {
			this.properties = properties;
		}
	}

	/**
	 * Second plugin, for a jar with neither icon nor config; it names Plugin
	 * itself, as PluginFactory looks only at the declared interfaces
	 */
	public static class PlainPlugin extends IconPlugin implements Plugin {
	}

	/**
	 * Plugin whose init fails
	 */
	public static class FailingPlugin extends IconPlugin implements Plugin {
		@Override
		public void init(Properties properties) {
			// Lets the test check that the factory leaves out a plugin whose init throws.
			throw new IllegalStateException("init failed");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void buildJars() throws Exception {
		dir = tmp.newFolder("plugins");
		// A 2x3 image with one set pixel lets the test check the icon survives the PNG round trip.
		BufferedImage icon = new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB);
		icon.setRGB(1, 2, 0x123456);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(icon, "png", png);
		jar(dir, "a.jar", IconPlugin.class, "icon.png", png.toByteArray(), "config.ini", "quality=high".getBytes());
		jar(dir, "b.jar", PlainPlugin.class);
	}

	private static void jar(File folder, String name, Class<?> cls, Object... entries) throws Exception {
		// Nested classes map to names like
		// com/valsano/perfectplayer/plugin/PluginFactoryTest$IconPlugin.class, matching how the
		// class loader looks them up.
		String path = cls.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(folder, name)))) {
			out.putNextEntry(new JarEntry(path));
			// Turning the URI into a Path works only while the test classes sit in a directory,
			// not inside a jar.
			out.write(Files.readAllBytes(Paths.get(cls.getResource("/" + path).toURI())));
			// The extra arguments are name and bytes pairs, so an odd count fails with an index
			// error.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new JarEntry((String) entries[i]));
				out.write((byte[]) entries[i + 1]);
			}
		}
	}

	@Test
	public void loadsPluginsInFileNameOrderWithIconAndConfig() {
		ArrayList<Plugin> plugins = PluginFactory.getPlugins(dir.getPath());

		assertEquals(2, plugins.size());
		IconPlugin first = (IconPlugin) plugins.get(0);
		IconPlugin second = (IconPlugin) plugins.get(1);
		assertSame(IconPlugin.class, first.getClass());
		assertSame(PlainPlugin.class, second.getClass());
		assertEquals(3, first.icon.getHeight());
		// getRGB includes alpha bits, so the mask keeps only the colour.
		assertEquals(0x123456, first.icon.getRGB(1, 2) & 0xFFFFFF);
		assertEquals("high", first.properties.getProperty("quality"));
		assertNull(second.icon);
		// b.jar has no icon and no config, so both stay null.
		assertNull(second.properties);
	}

	@Test
	public void skipsJarThatIsNoZipOrFailsInit() throws Exception {
		// The name 0.jar sorts before a.jar and c.jar after b.jar, so the bad jars sit at both
		// ends of the load order and the count must still be 2.
		Files.write(new File(dir, "0.jar").toPath(), "not a zip".getBytes());
		jar(dir, "c.jar", FailingPlugin.class);

		assertEquals(2, PluginFactory.getPlugins(dir.getPath()).size());
	}

	@Test
	public void returnsNullWithoutPlugins() throws Exception {
		assertNull(PluginFactory.getPlugins(null));
		assertNull(PluginFactory.getPlugins(new File(dir, "missing").getPath()));
		File other = tmp.newFolder("other");
		// The test class itself does not declare Plugin, so this jar yields no plugin and the
		// result is null.
		jar(other, "none.jar", PluginFactoryTest.class);
		assertNull(PluginFactory.getPlugins(other.getPath()));
	}
}
