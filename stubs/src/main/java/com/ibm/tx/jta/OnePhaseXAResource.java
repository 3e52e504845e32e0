/*
 * Stand-in for the transaction service's one-phase resource type, which cannot be had here:
 * an XAResource that takes part in a transaction by one-phase commit only.
 */
package com.ibm.tx.jta;

import javax.transaction.xa.XAResource;

public interface OnePhaseXAResource extends XAResource {

	String getResourceName();
}
