package com.zaldetia.myflex.common.ui.blocks;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention lets reflection read the single string value while the program runs.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Default {
	
	public abstract String value();

}
