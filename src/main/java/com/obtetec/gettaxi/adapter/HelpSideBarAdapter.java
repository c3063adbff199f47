/*
 * Shows help menu titles in a sidebar list. When the app locale string is "en", each title
 * containing one of several fixed Chinese phrases is replaced, on bind, by the matching English
 * menu_help string resource. Other titles, and every other locale, are shown as stored. The
 * TaxiApp passed in serves both as the base adapter's context and as the source of the locale and
 * the strings.
 */
package com.obtetec.gettaxi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.HelpSideBar;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class HelpSideBarAdapter extends ArrayListRecyclerAdapter<HelpSideBar,
        HelpSideBarAdapter.ViewHolder> {

    /**
     * Kept as a TaxiApp because getLocaleStr belongs to TaxiApp, not to the plain Context held by
     * the base adapter.
     */
    private TaxiApp app;

    public HelpSideBarAdapter(TaxiApp app, ArrayList<HelpSideBar> list) {
        super(app, list);
        this.app = app;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textHelp;

        public ViewHolder(View itemView) {
            super(itemView);
            textHelp = itemView.findViewById(R.id.text_help);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_help_side_bar, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        HelpSideBar helpSideBar = getItem(i);

        // Only the exact string "en" triggers replacement. getLocaleStr must not return null,
        // since equals is called on its result.
        if (app.getLocaleStr().equals("en")) {
            // Phrases are matched by substring and checked in order, so the first match wins.
            // setTitle writes into the bean itself, so the list item keeps the English title after
            // this bind. A later bind finds no phrase in it and leaves it unchanged.
            if (helpSideBar.getTitle().contains("常見疑問與解答")) {
                helpSideBar.setTitle(app.getString(R.string.menu_help_faq));
            } else if (helpSideBar.getTitle().contains("尋找失物")) {
                helpSideBar.setTitle(app.getString(R.string.menu_help_lost));
            } else if (helpSideBar.getTitle().contains("車資問題")) {
                helpSideBar.setTitle(app.getString(R.string.menu_help_fare));
            } else if (helpSideBar.getTitle().contains("投訴司機")) {
                helpSideBar.setTitle(app.getString(R.string.menu_help_complain));
            } else if (helpSideBar.getTitle().contains("表揚司機")) {
                helpSideBar.setTitle(app.getString(R.string.menu_help_praise));
            } else if (helpSideBar.getTitle().contains("與司機對話")) {
                helpSideBar.setTitle(app.getString(R.string.menu_help_phone_driver));
            } else if (helpSideBar.getTitle().contains("電話客服")) {
                helpSideBar.setTitle(app.getString(R.string.menu_help_phone_CSR));
            } else if (helpSideBar.getTitle().contains("其它反饋與建議")) {
                helpSideBar.setTitle(app.getString(
                        R.string.menu_help_other_suggestions));
            } else if (helpSideBar.getTitle().contains("使用說明")) {
                helpSideBar.setTitle(app.getString(R.string.menu_help_other_app_use));
            }
        }
        viewHolder.textHelp.setText(helpSideBar.getTitle());
    }
}
