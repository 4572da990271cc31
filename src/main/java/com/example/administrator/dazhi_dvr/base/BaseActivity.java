/*
 * Base of the app's screens, which applies the saved language and then builds the screen in a
 * fixed order. onCreate reads the "language" setting and forces the matching locale onto this
 * activity's Resources. It then inflates the subclass layout and calls the subclass's four hooks.
 * Subclasses supply only the layout id and the hook bodies, and the order means views exist before
 * init and initEvents use them, with loadData running last.
 */
package com.example.administrator.dazhi_dvr.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;

import java.util.Locale;

/**
 * Every screen: applies the chosen language, sets its layout, then runs findView, init, initEvents and
 * loadData in that order.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language chosen in LanguageSettings; nothing chosen keeps the phone's own.
        String language = PreferenceUtil.getString("language", "");
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        // The locale has to change before setContentView, or the layout inflates with strings of
        // the previous locale. Any other value, including the "" default, leaves config as the
        // system set it.
        if (language.equals("english")) {
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } else if (language.equals("german")) {
            config.locale = Locale.GERMAN;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } else if (language.equals("cn")) {
            config.locale = Locale.CHINESE;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        // findView runs right after inflation, so findViewById succeeds there, and init and the
        // later hooks can rely on the fields it sets.
        setContentView(setViewId());
        findView();
        init();
        initEvents();
        loadData();
    }

    protected abstract int setViewId();

    protected abstract void findView();

    protected abstract void init();

    protected abstract void initEvents();

    protected abstract void loadData();
}
