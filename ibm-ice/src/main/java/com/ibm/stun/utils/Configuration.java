/*
 * Lazily creates one shared set of properties, read on first use from stun.properties in the
 * working directory. If the file can't be read, a warning is logged and every lookup behaves as if
 * the key were absent.
 */
package com.ibm.stun.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration {
	protected static final Logger logger = Logger.getLogger(Configuration.class.getName());
	private static final String PROPERTIES_FILE_NAME = "stun.properties";
	
	private Properties _properties;
	private static Configuration _configuration;
	
	private Configuration() {
		_properties = new Properties();
		try (FileInputStream in = new FileInputStream(PROPERTIES_FILE_NAME)) {
			_properties.load(in);
		} catch (IOException  ex)  {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Unable to read " + PROPERTIES_FILE_NAME + ": " + ex);
			}
		}
		
	}
	
	public static Configuration instance() {
		if (_configuration == null) {
			_configuration = new Configuration();
		}
		return _configuration;
	}
	
	public String getProperty(String name) {
		return _properties.getProperty(name);
	}

	public boolean getBooleanProperty(String name) {
		String value = _properties.getProperty(name);
		// The match is case-sensitive: only the exact text true gives true, while TRUE or a
		// missing key gives false.
		return "true".equals(value);
	}

	public int getIntegerProperty(String name) {
		String value = _properties.getProperty(name);
		if (value == null) {
			return 0;
		}
		// A missing key gives 0, and a non-numeric value throws NumberFormatException.
		return Integer.parseInt(value);
	}
	
	public Properties getProperties() { 
		return _properties;
	}

}
