/*
 * Lets the user pick one address for the calling screen, either by typing into a field that drives
 * an autocomplete suggestion list, or by choosing a saved home or company place, a favorite, a
 * history entry, a nearby place or a point on a map. Most routes end in setResult(Address). That
 * method stores the choice in tmpAddress, shows its display text, and swaps the suggestion list
 * back out for the favorites panel. Child screens are started with request codes, and their
 * answers come back through onActivityResult. The complete button hands tmpAddress and the
 * caller's target back. Suggestion picks are resolved in the background, either by fetching a
 * follow-up URL or by geocoding the suggestion's name.
 */
package com.obtetec.gettaxi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.adapter.HistorySimplifyRecyclerAdapter;
import com.obtetec.gettaxi.callcar.MapEditActivity;
import com.obtetec.gettaxi.callcar.Nearby;
import com.obtetec.gettaxi.adapter.PlaceAutoCompleteArrayListAdapter;
import com.obtetec.gettaxi.asynctask.FavoriteGet;
import com.obtetec.gettaxi.asynctask.Geocoding;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.bean.DriverCannedMsg;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.AutoCompleteResult;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.database.FavoriteDb;
import com.obtetec.gettaxi.favorite.FavoriteNew;
import com.obtetec.gettaxi.favorite.FavoritePlace;
import com.obtetec.gettaxi.view.ClearableEditText;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.MtaxiConstraintLayoutButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;
import com.obtetec.util.Triple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * 地址輸入與選取
 */
public class AutocompleteAddress extends ModuleActivity {

    /**
     * Value of target when the caller sends no "target" extra; while it holds, the nearby button
     * sends no coordinates from tmpAddress.
     */
    private static final int TARGET_NONE = -1;
    /**
     * Request codes for child screens; onActivityResult switches on them to decide how the
     * returned data is applied.
     */
    private static final int REQUEST_FAVORITE = 0;
    private static final int REQUEST_FAVORITE_HOME = 1;
    private static final int REQUEST_FAVORITE_COMPANY = 2;
    private static final int REQUEST_NEARBY = 14;
    private static final int REQUEST_MAP_POINT = 15;

    /**
     * Read from the "target" intent extra in init, forwarded to the map editor, and echoed back
     * unchanged in the completion result.
     */
    private int target;
    /**
     * Address currently chosen on this screen; seeded from the "address" extra, replaced by
     * setResult, and returned by the complete button only while the text field is non-empty.
     */
    private Address tmpAddress;

