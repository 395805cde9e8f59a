/* Stand-in for the Clear toolkit's remoting base (renamed com.lorrarix.remoting): a remoting destination that runs a batch of calls in one JTA transaction. Written for MyFlex from its callers; not the original code. */
package com.lorrarix.remoting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

public abstract class BatchGatewayBase implements IDAOContext {

	public abstract String getJndiUserTransactionName();

	/** Calls destinationName.methodName(parameters) and returns its result. */
	public abstract Object invoke(IDAOContext context, String destinationName, String methodName, List parameters)
		throws IllegalAccessException, IllegalArgumentException, Throwable;

	/**
	 * Runs the batch members, maps with "destinationName", "methodName" and "parameters", in one
	 * transaction and returns their results in order; a failing member rolls the whole batch back.
	 */
	public List execute(List batch) throws Throwable {
		UserTransaction transaction = (UserTransaction) new InitialContext().lookup(getJndiUserTransactionName());
		List results = new ArrayList();
		transaction.begin();
		try {
			for (Object item : batch) {
				Map member = (Map) item;
				results.add(invoke(this, (String) member.get("destinationName"), (String) member.get("methodName"), (List) member.get("parameters")));
			}
		} catch (Throwable t) {
			transaction.rollback();
			throw t;
		}
		transaction.commit();
		return results;
	}
}
