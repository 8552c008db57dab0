/*
 * Application subclass whose onCreate only calls the superclass.
 */
package com.rv150.bestbefore;

public final class MyApplication extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
