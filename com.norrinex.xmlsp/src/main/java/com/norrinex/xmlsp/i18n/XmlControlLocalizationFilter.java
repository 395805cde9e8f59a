package com.norrinex.xmlsp.i18n;

//----------------------------------------------------------------------------
// XmlControlLocalizationFilter
//----------------------------------------------------------------------------

/**
 * This class implements the localization filter for the proprietary XmlControl
 * format.
 */
public class XmlControlLocalizationFilter
    extends LocalizationFilter
{
    //-----------------------------------------------------------------------
    // Implementation
    //-----------------------------------------------------------------------

    protected ILocalizationEngine createEngine()
    {
        // Each call builds a new engine, so no engine instance is shared between calls.
        return new XmlControlLocalizationEngine();
    }
}
