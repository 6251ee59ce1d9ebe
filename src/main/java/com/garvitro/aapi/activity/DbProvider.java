package com.garvitro.aapi.activity;

import com.garvitro.aapi.db.invoker.DbInvoker;

/**
 * Supplies the DbInvoker used for local database access.
 */
public interface DbProvider {

	DbInvoker getDbService();
}
