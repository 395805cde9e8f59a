/*
 * Holds one lazily created shared instance, whose only check treats a directory as a JDK when it
 * contains lib/tools.jar.
 */
package com.zaldetia.myflex.misc;

import java.io.File;

public class JavaProperty {
	private static JavaProperty prop;

	protected JavaProperty() {
	}

	public static JavaProperty getInstance() {
		if (prop == null) {
			prop = new JavaProperty();
		}
		return prop;
	}

	public boolean isJdk(String srcDir) {
		File f = new File(srcDir + "/lib/tools.jar");
		if (f.exists()) {
			return true;
		}
		return false;
	}
}
