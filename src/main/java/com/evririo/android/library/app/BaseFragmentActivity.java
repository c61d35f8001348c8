/*
 * Abstract activity base that sets the theme before creation and replaces the manifest title with
 * the app name unless a subclass opts out. Subclasses put their fragment on screen through
 * displayFragment, and displayFragmentOrShowSqlError turns a SQLite failure there into an error
 * dialog.
 */
package com.evririo.android.library.app;

import android.app.Activity;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.evririo.android.library.log.Logger;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;

/**
 * Base of the app's activities: applies the theme of getBcbTheme() and puts fragments on screen.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate, which sets up the window with the theme
        // current at that point.
        setTheme(getBcbTheme());
        super.onCreate(savedInstanceState);
        if (shouldOverrideManifestTitle()) {
            setTitle(R.string.app_name);
        }
    }

    protected int getBcbTheme() {
        return BcbApplication.getBcbTheme(this);
    }

    protected boolean shouldOverrideManifestTitle() {
        return true;
    }

    protected abstract void displayFragment();

    protected void displayFragmentOrShowSqlError() {
        try {
            displayFragment();
        } catch (SQLiteException e) {
            // Only SQLiteException is caught here; any other failure from displayFragment
            // propagates.
            Logger.e("displayFragment failed", e);
            BcbDAO.showSQLiteErrorDialog(this);
        }
    }

    protected void replaceFragment(int containerId, Fragment fragment) {
        // commit() is applied asynchronously, and it throws if called after the activity state has
        // been saved.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    protected boolean getBoolean(int boolResId) {
        return getResources().getBoolean(boolResId);
    }

    public Activity getActivity() {
        return this;
    }
}
