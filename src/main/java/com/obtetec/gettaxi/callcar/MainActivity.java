/*
 * Routes between the text home, the map home and the call screen through activity results.
 * onCreate returns early when not logged in, leaving binding null, and onResume checks for that.
 * Every pickup, whether typed, from a favourite, from history or from the map home, goes through
 * toCallCar. toCallCar stores the pickup on dispatchInfo and forwards this screen's launch extras.
 * Returning from the call screen reopens the map home unless the mode is "text". Returning from
 * the call-case login (request 11) selects the first service tab again.
 */
package com.obtetec.gettaxi.callcar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.FavoriteAdapter;
import com.obtetec.gettaxi.adapter.HistorySimplifyRecyclerAdapter;
import com.obtetec.gettaxi.adapter.PlaceAutoCompleteArrayListAdapter;
import com.obtetec.gettaxi.asynctask.Geocoding;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.callcase.ActivityCallCaseLogin;
import com.obtetec.gettaxi.chatting.activity.ChatRoomListActivity;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.AutoCompleteResult;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.Service;
import com.obtetec.gettaxi.databinding.ActivityMainBinding;
import com.obtetec.util.LocationUtil;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Home screen. With pref PickTeam "home_page_mode" = "text" it is the text home: the pickup typed
 * with autocomplete or picked from favourites or history, and the service tabs. Any other mode
 * opens the map home (GmapMainActivity) over it. A chosen pickup opens CallCarActivity. Controller
 * starts this screen for result, so finishing it closes the app.
 */
public class MainActivity extends DispatchActivity {

    /**
     * Request codes for startActivityForResult. The call-case login uses the literal 11.
     */
    private static final int REQUEST_MAP = 0;
    private static final int REQUEST_CALL_CAR = 7;

    private ActivityMainBinding binding;
    private EditText editOrigin;
    private PlaceAutoCompleteArrayListAdapter autocompleteAdapter;
    /**
     * Position of the last tab that stays selected. Web and URL tabs jump back to it. It starts at
     * 0, the tab setBusiness selects first.
     */
    private int lastServiceIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login the screen shows no content. binding stays null, and onResume checks for
        // that.
        if (!app.isLoginSuccess()) {
            return;
        }
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // A new DispatchInfo is made only when DispatchActivity provides none, so toCallCar always
        // has one to fill.
        if (dispatchInfo == null) {
            dispatchInfo = new DispatchInfo();
        }
        // The last ride's on-car answer (OnCar.closeOnCarDialog) ends here
        getSharedPreferences("BusSetting", MODE_PRIVATE).edit().remove("isCallOnCarRequest").apply();
        setOriginRow();
        setLists();
        setBusiness();
        binding.recyclerForm.setVisibility(View.GONE);
        binding.btnMapPin.setOnClickListener(v -> {
            // The map mode is stored before opening the map home, so later returns from the call
            // screen open the map home again.
            getSharedPreferences("PickTeam", MODE_PRIVATE).edit().putString("home_page_mode", "map").apply();
            toMap();
        });
        binding.btnChatting.setOnClickListener(v -> {
            Intent intent = new Intent(this, ChatRoomListActivity.class);
            intent.putExtra("fromChatRoom", false);
            startActivity(intent);
        });
        // Any mode other than "text", including an unset pref, opens the map home over this screen
        // at start.
        if (!"text".equals(getSharedPreferences("PickTeam", MODE_PRIVATE).getString("home_page_mode", ""))) {
            toMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (binding == null) {
            return;
        }
        setupChatMsgButton();
        ChatManager.getInstance().setActivity(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MAP) {
            // The map home was closed without a result, or returned no data.
            if (resultCode != Activity.RESULT_OK || data == null) {
                finish();
                return;
            }
            Address address = (Address) data.getSerializableExtra("address");
            if (!data.hasExtra("target")) {
                // The map home's call button: call with its pickup
                if (address != null) {
                    toCallCar(address);
                } else {
                    // The call button gave no address, so the map home opens again.
                    toMap();
                }
                return;
            }
            // Switched to text mode, or the pickup is incomplete: type it here
            editOrigin.setText(address != null ? address.getDisplay() : "");
            // The map home can ask to keep the list hidden. For example, with "X" and false, the
            // watcher shows the list and queries, and the list is then hidden here.
            if (!data.getBooleanExtra("showAutoCompleteList", true)) {
                showAutocomplete(false);
            }
        } else if (requestCode == REQUEST_CALL_CAR) {
            if (!"text".equals(getSharedPreferences("PickTeam", MODE_PRIVATE).getString("home_page_mode", ""))) {
                toMap();
            }
        } else if (requestCode == 11 && binding.tabBusiness.getTabCount() > 0) {
            binding.tabBusiness.getTabAt(0).select();
        }
    }

