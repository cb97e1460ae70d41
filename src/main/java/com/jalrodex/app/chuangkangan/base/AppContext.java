/*
 * Keeps a static reference to the running Application and initialises xUtils, both in onCreate, so
 * that later xUtils calls such as x.http() work.
 */
package com.jalrodex.app.chuangkangan.base;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

/**
 * The application: initialises xUtils and keeps the open activities.
 */
public class AppContext extends Application {
    private static AppContext instance;
    private List<Activity> activities = new ArrayList<>();

    public static AppContext getInstance() {
        // This is null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
    }

    public void addActivity(Activity activity) {
        // Activities are only ever added to this list.
        activities.add(activity);
    }
}
