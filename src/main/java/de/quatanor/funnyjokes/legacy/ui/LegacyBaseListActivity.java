/*
 * ListActivity counterpart of LegacyBaseActivity: it wraps the base context through LocaleHelper
 * and applies the toolbar icons after each setContentView, with no login handling.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.app.ListActivity;
import android.content.Context;

import de.quatanor.funnyjokes.legacy.util.LocaleHelper;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

public abstract class LegacyBaseListActivity extends ListActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        UiHelper.applyStandardToolbarIcons(this);
    }

}