    /**
     * The chat button shows only when there is chat history.
     */
    public void setupChatMsgButton() {
        if (ChatManager.getInstance().isChatHistoryEmpty()) {
            binding.btnChatting.setVisibility(View.GONE);
        } else {
            binding.btnChatting.setVisibility(View.VISIBLE);
            ChatManager.getInstance().isChatHistoryAllRead();
        }
    }

    /**
     * Hint shown when the autocomplete result is not in the address database.
     */
    public void showNoDbHint(boolean show) {
        binding.textNoDbHint.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Lays the lists under the address row out again after a view above them changed size.
     */
    public void updateSlideBottomLayoutHeight() {
        binding.slideLayout.requestLayout();
    }

    private void toMap() {
        Intent intent = new Intent(this, GmapMainActivity.class);
        // The map home receives the same launch extras this screen got.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivityForResult(intent, REQUEST_MAP);
    }

    private void toCallCar(Address origin) {
        // The pickup is written onto the dispatchInfo that is then put in the bundle.
        dispatchInfo.setOrigin(origin);
        Intent intent = new Intent(this, CallCarActivity.class);
        Bundle bundle = new Bundle();
        // Launch extras are copied first and "dispatchInfo" is put after them, so it replaces any
        // launch extra with the same key.
        if (getIntent().getExtras() != null) {
            bundle.putAll(getIntent().getExtras());
        }
        bundle.putSerializable("dispatchInfo", dispatchInfo);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CALL_CAR);
    }

