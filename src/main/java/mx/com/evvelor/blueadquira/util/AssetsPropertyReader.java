/*
 * Loads a properties file from the app's bundled assets through the given Context.
 */
package mx.com.evvelor.blueadquira.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetsPropertyReader {

	private final Context context;

	public AssetsPropertyReader(Context context) {
		this.context = context;
	}

	/**
	 * The properties of the named file in the app's assets; empty when it cannot be read.
	 */
	public Properties getProperties(String name) {
		Properties properties = new Properties();
		try (InputStream in = context.getAssets().open(name)) {
			properties.load(in);
		} catch (IOException e) {
			// A missing or unreadable file is only logged, so callers get an empty Properties and
			// see null for every key.
			Log.e("AssetsPropertyReader", "No se pudo leer " + name, e);
		}
		return properties;
	}
}
