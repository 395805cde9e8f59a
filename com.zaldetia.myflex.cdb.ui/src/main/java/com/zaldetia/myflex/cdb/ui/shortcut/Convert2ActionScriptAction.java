/*
 * Supplies the text lines for a shortcut that marks a Java class for conversion to ActionScript,
 * and ties the action to this bundle's Activator plugin.
 */
package com.zaldetia.myflex.cdb.ui.shortcut;

import com.zaldetia.myflex.cdb.ui.internal.Activator;
import com.zaldetia.myflex.common.ui.action.ShortcutAction;

import org.eclipse.core.runtime.Plugin;

public class Convert2ActionScriptAction extends ShortcutAction {

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.action.ShortcutAction#getText()
	 */
	@Override
	protected String[] getText() {
		// Each element is one line of text. The lines that begin with // hold a commented example.
		// An empty line follows, then the three-line Javadoc that carries the bare
		// @daoflex:actionscript tag.
		return new String[]{
		
				"//	EXAMPLE:",
				"//",
				"//package com.foo.project;",				
				"//  /**",
				"//  * @daoflex:actionscript",
				"//  */	",
				"//public class MyValueObject {",
				"//  .  .  .  .",
				"//",
				"//	DESCRIPTION:",
				"//",
				"//	Clear Data Builder will build ActionScript class com.foo.project.MyValueObject with",
				"//	public properties matching ones on the Java side.",
								
				"",
				"  /** ",
				"  *  @daoflex:actionscript",
				"  */"
				
			
			};
	}

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.action.ShortcutAction#getPlugin()
	 */
	@Override
	protected Plugin getPlugin() {
		return Activator.getDefault();
	}

	
}
