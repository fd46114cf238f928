/*
 * Shows the settings screen: after the shared base setup it puts a PreferencesFragment into the
 * content_settings container, and it inflates the main menu with its opciones item hidden.
 */
package com.alralia.activity;

import android.os.Bundle;
import android.view.Menu;

import com.psapp_g2.R;

import base.BaseActivity;
import app.ui.preferences.PreferencesFragment;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setupBase();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_settings, new PreferencesFragment())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Only the opciones item is hidden on this screen; returning true is what lets the rest of
        // the menu appear.
        menu.findItem(R.id.opciones).setVisible(false);
        return true;
    }
}
