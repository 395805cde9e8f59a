/* Stand-in for the Adobe Flex Builder 3 project API: IFlexSDK. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project.sdks;

import org.eclipse.core.runtime.IPath;

public interface IFlexSDK {

	/** @return the SDK folder, the one holding frameworks/ */
	IPath getLocation();
}
