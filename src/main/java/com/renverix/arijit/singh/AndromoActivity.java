package com.renverix.arijit.singh;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass supplies its layout, titles and ad choice, and gets the
 * toolbar colours once its views are built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A value worked out once per process and then reused.
     */
    static final class CachedBoolean {
        boolean resolved;
        boolean value;
    }

    public abstract String[] getActivityClassNames();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean hasAds();

    protected abstract void setContentLayout();

    /**
     * -1 for either colour means "not supplied".
     */
    protected abstract void applyToolbarColors(int backgroundColor, int toolbarColorTint);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the theme and the AppCompat delegate are ready before the
        // subclass inflates its layout.
        setContentLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onStart and onRestoreInstanceState, when the views exist; -1
        // means no tint is supplied.
        applyToolbarColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    public void reloadAds() {
        InterstitialHelperBase helper = AdSupport.find(this);
        // With no usable ad helper, reloading does nothing.
        if (helper != null) {
            helper.prepare();
        }
    }

    boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
