package com.renverix.arijit.singh;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes: the string
 * named after the class, e.g. "Audio574426_activity_title".
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    static String get(Context ctx, int index) {
        String[] classNames = ctx.getResources().getStringArray(R.array.activity_000_classes);
        // A negative index or one past the end of the array gives "" instead of an exception.
        if ((index < 0) || (index >= classNames.length)) {
            return "";
        }
        int id = ctx.getResources().getIdentifier(classNames[index] + "_activity_title", "string", ctx.getPackageName());
        // getIdentifier answers 0 when no string of that name exists, and then "" is returned too.
        return (id != 0) ? ctx.getString(id) : "";
    }
}
