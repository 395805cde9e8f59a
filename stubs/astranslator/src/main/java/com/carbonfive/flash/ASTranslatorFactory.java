/* Stand-in for Carbon Five ASTranslator: hands out the shared translator. Written for MyFlex from its callers; not the original code. */
package com.carbonfive.flash;

public class ASTranslatorFactory {

	private static final ASTranslatorFactory INSTANCE = new ASTranslatorFactory();

	private final ASTranslator translator = new ASTranslator();

	private ASTranslatorFactory() {
	}

	public static ASTranslatorFactory getInstance() {
		return INSTANCE;
	}

	/** The translator keeps no state between calls, so one instance is shared. */
	public ASTranslator getASTranslator() {
		return translator;
	}
}
