/*
 * Runs a work item through an OperationExecutor built for CAPABILITY_LOG4FX with no resources and
 * expects an InterruptedException instead of a result. The work must not run, and the executor
 * must be left holding a CANCEL status with code 508 that is flagged for the user and was also
 * sent to the platform log. The work is then run directly, so that its not running can only come
 * from the refusal.
 */
package com.zaldetia.myflex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldetia.myflex.common.internal.Activator;
import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexStatus;
import com.zaldetia.myflex.core.OperationExecutor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.junit.Test;

/** OperationExecutor refuses a capability without licence: the placeholder key keeps the licence core from starting, the user declines to manage licences. */
public class LicenceGateTest {

	@Test
	public void operationWithoutLicenceIsRefusedLoggedAndReportedAndItsWorkNeverRuns() throws Exception {
		// A one-element array lets the anonymous class set the flag, since a captured local must
		// be effectively final.
		final boolean[] ran = { false };
		final OperationExecutor.Executable<String> work = new OperationExecutor.Executable<String>() {
			public String execute(SubMonitor monitor) {
				ran[0] = true;
				return "done";
			}
		};
		final List<IStatus> logged = new ArrayList<IStatus>();
		// Collects every status logged while the executor runs, so the refusal status can be
		// matched by equality afterwards.
		final ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		final OperationExecutor<String> executor = new OperationExecutor<String>(Activator.getDefault(),
				MyFlex.CAPABILITY_LOG4FX, new IResource[0], "Gated operation", false, false);
		try {
			executor.execute(work);
			fail("the operation must be refused");
		} catch (InterruptedException e) {
			// refused
		} finally {
			// Removed in finally so the listener stops collecting before later tests run.
			Platform.removeLogListener(listener);
		}
		assertFalse(ran[0]);
		final MyFlexStatus status = executor.getStatus();
		assertEquals(IStatus.CANCEL, status.getSeverity());
		assertEquals(508, status.getCode());
		assertTrue(status.isReportToUser());
		assertEquals("License Log4Fx absents: operation canceled", status.getMessage());
		assertTrue(logged.contains(status));

		// SubMonitor.convert(null) gives a usable monitor without a real progress monitor behind
		// it.
		assertEquals("done", work.execute(SubMonitor.convert(null)));
		assertTrue(ran[0]);
	}
}
