package com.norrinex.xmlsp.i18n;

import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Engine that actually performs localization work in LocalizationFilter.
 */
public interface ILocalizationEngine
{
	/**
	 * Which dictionary to use
	 */
	void init(LocalizationFilter _filter, LocalizationResponse _response, Properties _dict);
  
	/**
	 * Which dictionary to use
	 */
	void init(LocalizationFilter _filter, LocalizationResponse _response, ResourceBundle bundle);
  
	/**
	 * Which prefix to use for properties
	 */
	void setPropertiesPrefix(String _prefix);

	/**
	 * Performs actual translation.
	 */
	String translate(String key);
}
