/*
 * Stand-in for the broker admin API, which cannot be had here: the broker's message store, its
 * current sizes and its definition.
 */
package com.ibm.micro.admin;

import java.io.IOException;

import org.apache.activemq.store.PersistenceAdapter;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;

public class Persistence {

	private final PersistenceDefinition definition;
	private final PersistenceAdapter store;

	Persistence(PersistenceDefinition definition, PersistenceAdapter store) {
		this.definition = definition;
		this.store = store;
	}

	/** The bytes that the store's index takes. */
	public long getCurrentObjectStoreSize() throws AdminException {
		try {
			return store instanceof KahaDBPersistenceAdapter ? ((KahaDBPersistenceAdapter) store).getStore().getPageFile().getDiskSize() : store.size();
		} catch (IOException e) {
			throw new AdminException("Store size not read: " + e, e);
		}
	}

	/** The bytes that the store's journal takes. */
	public long getLogSize() throws AdminException {
		try {
			return store instanceof KahaDBPersistenceAdapter ? ((KahaDBPersistenceAdapter) store).getStore().getJournal().getDiskSize() : 0;
		} catch (IOException e) {
			throw new AdminException("Log size not read: " + e, e);
		}
	}

	public PersistenceDefinition getDefinition() {
		return definition;
	}
}
