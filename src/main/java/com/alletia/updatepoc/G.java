/*
 * Stores the application context in a static field when the app starts, for code with no Context
 * of its own.
 */
package com.alletia.updatepoc;

import android.app.Application;
import android.content.Context;

public class G extends Application {
    //region PROPERTIES
    public static Context context;
    //endregion

    //region METHODS
    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
    }
    //endregion
}
