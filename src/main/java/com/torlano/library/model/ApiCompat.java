/*
 * Static helpers that forward colour lookup, permission check and request, and job completion
 * straight to the platform methods on the given activity or service, returning their results
 * unchanged.
 */
package com.torlano.library.model;

import android.app.job.JobParameters;

import com.google.android.gms.measurement.AppMeasurementJobService;
import com.torlano.library.tools.FcmListenerService;
import com.torlano.library.views.MainActivity;

/**
 * Utility class to compat with different android api.
 */
public final class ApiCompat {

    public static int getColor(FcmListenerService context, int id) {
        return context.getColor(id);
    }

    /**
     * Returns the platform grant result, for example PackageManager.PERMISSION_GRANTED when the
     * permission is held.
     */
    public static int checkPermission(MainActivity context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void jobFinished(AppMeasurementJobService measurementJobService, JobParameters parameters, boolean needsReschedule) {
        measurementJobService.jobFinished(parameters, needsReschedule);
    }

    public static void requestPermissions(MainActivity mainActivity, String[] permissions, int requestCode) {
        mainActivity.requestPermissions(permissions, requestCode);
    }
}
