package com.ibm.stun.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Configuration {
	private static final String PROPERTIES_FILE_NAME = "stun.properties";
	
	private Properties _properties;
	private static Configuration _configuration;
	
	private Configuration() {
		try {
			_properties = new Properties();
			_properties.load(new FileInputStream(PROPERTIES_FILE_NAME));
		} catch (IOException  ex)  {
			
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
		return "true".equals(value);
	}

	public int getIntegerProperty(String name) {
		String value = _properties.getProperty(name);
		if (value == null) {
			return 0;
		}
		return Integer.parseInt(value);
	}
	
	public Properties getProperties() { 
		return _properties;
	}

}
