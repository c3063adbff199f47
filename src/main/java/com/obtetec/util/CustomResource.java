package com.obtetec.util;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.obtetec.gettaxi.TaxiApp;

/**
 * Resources that return the server-provided translation of a string when there is one. The
 * translations are kept in the "localeMap" preferences, keyed by the string's resource id (see
 * PickTeam.saveHashMap); other strings come from the app's own resources.
 */
public class CustomResource extends Resources {

    public CustomResource(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        String text = TaxiApp.getLocaleSharedPreferences().getString(String.valueOf(id), null);
        return text != null ? text : super.getText(id);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        return getText(id).toString();
    }
}
