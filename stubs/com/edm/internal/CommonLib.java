// Stand-in for the maker's library com.edm.internal, which can't be had: only the member that
// Back end calls.
package com.edm.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CommonLib {

	/**
	 * Returns the value of key in the named properties file, read from the classpath.
	 */
	public String getMDBProperty(String key, String file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = CommonLib.class.getClassLoader().getResourceAsStream(file)) {
			if (in == null) {throw new IOException("Could not find " + file + " on the classpath");}
			properties.load(in);
		}
		return properties.getProperty(key);
	}
}
