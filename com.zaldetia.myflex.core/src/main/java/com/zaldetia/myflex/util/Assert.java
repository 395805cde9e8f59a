package com.zaldetia.myflex.util;

/**
 * Argument and state checks of the MyFlex plug-ins; a failed check throws
 * {@link org.eclipse.core.runtime.AssertionFailedException}.
 */
public final class Assert {

	private Assert() {
		// private constructor
	}

	public static void assertNotNull(Object object) {
		org.eclipse.core.runtime.Assert.isNotNull(object);
	}

	/**
	 * Passes only for null and fails with the fixed message otherwise.
	 */
	public static void assertNull(Object object) {
		org.eclipse.core.runtime.Assert.isTrue(object == null, "null argument expected"); //$NON-NLS-1$
	}

	public static void assertTrue(boolean expression) {
		org.eclipse.core.runtime.Assert.isTrue(expression);
	}
}