    private MtaxiButton btnClose;
    private ClearableEditText textAddress;
    private ClickableRecyclerView listAutocomplete;
    private PlaceAutoCompleteArrayListAdapter autocompleteAdapter;
    private NestedScrollView viewFavorite;
    private MtaxiConstraintLayoutButton btnHome;
    private TextView textHomeTitle;
    private TextView textHomeAddress;
    private MtaxiButton btnHomeChange;
    private MtaxiConstraintLayoutButton btnCompany;
    private TextView textCompanyTitle;
    private TextView textCompanyAddress;
    private MtaxiButton btnCompanyChange;
    private ClickableRecyclerView listHistory;
    private HistorySimplifyRecyclerAdapter historyAdapter;
    private MtaxiConstraintLayoutButton btnFavorite;
    private MtaxiConstraintLayoutButton btnMapEdit;
    private MtaxiConstraintLayoutButton btnNearby;
    private MtaxiButton btnComplete;
    private TextView textTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_autocomplete_address);

        // findView must run first because setListener and init dereference the view fields it
        // assigns.
        findView();
        setListener();
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch requires RESULT_OK, so a cancelled child screen leaves the current choice
        // and buttons untouched.
        switch (requestCode) {
            case REQUEST_FAVORITE:
                if (resultCode == RESULT_OK && data != null) {
                    // The favorites list answers with a whole FavoriteBean under "favorite"; only
                    // its address is used, and a bean without one changes nothing.
                    FavoriteBean favoriteBean = (FavoriteBean) data.getSerializableExtra("favorite");
                    Address address = favoriteBean.getAddress();
                    if (address != null) {
                        setResult(address);
                    }
                }
                break;
            case REQUEST_FAVORITE_HOME:
                if (resultCode == RESULT_OK) {
                    // The saved home place is read again rather than taken from the returned
                    // intent, then setBtnHome rebinds the button so a tap selects that place.
                    setBtnHome(FavoriteBean.getFavoriteHome(this));
                }
                break;
            case REQUEST_FAVORITE_COMPANY:
                if (resultCode == RESULT_OK) {
                    // Same as the home branch, for the company place.
                    setBtnCompany(FavoriteBean.getFavoriteCompany(this));
                }
                break;
            case REQUEST_NEARBY:
                // The nearby screen's choice is applied only when it put an "address" extra in its
                // reply.
                if (resultCode == RESULT_OK && data.hasExtra("address")) {
                    Address address = (Address) data.getSerializableExtra("address");
                    if (address != null) {
                        setResult(address);
                    }
                }
                break;
            case REQUEST_MAP_POINT:
                // The map editor answers with an "address" extra; a null one leaves the current
                // choice as it is.
                if (resultCode == RESULT_OK && data != null) {
                    Address address = (Address) data.getSerializableExtra("address");
                    if (address != null) {
                        setResult(address);
                    }
                }
                break;
        }
    }

    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        textAddress = findViewById(R.id.text_address);
        listAutocomplete = findViewById(R.id.list_autocomplete);
        viewFavorite = findViewById(R.id.view_favorite);
        btnHome = findViewById(R.id.btn_home);
        textHomeTitle = findViewById(R.id.text_home_title);
        textHomeAddress = findViewById(R.id.text_home_address);
        btnHomeChange = findViewById(R.id.btn_home_change);
        btnCompany = findViewById(R.id.btn_company);
        textCompanyTitle = findViewById(R.id.text_company_title);
        textCompanyAddress = findViewById(R.id.text_company_address);
        btnCompanyChange = findViewById(R.id.btn_company_change);
        listHistory = findViewById(R.id.list_history);
        btnFavorite = findViewById(R.id.btn_favorite);
        btnMapEdit = findViewById(R.id.btn_map);
        btnNearby = findViewById(R.id.btn_nearby);
        btnComplete = findViewById(R.id.btn_complete);
        textTitle = findViewById(R.id.text_title);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Every edit either shows the suggestion list and queries the adapter with the whole
        // current text, or, once the field is empty, shows the favorites panel again. Programmatic
        // setText calls also land here.
        textAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                if (cs.length() > 0) {
                    showAutoCompleteList(true);
                    autocompleteAdapter.autocomplete(cs.toString());
                } else {
                    showAutoCompleteList(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            public void afterTextChanged(Editable arg0) {
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to the login prompt instead of the place editor. Once a home
                // place exists, setBtnHome replaces this listener.
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(AutocompleteAddress.this, false);
                } else {
                    Intent intent = new Intent(AutocompleteAddress.this, FavoriteNew.class);
                    Bundle xbundle = new Bundle();
                    // The home button sends target 1 and the company button sends target 2, the
                    // same numbers as their request codes.
                    xbundle.putInt("target", 1);
                    intent.putExtras(xbundle);
                    startActivityForResult(intent, REQUEST_FAVORITE_HOME);
                }
            }
        });

        btnCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(AutocompleteAddress.this, false);
                } else {
                    Intent intent = new Intent(AutocompleteAddress.this, FavoriteNew.class);
                    Bundle xbundle = new Bundle();
                    xbundle.putInt("target", 2);
                    intent.putExtras(xbundle);
                    startActivityForResult(intent, REQUEST_FAVORITE_COMPANY);
                }
            }
        });

        btnMapEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map editor opens on tmpAddress, which may still be null, and receives the
                // caller's target.
                Intent intent = new Intent(AutocompleteAddress.this, MapEditActivity.class);
                Bundle xbundle = new Bundle();
                xbundle.putSerializable("address", tmpAddress);
                xbundle.putInt("target", target);
                intent.putExtras(xbundle);
                startActivityForResult(intent, REQUEST_MAP_POINT);
            }
        });

        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(AutocompleteAddress.this, false);
                } else {
                    Intent intent = new Intent(AutocompleteAddress.this, FavoritePlace.class);
                    Bundle xbundle = new Bundle();
                    xbundle.putInt("mode", 1);
                    intent.putExtras(xbundle);
                    startActivityForResult(intent, REQUEST_FAVORITE);
                }
            }
        });

        btnNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coordinates are forwarded only when the caller gave a target and an address has
                // been chosen; otherwise Nearby starts with no latitude or longitude extras.
                LatLng coordinate = null;
                if (target != TARGET_NONE && tmpAddress != null) {
                    coordinate = tmpAddress.getLocation();
                }

                Intent intent = new Intent(AutocompleteAddress.this, Nearby.class);
                if (coordinate != null) {
                    Bundle xbundle = new Bundle();
                    xbundle.putDouble("latitude", coordinate.latitude);
                    xbundle.putDouble("longitude", coordinate.longitude);
                    intent.putExtras(xbundle);
                }
                startActivityForResult(intent, REQUEST_NEARBY);
            }
        });

        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(AutocompleteAddress.this, false);
                } else {
                    Intent intent = new Intent(AutocompleteAddress.this, FavoritePlace.class);
                    Bundle xbundle = new Bundle();
                    xbundle.putInt("mode", 1);
                    intent.putExtras(xbundle);
                    startActivityForResult(intent, REQUEST_FAVORITE);
                }
            }
        });

        listAutocomplete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The keyboard is hidden when a touch on the suggestions lifts. Returning false
                // leaves the event to the list, so scrolling and item clicks still work.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideKeyboard();
                }
                return false;
            }
        });

        listAutocomplete.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int id) {
                final AutoCompleteResult autocompleteResult = (AutoCompleteResult) autocompleteAdapter.getItem(position);
                // Suggestions carrying a non-empty next URL are resolved by fetching that URL; the
                // others are geocoded by their name.
                if (autocompleteResult != null && autocompleteResult.getNextUrl().length() > 0) {
                    getAddressFromPlaceIdUrl(autocompleteResult);
                } else {
                    getHereGeocode(autocompleteResult);
                }
            }
        });

        listHistory.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int id) {
                Triple<Address, String, String> item = (Triple<Address, String, String>) historyAdapter.getItem(position);

                ArrayList<String> customizeArray = new ArrayList<>(Arrays.asList(item.getSecond().split("，")));
                HashMap<String, DriverCannedMsg> temp = new HashMap<>(customizeArray.size());
                if (null != app.mTmp.DriverMsg) {
                    for (DriverCannedMsg msg : app.mTmp.DriverMsg) {
                        if (customizeArray.contains(msg.getCannedName())) {
                            temp.put(msg.getCannedId(), msg);
                        }
                    }
                }

                // A history entry's first element is the address itself and is applied directly,
                // with no lookup.
                setResult((Address) item.getFirst());
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text in the field while the suggestion list is visible means the typed text has
                // not yet been turned into an address, so completion is refused with a hint
                // dialog.
                if (textAddress.getText().length() > 0 && listAutocomplete.isShown()) {
                    showAddrError();
                } else {

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // An empty field returns a null address, so clearing the text drops the
                    // selection even though tmpAddress may still hold one.
                    bundle.putSerializable("address", (textAddress.getText().length() > 0) ? tmpAddress : null);
                    bundle.putInt("target", target);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);

                    finish();
                }
            }
        });

    }

    private void init() {
        // The adapter must exist before the text is set below, because setting it fires the text
        // watcher, which calls autocompleteAdapter.
        initAutocomplete();
        initHomeCompany();
        initHistory();

        // The caller's address becomes the starting choice, so completing without changes hands it
        // straight back.
        tmpAddress = (Address) getIntent().getSerializableExtra("address");
        textAddress.setText(tmpAddress != null ? tmpAddress.getDisplay() : "");

        target = getIntent().getIntExtra("target", TARGET_NONE);
        textAddress.requestFocus();

        // The title changes only when "isDest" is present: true gives the destination title, false
        // the midway one.
        if (getIntent().hasExtra("isDest")) {
            setTitle(getIntent().getBooleanExtra("isDest", true));
        }

        // Setting the initial text above fires the watcher, which opens the suggestion list and
        // queries it. Hiding the list here starts the screen on the favorites panel.
        showAutoCompleteList(false);
    }

    private void setTitle(Boolean isDest) {
        if(isDest) {
            textTitle.setText(getString(R.string.address_map_edit_destination));
        } else {
            textTitle.setText(getString(R.string.address_map_edit_midway));
        }
    }

    private void initAutocomplete() {
        autocompleteAdapter = new PlaceAutoCompleteArrayListAdapter(this, app);
        listAutocomplete.setAdapter(autocompleteAdapter);
    }

    /**
     * 初始化家和公司
     */
    private void initHomeCompany() {
        FavoriteBean favoriteHome = FavoriteBean.getFavoriteHome(this);
        if (favoriteHome != null) {
            setBtnHome(favoriteHome);
        } else {
            // With no local home place, the server list is fetched while the
            // "is_get_home_favorite" flag in the "PickTeam" preferences is unset. Any non-null
            // reply sets the flag, even an empty list, so later visits skip the fetch. A null
            // reply leaves the flag unset, so the next visit tries again.
            if (!getSharedPreferences("PickTeam", MODE_PRIVATE).getBoolean("is_get_home_favorite", false)) {
                new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                    @Override
                    public void onTaskCompleted(ArrayList<FavoriteBean> result) {
                        if (result != null) {
                            getSharedPreferences("PickTeam", MODE_PRIVATE).edit().putBoolean("is_get_home_favorite", true).apply();
                            if (result.size() > 0) {
                                // Only the first returned entry is used. It is shown on the button
                                // and inserted into FavoriteDb, with the database opened before
                                // the insert and closed after it.
                                FavoriteBean bean = result.get(0);
                                setBtnHome(bean);
                                FavoriteDb database = new FavoriteDb(AutocompleteAddress.this);
                                database.open();
                                database.insert(bean.getName(), bean.getAddress());
                                database.close();
                            }
                        }
                    }
                }).executeOnExecutor(Executors.newSingleThreadExecutor(), "home");
            }
        }

        FavoriteBean favoriteCompany = FavoriteBean.getFavoriteCompany(this);
        if (favoriteCompany != null) {
            setBtnCompany(favoriteCompany);
        } else {
            // Mirrors the home lookup, with its own "is_get_company_favorite" flag and the
            // "company" argument passed to FavoriteGet.
            if (!getSharedPreferences("PickTeam", MODE_PRIVATE).getBoolean("is_get_company_favorite", false)) {
                new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                    @Override
                    public void onTaskCompleted(ArrayList<FavoriteBean> result) {
                        if (result != null) {
                            getSharedPreferences("PickTeam", MODE_PRIVATE).edit().putBoolean("is_get_company_favorite", true).apply();
                            if (result.size() > 0) {
                                FavoriteBean bean = result.get(0);
                                setBtnCompany(bean);
                                FavoriteDb database = new FavoriteDb(AutocompleteAddress.this);
                                database.open();
                                database.insert(bean.getName(), bean.getAddress());
                                database.close();
                            }
                        }
                    }
                }).executeOnExecutor(Executors.newSingleThreadExecutor(), "company");
            }
        }
    }

    private void initHistory() {
        // The history panel shows the list that History.filterHistoryAddr returns; each item is a
        // Triple whose first element is an Address.
        ArrayList<Triple<Address, String, String>> filterHistory = History.filterHistoryAddr(this);
        historyAdapter = new HistorySimplifyRecyclerAdapter(this, filterHistory);
        listHistory.setAdapter(historyAdapter);
    }

    /**
     * Exactly one of the suggestion list and the favorites panel is visible at any time; true
     * shows the list, false the panel.
     */
    private void showAutoCompleteList(Boolean flag) {
        if (flag) {
            listAutocomplete.setVisibility(View.VISIBLE);
            viewFavorite.setVisibility(View.GONE);
        } else {
            listAutocomplete.setVisibility(View.GONE);
            viewFavorite.setVisibility(View.VISIBLE);
        }
    }

    private void setBtnHome(FavoriteBean favoriteBean) {
        // For guests, the saved place is never shown, and the login-prompt listener from
        // setListener stays on the button.
        if (app.getMemberProfile().isGuest()) {
            return;
        }
        if (favoriteBean != null) {
            textHomeTitle.setText(favoriteBean.getName());
            textHomeAddress.setText(favoriteBean.getAddress().getDisplay());
            textHomeAddress.setVisibility(View.VISIBLE);
            btnHomeChange.setVisibility(View.VISIBLE);

            // This replaces the listener from setListener: once a home place exists, a tap selects
            // it at once, and editing moves to the change button.
            btnHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(favoriteBean.getAddress());
                }
            });
            btnHomeChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AutocompleteAddress.this, FavoriteNew.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("target", 1);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_FAVORITE_HOME);
                }
            });
        }
    }

    private void setBtnCompany(FavoriteBean favoriteBean) {
        if (app.getMemberProfile().isGuest()) {
            return;
        }
        if (favoriteBean != null) {
            textCompanyTitle.setText(favoriteBean.getName());
            textCompanyAddress.setText(favoriteBean.getAddress().getDisplay());
            textCompanyAddress.setVisibility(View.VISIBLE);
            btnCompanyChange.setVisibility(View.VISIBLE);

            // As for home: a tap on the company button now selects the saved place, and the change
            // button opens the place editor with target 2.
            btnCompany.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(favoriteBean.getAddress());
                }
            });
            btnCompanyChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AutocompleteAddress.this, FavoriteNew.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("target", 2);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_FAVORITE_COMPANY);
                }
            });
        }
    }

    /**
     * Most ways of choosing an address end here. The field, the stored choice, the panel
     * visibility and the keyboard are all updated together.
     */
    private void setResult(Address address) {
        tmpAddress = address;
        textAddress.setText(address.getDisplay());
        // This must come after setText, because setText fires the text watcher, which reopens the
        // suggestion list.
        showAutoCompleteList(false);
        hideKeyboard();
    }

    private void showAddrError() {
        // Shown when completion is refused; the single OK button only dismisses it, leaving the
        // typed text and the current choice unchanged.
        JDialog.showDialog(this,
                getString(R.string.note),
                getString(R.string.address_confirm_hint),
                -1,
                new Object[]{
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        } });
    }

    /**
     * Starts the URL fetch on the shared pool, then at once fills the field with the suggestion's
     * name, or with its address when the name is empty, while the lookup runs. setAddressResult
     * later replaces or keeps that text.
     */
    private void getAddressFromPlaceIdUrl(final AutoCompleteResult autocompleteResult) {
        new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
            @Override
            public void onTaskCompleted(Address address) {
                setAddressResult(address, autocompleteResult);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, autocompleteResult.getNextUrl());
        textAddress.setText(autocompleteResult.getName().length() > 0 ? autocompleteResult.getName() : autocompleteResult.getAddress());
    }

    /**
     * Geocodes the suggestion's name on a fresh single-thread executor, passing the map API type
     * from the app settings to Geocoding.
     */
    private void getHereGeocode(final AutoCompleteResult autocompleteResult) {
        new Geocoding(app, new OnTaskCompleted<Address>() {
            @Override
            public void onTaskCompleted(Address address) {
                setAddressResult(address, autocompleteResult);
            }
        }, app.getMapApiSetting().getType()).executeOnExecutor(Executors.newSingleThreadExecutor(), autocompleteResult.getName());
    }

    /**
     * A null address means the lookup failed. The field then shows the suggestion's address text
     * and tmpAddress is left unchanged. Because setText reopens the suggestion list, the complete
     * button keeps refusing until the user picks a place that resolves.
     */
    private void setAddressResult(Address address, AutoCompleteResult autocompleteResult) {
        if (address != null) {
            setResult(address);
        } else {
            textAddress.setText(autocompleteResult.getAddress());
            JDialog.showDialog(this,
                    getString(R.string.note),
                    getString(R.string.address_failed),
                    -1,
                    new Object[]{
                            getString(R.string.iknow),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            } });
        }
    }
}
