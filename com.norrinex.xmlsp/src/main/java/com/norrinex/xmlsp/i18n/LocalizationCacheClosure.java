/*
 * Declares an empty package-private class with no members.
 */
package com.norrinex.xmlsp.i18n;

class LocalizationCacheClosure {}
