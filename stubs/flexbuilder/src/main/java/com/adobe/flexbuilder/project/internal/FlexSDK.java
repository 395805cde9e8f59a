/* Stand-in for Adobe Flex Builder 3: the Flex SDK, a folder named by a setting. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project.internal;

import com.adobe.flexbuilder.project.sdks.IFlexSDK;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * The SDK folder is the preference "flexSDK" of the bundle com.adobe.flexbuilder.project (instance,
 * configuration or default scope, e.g. plugin_customization.ini), else the system property
 * "flexbuilder.sdk".
 */
public class FlexSDK implements IFlexSDK {

	public static final String PREFERENCE = "flexSDK"; //$NON-NLS-1$
	public static final String SYSTEM_PROPERTY = "flexbuilder.sdk"; //$NON-NLS-1$

	private final IPath location;

	private FlexSDK(IPath location) {
		this.location = location;
	}

	/** @return the SDK the setting names, or null when the setting is empty or its folder does not exist */
	public static FlexSDK getDefault() {
		String folder = Platform.getPreferencesService().getString("com.adobe.flexbuilder.project", PREFERENCE, //$NON-NLS-1$
				System.getProperty(SYSTEM_PROPERTY), null);
		if (folder == null || folder.trim().length() == 0 || !new File(folder).isDirectory()) {
			return null;
		}
		return new FlexSDK(new Path(new File(folder).getAbsolutePath()));
	}

	public IPath getLocation() {
		return location;
	}
}
