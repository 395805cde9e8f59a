/*
 * Localization filter for menu and tree view XML, which sets an XML content type and creates the
 * menu/tree translation engine.
 */
package com.norrinex.xmlsp.i18n;

/**
**    MenuTreeViewLocalizationFilter
**
**/
public class MenuTreeViewLocalizationFilter
    extends LocalizationFilter
{
	public MenuTreeViewLocalizationFilter()
	{
		m_contentType = "text/xml";
	}

	protected ILocalizationEngine createEngine()
	{
		// Each LocalizationResponse calls this at most once, from its getEngine.
		return new MenuTreeViewLocalizationEngine();
	}

}
