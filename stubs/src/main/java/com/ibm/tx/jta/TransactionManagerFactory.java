/*
 * Stand-in for the application server's transaction manager factory, which cannot be had
 * here. It hands out one served JTA transaction manager (Geronimo's).
 */
package com.ibm.tx.jta;

import javax.transaction.TransactionManager;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;

public class TransactionManagerFactory {

	private static TransactionManager transactionManager;

	public static synchronized TransactionManager getTransactionManager() {
		if (transactionManager == null) {
			try {
				transactionManager = new TransactionManagerImpl();
			} catch (javax.transaction.xa.XAException e) {
				throw new IllegalStateException("No transaction manager", e);
			}
		}
		return transactionManager;
	}
}
