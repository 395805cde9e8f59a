/*
 * Supplies the XSL localization engine and declares its output as "text/xml" for the
 * LocalizationFilter base class.
 */
package com.norrinex.xmlsp.i18n;

//----------------------------------------------------------------------------
// XslLocalizationFilter
//----------------------------------------------------------------------------

/**
 * This class implements the localisation filter for the XSL format.
 */
public final class XslLocalizationFilter
    extends LocalizationFilter
{
    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------

    public XslLocalizationFilter()
    {
        // Set in the constructor, so the content type is in place before the base class uses the
        // filter.
        m_contentType = "text/xml";
    }

    //-----------------------------------------------------------------------
    // Interface methods
    //-----------------------------------------------------------------------

    protected ILocalizationEngine createEngine()
    {
        // Each call returns a new engine, so engines and their cached handlers are not shared
        // across calls.
        return new XslLocalizationEngine();
    }
}