    /**
     * The pickup row: typing looks the text up (autocomplete target 0).
     */
    private void setOriginRow() {
        View row = getLayoutInflater().inflate(R.layout.item_edit_origin_address, binding.viewPoints, false);
        binding.viewPoints.addView(row);
        editOrigin = row.findViewById(R.id.text_address);
        row.findViewById(R.id.btn_cancel).setOnClickListener(v -> editOrigin.setText(""));
        autocompleteAdapter = new PlaceAutoCompleteArrayListAdapter(this, app);
        autocompleteAdapter.setTarget(0);
        binding.listAutocomplete.setLayoutManager(new LinearLayoutManager(this));
        binding.listAutocomplete.setAdapter(autocompleteAdapter);
        editOrigin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides the list, shows the favourites and history again, and sends no
                // query.
                showAutocomplete(s.length() > 0);
                if (s.length() > 0) {
                    autocompleteAdapter.autocomplete(s.toString(), 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        binding.listAutocomplete.setOnItemClickListener((view, position, viewType) -> {
            AutoCompleteResult item = autocompleteAdapter.getItem(position);
            // A failed lookup (null) does nothing, and the user stays on this screen.
            OnTaskCompleted<Address> handler = address -> {
                if (address != null) {
                    toCallCar(address);
                }
            };
            // Only when both nextUrl and placeId are set is the place resolved by its url.
            // Otherwise the major text is geocoded with the configured map API type.
            if (item.getNextUrl().length() > 0 && item.getPlaceId().length() > 0) {
                new GetAddressFromPlaceIdUrl(app, handler).executeOnExecutor(Executors.newSingleThreadExecutor(), item.getNextUrl());
            } else {
                new Geocoding(app, handler, app.getMapApiSetting().getType()).executeOnExecutor(Executors.newSingleThreadExecutor(), item.getMajor());
            }
        });
        showAutocomplete(false);
    }

    private void showAutocomplete(boolean show) {
        binding.listAutocomplete.setVisibility(show ? View.VISIBLE : View.GONE);
        // The autocomplete list and the favourites/history area are shown one at a time.
        binding.slideLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        if (!show) {
            // Hiding the list also clears the no-database hint.
            showNoDbHint(false);
        }
    }

    /**
     * Favourite and recent addresses, switched by their two buttons.
     */
    private void setLists() {
        FavoriteAdapter favoriteAdapter = new FavoriteAdapter(this);
        ArrayList<FavoriteBean> favorites = new ArrayList<>();
        // Home and company come first, then the saved list. Entries that are null or have no
        // address are removed below.
        favorites.add(FavoriteBean.getFavoriteHome(this));
        favorites.add(FavoriteBean.getFavoriteCompany(this));
        favorites.addAll(FavoriteBean.getFavoriteList(this));
        // The loop runs backwards, so removing an entry does not shift the entries still to be
        // visited. For example, [null, company, a] removes index 0 last.
        for (int i = favorites.size() - 1; i >= 0; i--) {
            if (favorites.get(i) == null || favorites.get(i).getAddress() == null) {
                favorites.remove(i);
            }
        }
        favoriteAdapter.setList(favorites);
        binding.listFavorite.setLayoutManager(new LinearLayoutManager(this));
        binding.listFavorite.setAdapter(favoriteAdapter);
        binding.listFavorite.setOnItemClickListener((view, position, viewType) ->
                toCallCar(favoriteAdapter.getItem(position).getAddress()));

        HistorySimplifyRecyclerAdapter historyAdapter = new HistorySimplifyRecyclerAdapter(this, History.filterHistoryAddr(this, app), app);
        binding.listHistory.setLayoutManager(new LinearLayoutManager(this));
        binding.listHistory.setAdapter(historyAdapter);
        binding.listHistory.setOnItemClickListener((view, position, viewType) ->
                toCallCar(historyAdapter.getItem(position).getFirst()));

        binding.btnFavoriteList.setOnClickListener(v -> showFavorite(true));
        binding.btnRecentList.setOnClickListener(v -> showFavorite(false));
        // The screen opens on favourites when there are any, and on recent addresses otherwise.
        showFavorite(favorites.size() > 0);
    }

    private void showFavorite(boolean favorite) {
        binding.listFavorite.setVisibility(favorite ? View.VISIBLE : View.GONE);
        binding.listHistory.setVisibility(favorite ? View.GONE : View.VISIBLE);
        binding.btnFavoriteList.setSelected(favorite);
        binding.btnRecentList.setSelected(!favorite);
    }

    /**
     * Service tabs for the current location. Web services open their page and reselect the last
     * tab; "fex" opens the call-case login.
     */
    private void setBusiness() {
        ArrayList<Service> services = app.getDispatchSettings().getService();
        for (Service s : services) {
            // Non-GPS services are always listed. GPS services are listed only when the current
            // (or default) location is inside their range.
            if (!s.isGps() || s.getRange().isInArea(LocationUtil.getCurrentLatLngOrDefault(this))) {
                binding.tabBusiness.addTab(binding.tabBusiness.newTab().setText(s.getName()).setTag(s), false);
            }
        }
        if (binding.tabBusiness.getTabCount() > 0) {
            // The first tab is selected before the listener is added, so this initial selection
            // does not open a page or the login.
            binding.tabBusiness.getTabAt(0).select();
        }
        binding.tabBusiness.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Service service = (Service) tab.getTag();
                if (service.getId().equals("fex")) {
                    startActivityForResult(new Intent(MainActivity.this, ActivityCallCaseLogin.class), 11);
                } else if (Service.TYPE_WEBVIEW.equals(service.getType())) {
                    MWebView.open(MainActivity.this, service.getName(), service.getLink());
                    binding.tabBusiness.getTabAt(lastServiceIndex).select();
                } else if (Service.TYPE_URL.equals(service.getType())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(service.getLink())));
                    binding.tabBusiness.getTabAt(lastServiceIndex).select();
                } else {
                    // Only ordinary services are remembered as the tab to return to.
                    lastServiceIndex = tab.getPosition();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }
}
