/*
 * Stand-in for the broker admin API, which cannot be had here: how a broker keeps its messages.
 * Persistence type 0 keeps them in memory; any other keeps them in a KahaDB store in the
 * broker's data directory.
 */
package com.ibm.micro.admin;

public class PersistenceDefinition {

	private int persistenceType = 2;
	private long maxObjectStoreSize;
	private long minObjectStoreSize;
	private long logSize;

	public int getPersistenceType() {
		return persistenceType;
	}

	public void setPersistenceType(int persistenceType) {
		this.persistenceType = persistenceType;
	}

	public long getMaxObjectStoreSize() {
		return maxObjectStoreSize;
	}

	public void setMaxObjectStoreSize(long maxObjectStoreSize) {
		this.maxObjectStoreSize = maxObjectStoreSize;
	}

	public long getMinObjectStoreSize() {
		return minObjectStoreSize;
	}

	public void setMinObjectStoreSize(long minObjectStoreSize) {
		this.minObjectStoreSize = minObjectStoreSize;
	}

	public long getMaxLogSize() {
		return logSize;
	}

	public void setLogSize(long logSize) {
		this.logSize = logSize;
	}
}
