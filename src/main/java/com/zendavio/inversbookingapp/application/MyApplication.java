/*
 * Holds one Session for the app process, created at startup and replaced by a fresh one whenever
 * clearSession is called.
 */
package com.zendavio.inversbookingapp.application;

import android.app.Application;

import com.zendavio.iwla.session.Session;

public class MyApplication extends Application {

    private Session session;

    @Override
    public void onCreate() {
        super.onCreate();

        initSingletons();
    }

    protected void initSingletons() {
        session = new Session();
    }

    public void clearSession(){
        initSingletons();
    }

    public Session getSession() {
        return session;
    }

}
