package com.fenvolia.taskerm.util;

import android.app.Application;
import android.content.SharedPreferences;

import com.fenvolia.taskerm.licensing.LicenseCheckerTasker;

import net.ixletro.android.taskerm.CommonUtil;
import net.ixletro.android.taskerm.ConditionStore;
import net.ixletro.android.taskerm.EventSpecs;
import net.ixletro.android.taskerm.TaskerConstants;

/**
 * The app: holds the licence checker, records the install date on the first start only, so
 * the trial counts from install, scans the installed plugins and loads the event names.
 */
public class TaskerApp extends Application {
    private LicenseCheckerTasker licenceChecker = null;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = CommonUtil.getPrefs(this);
        if (!prefs.contains(TaskerConstants.Common.INSTALL_DATE))
            prefs.edit().putLong(TaskerConstants.Common.INSTALL_DATE, System.currentTimeMillis()).commit();
        licenceChecker = new LicenseCheckerTasker(this);
        ConditionStore.refresh(this);
        EventSpecs.initEventNames(this);
    }

    public LicenseCheckerTasker getLicenceChecker2() {
        return licenceChecker;
    }
}
