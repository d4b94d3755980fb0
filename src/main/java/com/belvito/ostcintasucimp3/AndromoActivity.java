/*
 * Base for the audio screens that runs each screen's setup in a fixed order. onCreate first calls
 * the subclass's setContentView(), then installs R.id.toolbar as the action bar if present, then
 * shows the Up arrow only when isParentReachable() says so. onPostCreate reports the theme's
 * primary colour to onToolbarSwatchReady and schedules onDelayedAdLoad one second later on the
 * main thread. Pressing Up opens the first parent screen from getParentClassNamesArray() that is
 * declared in this app, then always finishes this screen. The other hooks default to false, empty
 * or no-op.
 */
package com.belvito.ostcintasucimp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: content view, toolbar, Up to the parent screen and the ad hook.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay before onDelayedAdLoad runs: 1000 ms gives one second after onPostCreate.
     */
    private static final int AD_DELAY_MILLISECS = 1000;

    /**
     * Subclasses set their layout here; onCreate calls it before findViewById(R.id.toolbar), so
     * the toolbar lookup only works after this has run.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int primary, int accent) {
    }

    /**
     * Class names tried in order when Up is pressed. The default empty array means Up only
     * finishes this screen.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // getSupportActionBar() can still return null, for example with no toolbar and a
                // theme without an action bar, which is why actionBar is checked.
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar colour is known once the screen has set itself up; no accent is given.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), Color.WHITE);
        // A Handler created here is bound to the main looper, so run() executes on the main
        // thread; isFinishing() skips the ad load if the screen is closing within that second.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_DELAY_MILLISECS);
    }

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With names {A, B} where A is not declared, exists(A) is false and B is started with
            // CLEAR_TOP. finish() runs either way, so an empty array just closes this screen.
            for (String name : getParentClassNamesArray()) {
                if (ParentChecker.exists(this, name)) {
                    Intent intent = new Intent();
                    intent.setClassName(this, name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of the screen's parent screens exists in this app.
     */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String key) {
            for (String name : activity.getParentClassNamesArray()) {
                if (exists(activity, name)) {
                    return true;
                }
            }
            return false;
        }

        static boolean exists(AndromoActivity activity, String name) {
            try {
                // getActivityInfo throws NameNotFoundException when no activity with this class
                // name is declared in the package; flag 0 requests no extra data.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
