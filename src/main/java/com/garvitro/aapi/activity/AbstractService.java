/*
 * Base IntentService that takes a database connection from App keyed by its own hashCode and
 * releases that key in onDestroy, the same scheme AbstractActivity uses.
 */
package com.garvitro.aapi.activity;

import android.app.IntentService;

import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;

public abstract class AbstractService extends IntentService implements DbProvider {

    public AbstractService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public DbInvoker getDbService() {
        return getMyApp().getDbService(this.hashCode());
    }

    public App getMyApp() {
        return (App) getApplication();
    }

    @Override
    public void onDestroy() {
        getMyApp().releaseConnection(this.hashCode());
        super.onDestroy();
    }
}
