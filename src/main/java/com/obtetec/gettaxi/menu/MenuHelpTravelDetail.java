/*
 * Lists the trips stored in the local history database, leaving out read-only ones, and opens a
 * customer service web page for the user. The page can be opened for a tapped trip or from the
 * help button. The customer service id and URL arrive as intent extras from the help menu. When
 * the URL extra is empty, both click paths fall back to the dispatch settings URL. Both paths
 * build the same query parameters, and only the trip path fills in WorkorderId.
 */
package com.obtetec.gettaxi.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.HistoryAdapter;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;
import java.util.Iterator;

public class MenuHelpTravelDetail extends ModuleActivity {

    private MtaxiButton   btnBack, btnHelp;
    private ListView      listView;
    private HistoryAdapter historyAdapter;
    /**
     * Both come from intent extras and may be null. The click handlers check for null before using
     * either one.
     */
    private String        csid, csd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_travel_detail);
        // Views are looked up before the listeners attach and before init fills the list.
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
        btnHelp = (MtaxiButton) findViewById(R.id.btn_help);
        listView = (ListView) findViewById(R.id.listView);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent URL wins over the dispatch settings one. If both are null or empty,
                // csdUrl stays empty and the button does nothing.
                String csdUrl = "";
                if (csd != null && csd.length() > 0) {
                    csdUrl = csd;
                } else if (app.getDispatchSettings().getCsd() != null && app
                        .getDispatchSettings().getCsd().length() > 0) {
                    csdUrl = app.getDispatchSettings().getCsd();
                }
                if (csdUrl.length() > 0) {
                    Uri csdUri = Uri.parse(csdUrl).buildUpon()
                            .appendQueryParameter("AppId", getString(R.string.appTypeNew))
                            .appendQueryParameter("Phone", app.getPhone())
                            .appendQueryParameter("Name", app.getMemberProfile().getFamilyName() + app.getMemberProfile().getName())
                            .appendQueryParameter("Mail", app.getMemberProfile().isMailConfirm() ? app.getMemberProfile().getMail() : "")
                            .appendQueryParameter("CsId", (csid != null && csid.length() > 0) ? csid : "")
                            .appendQueryParameter("WorkorderId", "")
                            .build();
                    MWebView.open(MenuHelpTravelDetail.this, getString(R.string.rating_complaint), csdUri.toString());
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position includes header rows, so the header count is subtracted to get
                // the adapter index. With one header, tapping position 3 reads item 2.
                History history = (History) historyAdapter.getItem(position -
                        listView.getHeaderViewsCount());
                String csdUrl = "";
                if (csd != null && csd.length() > 0) {
                    csdUrl = csd;
                } else if (app.getDispatchSettings().getCsd() != null && app
                        .getDispatchSettings().getCsd().length() > 0) {
                    csdUrl = app.getDispatchSettings().getCsd();
                }
                if (csdUrl.length() > 0) {
                    Uri csdUri = Uri.parse(csdUrl).buildUpon()
                            .appendQueryParameter("AppId", getString(R.string.appTypeNew))
                            .appendQueryParameter("Phone", app.getPhone())
                            .appendQueryParameter("Name", app.getMemberProfile().getFamilyName() + app.getMemberProfile().getName())
                            .appendQueryParameter("Mail", app.getMemberProfile().isMailConfirm() ? app.getMemberProfile().getMail() : "")
                            .appendQueryParameter("CsId", (csid != null && csid.length() > 0) ? csid : "")
                            .appendQueryParameter("WorkorderId", (history != null) ? history.getWorkId() : "")
                            .build();
                    MWebView.open(MenuHelpTravelDetail.this, getString(R.string.rating_complaint), csdUri.toString());
                }
            }
        });
    }

    private void init() {
        Intent intent = getIntent();
        // Any exception while reading the extras is swallowed, leaving csid and csd null, which
        // the click handlers already allow for.
        try {
            csid = intent.getStringExtra("csid");
            csd = intent.getStringExtra("csd");
        } catch (Exception e) {

        }
        setTravelDetailList();
    }

    public void setTravelDetailList() {
        // The database is opened, read in full and closed before any filtering, so the list below
        // works on the in-memory copy only.
        HistoryDb db = new HistoryDb(this);
        db.open();
        ArrayList<History> histories = db.getAll();
        db.close();

        // Removal goes through the iterator, which avoids a ConcurrentModificationException while
        // looping. Trips whose readOnly flag is 1 are dropped, and every other value is kept.
        for (Iterator<History> it = histories.iterator(); it.hasNext(); ) {
            History history = it.next();
            if (history.getReadOnly() == 1) {
                it.remove();
            }
        }

        // Each call builds a new adapter over the filtered list and replaces the one on the
        // ListView.
        historyAdapter = new HistoryAdapter(MenuHelpTravelDetail.this, histories);
        listView.setAdapter(historyAdapter);
    }
}
