// Small replacement for the rate-prompt library (not served by any registry), written from its one
// caller: each init() counts a launch in preferences, with the day of the first; once both minimums
// are met it shows the custom dialog. "Yes" opens the app's store page and stops asking, "no" stops
// asking, "not now" starts the count again.
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import java.util.concurrent.TimeUnit;

public class AppRate {
    private static final String PREFS = "apprate", LAUNCHES = "launches", FIRST_LAUNCH = "first_launch", STOPPED = "stopped";

    private final Activity activity;
    private final SharedPreferences prefs;
    private AlertDialog.Builder dialogBuilder;
    private long minDays, minLaunches;

    public AppRate(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    public AppRate setCustomDialog(AlertDialog.Builder builder) {
        dialogBuilder = builder;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long days) {
        minDays = days;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long launches) {
        minLaunches = launches;
        return this;
    }

    public void init() {
        if (prefs.getBoolean(STOPPED, false)) return;
        long now = System.currentTimeMillis();
        long launches = prefs.getLong(LAUNCHES, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, now);
        prefs.edit().putLong(LAUNCHES, launches).putLong(FIRST_LAUNCH, firstLaunch).commit();
        if (launches >= minLaunches && now - firstLaunch >= TimeUnit.DAYS.toMillis(minDays)) {
            showDialog();
        }
    }

    private void showDialog() {
        final AlertDialog dialog = dialogBuilder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                answer(dialog, prefs.edit().putBoolean(STOPPED, true));
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(dialog, prefs.edit().putBoolean(STOPPED, true));
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(dialog, prefs.edit().remove(LAUNCHES).remove(FIRST_LAUNCH));
            }
        });
    }

    private void answer(AlertDialog dialog, SharedPreferences.Editor editor) {
        editor.commit();
        dialog.dismiss();
    }
}
