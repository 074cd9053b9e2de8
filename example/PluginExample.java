import java.util.ArrayList;

import com.valsano.perfectplayer.plugin.PageDownloader;
import com.valsano.perfectplayer.plugin.Plugin;
import com.valsano.perfectplayer.plugin.PluginFactory;

/**
 * Does the player's part: lists the plugins of a folder
 * and prints a downloaded page when a url is given
 *
 */
public class PluginExample {

	/**
	 * Arguments: [pluginsDir [url [encoding]]]
	 */
	public static void main(String[] args) throws Exception {
		String pluginsDir = args.length > 0 ? args[0] : PluginFactory.PLUGINS_DIR;

		ArrayList<Plugin> plugins = PluginFactory.getPlugins(pluginsDir);
		// getPlugins gives null, not an empty list, when the folder is missing or holds no plugin.
		if (plugins == null) {
			System.out.println("No plugins in " + pluginsDir);
		} else {
			for (Plugin plugin : plugins) {
				System.out.println(plugin.getPluginName());
			}
		}

		if (args.length > 1) {
			// Without a third argument the encoding passed is null.
			System.out.println(PageDownloader.downloadPage(args[1], args.length > 2 ? args[2] : null));
		}
	}
}
