/*
 * Supplies a PageTabLocalizationEngine as this filter's localization engine.
 */
package com.norrinex.xmlsp.i18n;

public final class PageTabLocalizationFilter extends LocalizationFilter {
    protected ILocalizationEngine createEngine() {
        return new PageTabLocalizationEngine();
    }
}
