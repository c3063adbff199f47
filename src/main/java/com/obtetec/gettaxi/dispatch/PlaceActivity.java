/*
 * Lets the user edit a trip's ordered list of addresses and returns the edited list to the caller:
 * the origin comes first, the destination last, and optional midway points sit between them. init
 * reads the list and the lock flags from the launching intent, then initPoint inflates one row per
 * entry into viewPoints, so child index i in viewPoints and index i in point must stay aligned;
 * sortAddress re-binds row text and touch handlers each time rows are added or removed. Addresses
 * arrive from autocomplete search, map editing, favorites, nearby places, history rows and typed
 * origin text, and each reaches point through setAddress. On completion, empty rows are pruned,
 * and the list is returned directly, after an update notice, or through the pay agreement screen
 * when a pre-fare is present. The field target carries the row being edited across these screen
 * round trips.
 */
package com.obtetec.gettaxi.dispatch;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.AutocompleteAddress;
import com.obtetec.gettaxi.MapEditActivity;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.callcar.Nearby;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.HistorySimplifyRecyclerAdapter;
import com.obtetec.gettaxi.adapter.PlaceAutoCompleteArrayListAdapter;
import com.obtetec.gettaxi.asynctask.FavoriteGet;
import com.obtetec.gettaxi.asynctask.Geocoding;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.bean.DriverCannedMsg;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.AutoCompleteResult;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.database.FavoriteDb;
import com.obtetec.gettaxi.favorite.FavoriteNew;
import com.obtetec.gettaxi.favorite.FavoritePlace;
import com.obtetec.gettaxi.pay.PayagreeActivity;
import com.obtetec.gettaxi.view.ClearableEditText;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.MtaxiConstraintLayoutButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;
import com.obtetec.util.Triple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class PlaceActivity extends ModuleActivity {
    /**
     * Static, so every instance shares it; init overwrites it from the "midWaysCount" extra. It
     * counts midway rows only: the row limit used elsewhere is MAX_POINTS + invisiblePoints + 2,
     * where the 2 is the origin and destination rows.
     */
    public static int MAX_POINTS = 2; //addPoint框框限制
    /**
     * Sentinel for "no row targeted"; both setAddress overloads return at once on -1, and
     * getChildAt(-1) yields null, so initPoint then focuses nothing.
     */
    public static final int TARGET_NONE = -1;
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
     * which row or panel the returned data updates.
     */
    private final static int REQUEST_AUTOCOMPLETE = 0;
    private final static int REQUEST_FAVORITE = 1;
    private final static int REQUEST_FAVORITE_HOME = 2;
    private final static int REQUEST_FAVORITE_COMPANY = 3;
    private final static int REQUEST_MAP_POINT = 15;
    private final static int REQUEST_NEARBY = 14;
    private final static int REQUEST_PAY_AGREE = 16;
    private final static int REQUEST_DRIVER_MESSAGE = 17;

    private MtaxiButton btnClose;
    private MtaxiButton btnCancel;
    private MtaxiButton btnComplete;
    private LinearLayout viewPoints;
    private MtaxiButton btnDriverMsg;
    private MtaxiConstraintLayoutButton btnMapEdit;
    private MtaxiConstraintLayoutButton btnFavorite;
    private MtaxiConstraintLayoutButton btnHome;
    private TextView textHomeTitle;
    private TextView textHomeAddress;
    private MtaxiButton btnHomeChange;
    private MtaxiConstraintLayoutButton btnCompany;
    private TextView textCompanyTitle;
    private TextView textCompanyAddress;
    private TextView textCommentTitle;
    private TextView textCommentMsg;
    private MtaxiButton btnCompanyChange;
    private MtaxiConstraintLayoutButton btnNearby;
    private ClickableRecyclerView listHistory;
    private ClickableRecyclerView listAutocomplete; //自動完成列表
    private ConstraintLayout viewPointsComment;
    private LinearLayout viewFavorite;
    private MtaxiButton btnAddPointForward;
    private MtaxiButton btnAddPointBackward;

    /**
     * Holds the add-point popup so addPoint and the popup's cancel button can dismiss it; null
     * until showAddPointAlert first runs.
     */
    private AlertDialog alertDialog;
    private PlaceAutoCompleteArrayListAdapter autocompleteAdapter;
    private HistorySimplifyRecyclerAdapter historyAdapter;

    /**
     * Index into point and viewPoints of the row being edited; REQUEST_AUTOCOMPLETE results are
     * written to this index, so it must be set before toAutoComplete is called.
     */
    private int target;
    /**
     * Row index from the "disable_point" extra; setDisablePoints locks rows 0 up to this index
     * when the focused work is in dispatch state 5.
     */
    private int disablePoints;
    /**
     * Free-text note for the driver; together with dispMsg (canned messages keyed by canned id) it
     * is shown on btnDriverMsg and returned in the result.
     */
    private String addrDesc;
    private HashMap<String, DriverCannedMsg> dispMsg;
    /**
     * Ordered addresses, where null marks an empty row; its size must match the number of rows in
     * viewPoints, since most methods index both with the same number.
     */
    private ArrayList<Address> point;
    /**
     * Copy of point taken in init when isCarFound, used by isUpdatePoint() to detect edits.
     */
    private ArrayList<Address> oldPoint;
    /**
     * Set to true only inside isUpdatePoint() once a difference is found; it picks the notice text
     * and whether the result is set.
     */
    private boolean isUpdatePoint;
    /**
     * True whenever the launching intent carries a "disable_point" extra, whatever its value.
     */
    private boolean isCarFound;
    /**
     * Captured in initPoint from the last and first rows, so setAddrLock can grey them without
     * searching the rows.
     */
    private TextView textDestAddr;
    private ClearableEditText textOriginAddr;
    private boolean isOriginLock;
    private boolean isDestLock = false;

    /**
     * Counted in initPoint and added to every row limit, so hidden entries do not use up visible
     * slots; with MAX_POINTS 2 and one hidden entry, up to 5 rows are allowed.
     */
    private int invisiblePoints;    // number of hidden points

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);

        // Views must be bound before listeners are attached, and init runs last because it builds
        // the rows and may launch the autocomplete screen at once.
        findView();
        setListener();

        init();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_AUTOCOMPLETE writes to the row in target; favorite, nearby and map results
        // always fill the origin row 0.
        switch (requestCode) {
            case REQUEST_AUTOCOMPLETE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    setAddress((Address) data.getSerializableExtra("address"), target);
                    // setAddress recolours rows through setPointsFocus, so the grey of locked rows
                    // has to be re-applied afterwards.
                    setAddrLock();
                }
                break;
            case REQUEST_FAVORITE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A favorite always becomes the origin.
                    Address address = ((FavoriteBean) data.getSerializableExtra("favorite")).getAddress();
                    if (address != null)
                        setAddress(address, 0);
                }
                break;
            case REQUEST_FAVORITE_HOME:
                if (resultCode == Activity.RESULT_OK) {
                    // Refreshes the home shortcut from the stored favorite after FavoriteNew
                    // returns.
                    setBtnHome(FavoriteBean.getFavoriteHome(this));
                }
                break;
            case REQUEST_FAVORITE_COMPANY:
                if (resultCode == Activity.RESULT_OK) {
                    setBtnCompany(FavoriteBean.getFavoriteCompany(this));
                }
                break;
            case REQUEST_NEARBY:
                if (resultCode == Activity.RESULT_OK && data.hasExtra("address")) {
                    Address address = (Address) data.getSerializableExtra("address");
                    if (address != null) {
                        // A nearby result with a street number is stored as a full Address;
                        // otherwise only its display text goes into the origin field through the
                        // String overload, whose TextWatcher clears point[0] and runs autocomplete
                        // on that text, so the user must pick a suggestion.
                        if (address.getNumber().length() > 0)
                            setAddress(address, 0);
                        else
                            setAddress(address.getDisplay(), 0);
                    }
                }
                break;
            case REQUEST_MAP_POINT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Address address = (Address) data.getSerializableExtra("address");
                    // The map editor may also return canned messages and a note; each replaces the
                    // current value only when its extra is present.
                    if(data.hasExtra("disp_msg"))
                        dispMsg = (HashMap<String, DriverCannedMsg>) data.getSerializableExtra("disp_msg");
                    if(data.hasExtra("addr_desc"))
                        addrDesc = data.getStringExtra("addr_desc");
                    setAddress(address, 0);
                    setAddrLock();
                }
                break;
            case REQUEST_PAY_AGREE:
                if (resultCode == Activity.RESULT_OK) {
                    // When accepted, the pay agreement screen's list and pre-fare are passed on;
                    // any other result closes this screen without setting a result here.
                    PreFare preFare = (PreFare) data.getSerializableExtra("pre_fare");
                    updatePoint((ArrayList<Address>) data.getSerializableExtra("point"), preFare);
                } else {
                    finish();
                }
                break;
            case REQUEST_DRIVER_MESSAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // The message screen returns the note under "ps" and the canned map under
                    // "driverCannedMessage"; the button label is then rebuilt from both.
                    if(data.hasExtra("ps"))
                        addrDesc = data.getStringExtra("ps");
                    if(data.hasExtra("driverCannedMessage"))
                        dispMsg = (HashMap<String, DriverCannedMsg>) data.getSerializableExtra("driverCannedMessage");
                    setDriverMessage();
                }
                break;
        }
    }

    /**
     * btnAddPointForward and btnAddPointBackward are looked up in the activity layout here and
     * rebound to the popup's buttons in setAddPointListener.
     */
    private void findView() {
        btnClose = (MtaxiButton) findViewById(R.id.btn_close);
        btnComplete = (MtaxiButton) findViewById(R.id.btn_complete);
        viewPoints = (LinearLayout) findViewById(R.id.view_points);
        viewPointsComment = (ConstraintLayout) findViewById(R.id.view_points_comment);
        btnDriverMsg = (MtaxiButton) findViewById(R.id.btn_driver_message);
        btnMapEdit = (MtaxiConstraintLayoutButton) findViewById(R.id.btn_map);
        btnFavorite = (MtaxiConstraintLayoutButton) findViewById(R.id.btn_favorite);
        btnNearby = (MtaxiConstraintLayoutButton) findViewById(R.id.btn_nearby);
        btnHome = (MtaxiConstraintLayoutButton) findViewById(R.id.btn_home);
        textHomeTitle = (TextView) findViewById(R.id.text_home_title);
        textHomeAddress = (TextView) findViewById(R.id.text_home_address);
        btnHomeChange = (MtaxiButton) findViewById(R.id.btn_home_change);
        btnCompany = (MtaxiConstraintLayoutButton) findViewById(R.id.btn_company);
        textCompanyTitle = (TextView) findViewById(R.id.text_company_title);
        textCompanyAddress = (TextView) findViewById(R.id.text_company_address);
        textCommentTitle = (TextView) findViewById(R.id.text_points_comment_title);
        textCommentMsg = (TextView) findViewById(R.id.text_points_comment_msg);
        btnCompanyChange = (MtaxiButton) findViewById(R.id.btn_company_change);
        listHistory = (ClickableRecyclerView) findViewById(R.id.list_history);
        listAutocomplete = (ClickableRecyclerView) findViewById(R.id.list_autocomplete);
        viewFavorite = (LinearLayout) findViewById(R.id.view_favorite);
        btnAddPointForward = (MtaxiButton) findViewById(R.id.btn_add_point_forward);
        btnAddPointBackward = (MtaxiButton) findViewById(R.id.btn_add_point_backward);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row counts as empty when its entry is null or has no location or no display
                // text. An empty origin stops with an error. Any other empty row stops with an
                // error when it is non-null and still shows text, else it is dropped from both
                // lists and i is stepped back to check the shifted entry. Example: [A, null, B]
                // drops index 1, becomes [A, B], and index 1 (B) is checked next. A null
                // destination with empty text is dropped as well.
                for (int i = 0; i < point.size(); i++) {
                    Address address = point.get(i);
                    if (address == null || address.getLocation() == null || address.getDisplay().length() == 0) {
                        if (i == 0) {
                            showAddrError(i);
                            return;
                        } else if (address != null && ((AddrViewTag) viewPoints.getChildAt(i).getTag()).textAddr.getText().length() != 0) {
                            showAddrError(i);
                            return;
                        } else {
                            viewPoints.removeViewAt(i);
                            point.remove(i--);
                        }
                    }
                }
                // Compares the validated list with oldPoint and sets isUpdatePoint before the
                // branch below reads it.
                if (isCarFound)
                    isUpdatePoint();
                // With no pre-fare the list goes to updatePoint; with a pre-fare and no change
                // only the notice is shown; with a pre-fare and a change the pay agreement screen
                // runs, and its answer returns through REQUEST_PAY_AGREE.
                final PreFare preFare = (PreFare) getIntent().getSerializableExtra("pre_fare");
                if (preFare == null)
                    updatePoint(point, null);
                else if (!isUpdatePoint) {
                    showUpdatePointAlert(point, preFare);
                } else {
                    Intent intent = new Intent(PlaceActivity.this, PayagreeActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("point", point);
                    b.putSerializable("pre_fare", preFare);
                    intent.putExtras(b);
                    startActivityForResult(intent, REQUEST_PAY_AGREE);
                }
            }
        });
        // Hides the keyboard when the finger lifts but returns false, so the list still scrolls
        // and delivers item clicks.
        listAutocomplete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    hideKeyboard();
                return false;
            }
        });

        listAutocomplete.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int id) {
                AutoCompleteResult item = (AutoCompleteResult) autocompleteAdapter.getItem(position);
                // Suggestions with a next URL are resolved through that URL, the rest are geocoded
                // by name; both paths end in setAddressResult, which fills the origin row.
                if (item != null && item.getNextUrl().length() > 0)
                    getAddressFromPlaceIdUrl(item);
                else
                    getGeocode(item);
            }
        });
        btnDriverMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current note and canned map so the message screen starts from them.
                Intent intent = new Intent(PlaceActivity.this, MsgsActivity.class);
                Bundle b = new Bundle();
                b.putString("ps",addrDesc);
                b.putSerializable("driverCannedMessage",dispMsg);
                intent.putExtras(b);
                startActivityForResult(intent, REQUEST_DRIVER_MESSAGE);
            }
        });
        btnMapEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlaceActivity.this, MapEditActivity.class);
                Bundle b = new Bundle();
                // The map editor always edits the origin entry, which may be null.
                b.putSerializable("address", point.get(0));
                b.putInt("target", 0);
                intent.putExtras(b);
                startActivityForResult(intent, REQUEST_MAP_POINT);
            }
        });
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to the login prompt instead of the favorites list.
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(PlaceActivity.this, false);
                    return;
                }
                Intent intent = new Intent(PlaceActivity.this, FavoritePlace.class);
                Bundle b = new Bundle();
                b.putInt("mode", 1);
                intent.putExtras(b);
                startActivityForResult(intent, REQUEST_FAVORITE);
            }
        });
        btnNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nearby search is centred on the origin when it has a location; otherwise the
                // screen starts with no coordinate extras.
                Address startPoint = point.get(0);
                LatLng start = null;
                if (startPoint != null) {
                    start = startPoint.getLocation();
                }
                Intent intent = new Intent(PlaceActivity.this, Nearby.class);
                if (start != null) {
                    Bundle b = new Bundle();
                    b.putDouble("latitude", start.latitude);
                    b.putDouble("longitude", start.longitude);
                    intent.putExtras(b);
                }
                startActivityForResult(intent, REQUEST_NEARBY);
            }
        });
        // Until a home favorite exists, tapping opens FavoriteNew with target 1 to create one;
        // setBtnHome later replaces this listener with one that fills the origin.
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(PlaceActivity.this, false);
                    return;
                }
                Intent intent = new Intent(PlaceActivity.this, FavoriteNew.class);
                Bundle b = new Bundle();
                b.putInt("target", 1);
                intent.putExtras(b);
                startActivityForResult(intent, REQUEST_FAVORITE_HOME);
            }
        });
        // Same flow as home, using target 2 and REQUEST_FAVORITE_COMPANY.
        btnCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(PlaceActivity.this, false);
                    return;
                }
                Intent intent = new Intent(PlaceActivity.this, FavoriteNew.class);
                Bundle b = new Bundle();
                b.putInt("target", 2);
                intent.putExtras(b);
                startActivityForResult(intent, REQUEST_FAVORITE_COMPANY);
            }
        });
        listHistory.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int id) {
                // A history entry's second element holds canned message names joined by a
                // full-width comma; each message in app.mTmp.DriverMsg whose name is in that list
                // goes into a new dispMsg keyed by canned id. Example: "A，B" keeps the messages
                // named A and B and drops names with no match. When the second element is empty,
                // dispMsg keeps its old value.
                Triple item = (Triple) historyAdapter.getItem(position);
                if (item != null && item.getSecond() != null && !((String) item.getSecond()).isEmpty()) {
                    ArrayList preMsgNameList = new ArrayList<String>(Arrays.asList(((String) item.getSecond()).split("，")));
                    dispMsg = new HashMap<String, DriverCannedMsg>(preMsgNameList.size());
                    if (app.mTmp.DriverMsg != null) {
                        for (DriverCannedMsg msg : app.mTmp.DriverMsg) {
                            if (preMsgNameList.contains(msg.getCannedName())) {
                                dispMsg.put(msg.getCannedId(), msg);
                            }
                        }
                    }
                }
                // The first element of the entry is the address, written into the origin row
                // before the button label is rebuilt.
                setAddress((Address) item.getFirst(), 0);
                setDriverMessage();
            }
        });
    }

    private void init() {
        Intent i = getIntent();
        target = i.getIntExtra("target", TARGET_NONE);
        disablePoints = i.getIntExtra("disable_point", 0);
        dispMsg = (HashMap<String, DriverCannedMsg>) i.getSerializableExtra("disp_msg");
        addrDesc = i.getStringExtra("addr_desc");
        point = (ArrayList<Address>) i.getSerializableExtra("point");
        // Only the presence of the key matters here; its value is read separately into
        // disablePoints.
        isCarFound = i.hasExtra("disable_point");
        // The origin is locked for one package name, by an intent flag, or when the app's scheme
        // data is at most 600000 ms (ten minutes) old and holds "origin_address_only"; the
        // destination lock below uses the same age test with "destination_address_only".
        isOriginLock = "com.obtetec.callcar".equals(getPackageName()) || i.getBooleanExtra("isOriginLock", false) ||
                (app.getSchemeData() != null && System.currentTimeMillis() - app.getSchemeData().getLong("time", 0) <= 600000 && app.getSchemeData().getSerializable("origin_address_only") != null);
        isDestLock = (i.getBooleanExtra("isDestLock", false)) ||
                (app.getSchemeData() != null && System.currentTimeMillis() - app.getSchemeData().getLong("time", 0) <= 600000 && app.getSchemeData().getSerializable("destination_address_only") != null);
        // Overwrites the shared static limit for this session, defaulting to 2.
        MAX_POINTS = i.getIntExtra("midWaysCount", 2);

        //remove invisible empty addresses
        for (Iterator<Address> it = point.iterator(); it.hasNext(); ) {
            Address address = it.next();
            // Only non-null entries with empty address text that are also not visible are removed;
            // null entries stay.
            if (address != null && address.getAddress().length() == 0 && !address.isVisible())
                it.remove();
        }
        // The snapshot is taken after hidden empty entries are dropped and before the list is
        // padded. Compare isUpdatePoint against this list.
        if (isCarFound)
            oldPoint = new ArrayList<>(point);
        // Pads the list to at least two entries so the origin and destination rows always exist;
        // [A] becomes [A, null].
        for (int size = point.size(); size < 2; size++) {
            point.add(null);
        }
        // Opens destination search straight away when the caller targets the last point, unless
        // the destination is locked or the package is com.obtetec.callcar.
        if (target == point.size() - 1 && (!isDestLock) && (!"com.obtetec.callcar".equals(getPackageName()))) {
            // The autocomplete screen is launched before the rows are built; its result comes back
            // later through onActivityResult, by which time initPoint has created the target row.
            toAutoComplete(target);
        }
        initAutocomplete();
        initHomeCompany();
        initHistory();
        initPoint();
        setDriverMessage();
        // For this package name the history list and favorites panel are hidden.
        if ("com.obtetec.callcar".equals(getPackageName())) {
            listHistory.setVisibility(View.GONE);
            viewFavorite.setVisibility(View.GONE);
        }
    }

    private void initAutocomplete() {
        showAutoCompleteList(false);
        autocompleteAdapter = new PlaceAutoCompleteArrayListAdapter(this, app);
        listAutocomplete.setAdapter(autocompleteAdapter);
    }

    /**
     * The local favorite is used first; otherwise the server is asked once per install. The
     * preference flag is written only on a non-null result, so a failed fetch is retried next
     * time, while an empty list still marks the fetch as done. A found favorite fills the shortcut
     * and is inserted into FavoriteDb.
     */
    private void initHomeCompany() {
        FavoriteBean home = FavoriteBean.getFavoriteHome(this);
        if (home != null) {
            setBtnHome(home);
        } else if (!getSharedPreferences("PickTeam", 0).getBoolean("is_get_home_favorite", false)) {
            new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> result) {
                    if (result != null) {
                        getSharedPreferences("PickTeam", 0).edit().putBoolean("is_get_home_favorite", true).apply();
                        if (result.size() > 0) {
                            FavoriteBean favoriteBean = result.get(0);
                            setBtnHome(favoriteBean);
                            FavoriteDb db = new FavoriteDb(PlaceActivity.this);
                            db.open();
                            db.insert(favoriteBean.getName(), favoriteBean.getAddress());
                            db.close();
                        }
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "home");
        }
        // Company follows the same flow under its own preference flag and "company" argument.
        FavoriteBean company = FavoriteBean.getFavoriteCompany(this);
        if (company != null) {
            setBtnCompany(company);
        } else if (!getSharedPreferences("PickTeam", 0).getBoolean("is_get_company_favorite", false)) {
            new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> result) {
                    if (result != null) {
                        getSharedPreferences("PickTeam", 0).edit().putBoolean("is_get_company_favorite", true).apply();
                        if (result.size() > 0) {
                            FavoriteBean favoriteBean = result.get(0);
                            setBtnCompany(favoriteBean);
                            FavoriteDb db = new FavoriteDb(PlaceActivity.this);
                            db.open();
                            db.insert(favoriteBean.getName(), favoriteBean.getAddress());
                            db.close();
                        }
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "company");
        }
    }

    private void initHistory() {
        // When the origin has a location, it is passed to the history adapter as well; otherwise
        // the two-argument constructor is used.
        ArrayList<Triple<Address, String, String>> history = History.filterHistoryAddr(this);
        if (point != null && point.get(0) != null && point.get(0).getLocation() != null)
            historyAdapter = new HistorySimplifyRecyclerAdapter(this, history, point.get(0).getLocation());
        else
            historyAdapter = new HistorySimplifyRecyclerAdapter(this, history);
        listHistory.setAdapter(historyAdapter);
    }

    /**
     * Row layout is chosen by index: 0 is the editable origin, the last index is the destination,
     * and all others are midway rows. Hidden entries still get a row, set GONE, so indices stay
     * aligned with point. sortAddress then binds text and handlers before the target row takes
     * focus.
     */
    private void initPoint() {
        invisiblePoints = 0;
        for (int i = 0; i < point.size(); i++) {
            View v = null;
            Address address = point.get(i);
            if (i == 0) {
                v = getLayoutInflater().inflate(R.layout.item_edit_origin_address, viewPoints, false);
                OrigAddrViewTag tag = new OrigAddrViewTag((ClearableEditText) v.findViewById(R.id.text_address));
                v.setTag(tag);
                textOriginAddr = tag.textAddr;
            } else if (i == point.size() - 1) {
                v = getLayoutInflater().inflate(R.layout.item_edit_destination_address, viewPoints, false);
                DestAddrViewTag tag = new DestAddrViewTag((TextView) v.findViewById(R.id.text_address));
                v.setTag(tag);
                textDestAddr = tag.textDestAddr;
            } else {
                v = getLayoutInflater().inflate(R.layout.item_edit_point, viewPoints, false);
                PointViewTag tag = new PointViewTag((TextView) v.findViewById(R.id.text_address));
                v.setTag(tag);
            }
            if (address != null) {
                ((AddrViewTag) v.getTag()).textAddr.setText(address.getDisplay());
                if (!address.isVisible()) {
                    v.setVisibility(View.GONE);
                    invisiblePoints++;
                }
            }
            viewPoints.addView(v);
        }
        sortAddress();
        View childView = viewPoints.getChildAt(target);
        if (childView != null) {
            childView.requestFocus();
            setPointsFocus(target);
        }
    }

    private void addPoint(int clickPosition) {
        // Example: MAX_POINTS 2 and no hidden entries allow 4 rows. The new row view is always
        // inserted just before the destination row, whatever clickPosition is; sortAddress then
        // rewrites all row text from point by index.
        if (viewPoints.getChildCount() < MAX_POINTS + invisiblePoints + 2) {
            // With clickPosition == point.size() - 1, [A, D] becomes [A, null, D]. With
            // point.size(), it becomes [A, D, null], and sortAddress moves D's text into the new
            // midway row, leaving an empty destination.
            if (clickPosition == -1)
                point.add(null);
            else
                point.add(clickPosition, null);
            View v = getLayoutInflater().inflate(R.layout.item_edit_point, viewPoints, false);
            PointViewTag tag = new PointViewTag((TextView) v.findViewById(R.id.text_address));
            v.setTag(tag);
            viewPoints.addView(v, viewPoints.getChildCount() - 1);
            sortAddress();
            setPointsFocus(clickPosition);
            // Closes the add-point popup if one was ever shown.
            if (alertDialog != null)
                alertDialog.dismiss();
        }
    }

    /**
     * Despite its name, enable is true when the list is full: the right icon is then a minus,
     * which removes, otherwise a plus, which adds. A full list with a locked destination shows no
     * right icon; the left triangle is always set.
     */
    private void setAddPointDisable(View v, Boolean enable) {
        Drawable compoundDrawable;
        Drawable addRight = getResources().getDrawable(R.drawable.ic_destination_triangle_white);
        if (enable)
            compoundDrawable = getResources().getDrawable(R.drawable.ic_minus_white);
        else
            compoundDrawable = getResources().getDrawable(R.drawable.ic_plus_white);
        ((DestAddrViewTag) v.getTag()).textAddr.setCompoundDrawablesWithIntrinsicBounds(addRight, null,
                (enable && isDestLock) ? null : compoundDrawable, null);
    }

    /**
     * When clickPosition is the destination, the row before it is removed instead, so the
     * destination row survives. Example: rows [O, M, D] and point [a, m, d] with clickPosition 2
     * remove M's row and d, then sortAddress writes m into the destination row.
     */
    private void removePoint(int clickPosition) {
        View view = null;
        if (clickPosition < viewPoints.getChildCount() - 1)
            view = viewPoints.getChildAt(clickPosition);
        else
            view = viewPoints.getChildAt(clickPosition - 1);
        viewPoints.removeView(view);
        point.remove(clickPosition);
        sortAddress();
        // With the destination locked, focus returns to the origin rather than the removed index.
        setPointsFocus((isDestLock) ? 0 : clickPosition);
    }

    /**
     * Rewrites each row from point by index, so after an insertion or removal the text follows the
     * list; each setAddress call also recolours rows through setPointsFocus.
     */
    private void sortAddress() {
        for (int i = 0; i < point.size(); i++) {
            setAddress(point.get(i), i);
        }
        setTextWatcher(viewPoints.getChildAt(0));
        for (int i = 0; i < viewPoints.getChildCount(); i++) {
            // Captures the loop index so each handler knows its own row.
            final int tmpTarget = i;
            View v = viewPoints.getChildAt(i);
            // May disable rows up to disablePoints before their handlers are attached below.
            setDisablePoints(i);
            if (v.getTag() instanceof OrigAddrViewTag) {
                showAutoCompleteList(false);
                ((OrigAddrViewTag) v.getTag()).textAddr.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        // A lift inside the right compound drawable, measured from the view's left
                        // edge, clears the origin. Example: width 600 and a 48 px clear icon give
                        // x >= 552.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            target = tmpTarget;
                            setPointsFocus(target);
                            if (point.get(tmpTarget) != null &&
                                    ((OrigAddrViewTag) v.getTag()).textAddr.getCompoundDrawables()[2] != null) {
                                //click btnDelete
                                if (event.getAction() == MotionEvent.ACTION_UP &&
                                        event.getX() >= (((OrigAddrViewTag) v.getTag()).textAddr.getWidth() - ((OrigAddrViewTag) v.getTag()).textAddr.getCompoundDrawables()[2].getBounds().width()))
                                {
                                    // Both the entry and the text are cleared.
                                    point.set(tmpTarget, null);
                                    ((OrigAddrViewTag) v.getTag()).textAddr.setText("");
                                }
                            }
                        }
                        // Returns false so the EditText still handles the touch for cursor and
                        // keyboard.
                        return false;
                    }
                });
            } else if (v.getTag() instanceof DestAddrViewTag) {
                //set addPointBtn
                setAddPointDisable(v, point.size() >= MAX_POINTS + invisiblePoints + 2);
                ((DestAddrViewTag) v.getTag()).textAddr.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            hideKeyboard();
                            target = tmpTarget;
                            if (!isDestLock)
                                setPointsFocus(target);
                            if (((DestAddrViewTag) v.getTag()).textAddr.getCompoundDrawables()[2] != null) {
                                //click addPoint
                                if (event.getAction() == MotionEvent.ACTION_UP &&
                                        event.getX() >= (((DestAddrViewTag) v.getTag()).textAddr.getWidth() - ((DestAddrViewTag) v.getTag()).textAddr.getCompoundDrawables()[2].getBounds().width()))
                                {
                                    // Below the limit, a locked destination adds a row straight
                                    // before itself, and an open one shows the forward/backward
                                    // popup; at the limit the icon is the minus, so the
                                    // destination is removed. Returning true consumes the lift so
                                    // the click listener does not also open autocomplete.
                                    if (point.size() < MAX_POINTS + invisiblePoints + 2)
                                        if (isDestLock)
                                            addPoint(point.size() - 1);
                                        else
                                            showAddPointAlert();
                                    else
                                        removePoint(target);
                                    return true;
                                }
                            }
                        }

                        // A touch outside the icon returns false so the click listener below opens
                        // the search screen.
                        return false;
                    }
                });
                ((DestAddrViewTag) v.getTag()).textAddr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target = tmpTarget;
                        setPointsFocus(target);
                        toAutoComplete(target);
                    }
                });
            } else if (v.getTag() instanceof PointViewTag) {
                ((PointViewTag) v.getTag()).textAddr.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            target = tmpTarget;
                            setPointsFocus(target);
                            if (((PointViewTag) v.getTag()).textAddr.getCompoundDrawables()[2] != null) {
                                //click btnDelete
                                if (event.getAction() == MotionEvent.ACTION_UP &&
                                        event.getX() >= (((PointViewTag) v.getTag()).textAddr.getWidth() - ((PointViewTag) v.getTag()).textAddr.getCompoundDrawables()[2].getBounds().width()))
                                {
                                    removePoint(target);
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });
                ((PointViewTag) v.getTag()).textAddr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target = tmpTarget;
                        setPointsFocus(target);
                        toAutoComplete(target);
                    }
                });
            }
        }
        //auto清單狀態
        showAutoCompleteList(false);
        // Runs after the loop because the loop re-attaches listeners that the locks strip from the
        // origin and destination.
        setAddrLock();
    }

    /**
     * Only the origin row gets this watcher. Any text change nulls point[0], so only a picked
     * suggestion or a setAddress call counts as a resolved origin; non-empty text shows the
     * suggestion list and queries the adapter, while empty text shows the favorites panel again.
     */
    private void setTextWatcher(View v) {
        ((AddrViewTag) v.getTag()).textAddr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                point.set(0, null);
                if (s.length() > 0) {
                    setPointsFocus(target);
                    showAutoCompleteList(true);
                    autocompleteAdapter.autocomplete(s.toString());
                } else {
                    showAutoCompleteList(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Disables the row's text view and drops its click and touch listeners so it can no longer be
     * edited or tapped.
     */
    private void setAddrDisable(View view) {
        if (view.getTag() instanceof AddrViewTag) {
            AddrViewTag tag = (AddrViewTag) (view.getTag());
            tag.textAddr.setEnabled(false);
            tag.textAddr.setOnClickListener(null);
            tag.textAddr.setOnTouchListener(null);
        }
    }

    private void setAddress(Address address, int clickPosition) {
        // A position of -1 (TARGET_NONE) leaves every row untouched.
        if (clickPosition == -1)
            return;
        ((AddrViewTag) viewPoints.getChildAt(clickPosition).getTag()).
                textAddr.setText((address != null) ? address.getDisplay() : "");
        // Must follow setText: the origin watcher nulls point[0] on each text change, so storing
        // the address first would lose it.
        point.set(clickPosition, (address == null) ? null : address);
        setPointsFocus(clickPosition);
        // Hides the suggestion list that the watcher may have just opened.
        showAutoCompleteList(false);
        hideKeyboard();
    }

    /**
     * Changes only the row text and leaves point unchanged; for the origin this fires the watcher,
     * which clears point[0] and searches on the text.
     */
    private void setAddress(String address, int clickPosition) {
        if (clickPosition == -1)
            return;
        TextView tv = ((AddrViewTag) viewPoints.getChildAt(clickPosition).getTag()).textAddr;
        if (Build.VERSION.SDK_INT >= 17)
            tv.setText(address);
        else
            tv.setText(address);
    }

    private void toAutoComplete(int clickPosition) {
        // An index past the end opens nothing; isDest tells the search screen whether the last row
        // is being edited.
        if (clickPosition < point.size()) {
            hideKeyboard();
            Intent intent = new Intent(this, AutocompleteAddress.class);
            Bundle b = new Bundle();
            b.putSerializable("address", point.get(clickPosition));
            b.putInt("target", clickPosition);
            b.putBoolean("isDest", clickPosition == point.size() - 1);
            intent.putExtras(b);
            startActivityForResult(intent, REQUEST_AUTOCOMPLETE);
        }
    }

    /**
     * The comment panel is hidden for the origin and shows the destination or midway hint for
     * other indices, including -1. The loop paints the chosen row white and the rest gray, and it
     * expects at least as many rows as entries.
     */
    private void setPointsFocus(int clickPosition) {
        viewPointsComment.setVisibility(View.VISIBLE);
        if (clickPosition == 0) {
            viewPointsComment.setVisibility(View.GONE);
        } else if (clickPosition == point.size() - 1) {
            textCommentMsg.setText(getString(R.string.address_comment_msg_edit_address));
            if (viewPoints.getChildAt(0) != null)
                viewPoints.getChildAt(0).clearFocus();
        } else {
            textCommentMsg.setText(getString(R.string.address_comment_msg_midway_points_hint));
            if (viewPoints.getChildAt(0) != null)
                viewPoints.getChildAt(0).clearFocus();
        }
        for (int i = 0; i < point.size(); i++) {
            TextView tv = ((AddrViewTag) viewPoints.getChildAt(i).getTag()).textAddr;
            tv.setTextColor(
                    (clickPosition == i) ? getResources().getColor(R.color.White) : getResources().getColor(R.color.gray));
            tv.setHintTextColor(
                    (clickPosition == i) ? getResources().getColor(R.color.White) : getResources().getColor(R.color.gray));
        }
    }

    /**
     * The origin is fully disabled and its clear button hidden. The destination only loses its
     * click listener and is greyed, so its touch listener and add/remove icon keep working.
     */
    private void setAddrLock() {
        if (isOriginLock) {
            textOriginAddr.setTextColor(getResources().getColor(R.color.gray));
            textOriginAddr.setOnClickListener(null);
            textOriginAddr.setOnTouchListener(null);
            textOriginAddr.setEnabled(false);
            textOriginAddr.hideClearButton();
        }
        if (isDestLock) {
            textDestAddr.setTextColor(getResources().getColor(R.color.gray));
            textDestAddr.setOnClickListener(null);
        }
    }

    /**
     * For guests or a null favorite nothing changes, so the shortcut keeps opening FavoriteNew.
     */
    private void setBtnHome(final FavoriteBean home) {
        if (!app.getMemberProfile().isGuest() && home != null) {
            textHomeTitle.setText(home.getName());
            textHomeAddress.setText(home.getAddress().getDisplay());
            textHomeAddress.setVisibility(View.VISIBLE);
            btnHomeChange.setVisibility(View.VISIBLE);
            btnHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fills the origin with the stored home address.
                    setAddress(home.getAddress(), 0);
                }
            });
            btnHomeChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlaceActivity.this, FavoriteNew.class);
                    Bundle b = new Bundle();
                    b.putInt("target", 1);
                    intent.putExtras(b);
                    startActivityForResult(intent, REQUEST_FAVORITE_HOME);
                }
            });
        }
    }

    private void setBtnCompany(final FavoriteBean company) {
        if (!app.getMemberProfile().isGuest() && company != null) {
            textCompanyTitle.setText(company.getName());
            textCompanyAddress.setText(company.getAddress().getDisplay());
            textCompanyAddress.setVisibility(View.VISIBLE);
            btnCompanyChange.setVisibility(View.VISIBLE);
            btnCompany.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fills the origin with the stored company address.
                    setAddress(company.getAddress(), 0);
                }
            });
            btnCompanyChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlaceActivity.this, FavoriteNew.class);
                    Bundle b = new Bundle();
                    b.putInt("target", 2);
                    intent.putExtras(b);
                    startActivityForResult(intent, REQUEST_FAVORITE_COMPANY);
                }
            });
        }
    }

    /**
     * Joins the canned messages, via UiHelper.Map2Str, and the note with a full-width comma; with
     * neither, the default label is shown. The text colour depends on the appTypeNew string
     * resource.
     */
    private void setDriverMessage() {
        StringBuilder sb = new StringBuilder();
        if (dispMsg!=null && dispMsg.size()>0)
            sb.append(UiHelper.Map2Str(dispMsg));
        if(addrDesc!=null && addrDesc.length()>0){
            if(sb.length()>0)
                sb.append("，");
            sb.append(addrDesc);
        }
        btnDriverMsg.setTextColor(("173".equals(getString(R.string.appTypeNew))) ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red));
        btnDriverMsg.setText((sb.length() == 0 ? getString(R.string.address_driver_message) : sb));
    }

    /**
     * The parameter hides the target field; after OK, focus moves to the row that failed
     * validation.
     */
    private void showAddrError(final int target) {
        JDialog.showDialog(this, getString(R.string.note), getString(R.string.address_confirm_hint),
                -1,
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewPoints.getChildAt(target).requestFocus();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * With a car found, the list always goes through the notice; otherwise it is returned and the
     * screen closes at once.
     */
    private void updatePoint(final ArrayList<Address> point, final PreFare fixFare) {
        if (isCarFound)
            showUpdatePointAlert(point, fixFare);
        else {
            setResult(point, fixFare);
            finish();
        }
    }

    /**
     * isUpdatePoint is sent only when a car was found, and the canned map and note only when
     * non-null.
     */
    private void setResult(final ArrayList<Address> point, final PreFare fixFare) {
        Intent returnIntent = new Intent();
        Bundle b = new Bundle();
        if (isCarFound)
            b.putBoolean("isUpdatePoint", isUpdatePoint);
        b.putSerializable("point", point);
        b.putSerializable("pre_fare", fixFare);
        if(dispMsg!=null)
            b.putSerializable("disp_msg", dispMsg);
        if(addrDesc!=null)
            b.putString("addr_desc", addrDesc);
        returnIntent.putExtras(b);
        setResult(RESULT_OK, returnIntent);
    }

    /**
     * Without a snapshot, meaning no car was found, this returns false. A size change counts as an
     * edit; otherwise entries are compared in order with equals. It runs after the completion
     * checks, which leave no null entries.
     */
    private boolean isUpdatePoint() {
        if (oldPoint != null) {
            // A different length counts as a change.
            if (point.size() != oldPoint.size()) {
                isUpdatePoint = true;
                return true;
            } else {
                for (int i = 0; i < point.size(); i++) {
                    if (!point.get(i).equals(oldPoint.get(i))) {
                        isUpdatePoint = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The message reflects isUpdatePoint; on acknowledge the result is set only when something
     * changed, and the screen closes in both cases.
     */
    private void showUpdatePointAlert(final ArrayList<Address> newPoint, final PreFare fixFare) {
        String msg = (isUpdatePoint) ? getString(R.string.address_update_finish) : getString(R.string.address_update_not_changing);
        JDialog.showDialog(this, getString(R.string.note), msg,
            -1,
            getString(R.string.iknow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (isUpdatePoint)
                        setResult(newPoint, fixFare);
                    finish();
                }
            });
    }

    /**
     * The suggestion list and the favorites panel are shown one at a time.
     */
    private void showAutoCompleteList(Boolean isShow) {
        if (isShow) {
            listAutocomplete.setVisibility(View.VISIBLE);
            viewFavorite.setVisibility(View.GONE);
        } else {
            listAutocomplete.setVisibility(View.GONE);
            viewFavorite.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The popup window is anchored at the top, centred and offset by the bottom of viewPoints so
     * it opens under the rows; it is sized to full width after show().
     */
    private void showAddPointAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlaceActivity.this, R.style.picker_dialog);
        View view = getLayoutInflater().inflate(R.layout.item_add_point, null);
        setAnimation(view);
        alertDialogBuilder.setView(view);
        setAddPointListener(view);
        alertDialog = alertDialogBuilder.create();

        //set window size, positon
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        windowLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        windowLayoutParams.y = viewPoints.getBottom();
        alertDialog.show();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Geocodes the suggestion by name using the configured map API type; the result goes through
     * setAddressResult.
     */
    private void getGeocode(AutoCompleteResult autoCompleteResult) {
        Geocoding geocoding = new Geocoding(app, new OnTaskCompleted<Address>() {
            @Override
            public void onTaskCompleted(Address address) {
                setAddressResult(address);
            }
        }, app.getMapApiSetting().getType());
        geocoding.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, autoCompleteResult.getName());
    }

    private void getAddressFromPlaceIdUrl(AutoCompleteResult autoCompleteResult) {
        GetAddressFromPlaceIdUrl getAddressFromPlaceIdUrl = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
            @Override
            public void onTaskCompleted(Address address) {
                setAddressResult(address);
            }
        });
        // Resolves the suggestion through its next URL on the thread pool.
        getAddressFromPlaceIdUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, autoCompleteResult.getNextUrl());
    }

    /**
     * A resolved address always fills the origin; null shows the failure dialog and leaves the
     * list unchanged.
     */
    private void setAddressResult(Address address) {
        if (address != null) {
            setAddress(address, 0);
        } else {
            JDialog.showDialog(this, getString(R.string.note),getString(R.string.address_failed),
                    -1,
                    getString(R.string.iknow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Rebinds the add-point fields to the popup's buttons. Forward inserts an empty row before the
     * destination; backward appends, which moves the current destination into a new midway row.
     */
    private void setAddPointListener(View view) {
        btnAddPointForward = (MtaxiButton) view.findViewById(R.id.btn_add_point_forward);
        btnAddPointBackward = (MtaxiButton) view.findViewById(R.id.btn_add_point_backward);
        btnCancel = (MtaxiButton) view.findViewById(R.id.btn_cancel);

        btnAddPointForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPoint(point.size() - 1);
            }
        });
        btnAddPointBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPoint(point.size());
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    private void setAnimation(View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        view.startAnimation(animation);
    }

    /**
     * Acts only when called for the row equal to disablePoints, while the focused work's dispatch
     * state is 5 and that row's entry is non-null.
     */
    private void setDisablePoints(int view) {
        if (view == disablePoints &&
                app.getFocusWork() != null &&
                app.getFocusWork().getDispatchState() != null &&
                5 == app.getFocusWork().getDispatchState().getState()
        ) {
            for (int j = 0; j <= disablePoints; j++) {
                // Rows 0 to disablePoints are disabled, except the last row, which is disabled
                // only when the list is full. Example: disablePoints 1 with three entries disables
                // rows 0 and 1.
                if ((point.get(disablePoints) != null && point.size() - 1 != j) ||
                        (point.get(disablePoints) != null && point.size() - 1 == j && point.size() == MAX_POINTS + invisiblePoints + 2))
                    setAddrDisable(viewPoints.getChildAt(j));
            }
        }
    }

    /**
     * Stored as each row's view tag so code can reach the address text without knowing the row
     * type; the subclasses mark the type, which sortAddress tests with instanceof.
     */
    private class AddrViewTag {
        public TextView textAddr;
        public AddrViewTag(TextView textAddr) {
            this.textAddr = textAddr;
        }
    }

    /**
     * Marks the destination row; textDestAddr refers to the same view as the inherited field.
     */
    private class DestAddrViewTag extends AddrViewTag {
        private TextView textDestAddr;
        public DestAddrViewTag(TextView textAddr) {
            super(textAddr);
            this.textDestAddr = textAddr;
        }
    }

    /**
     * The ClearableEditText-typed field hides the inherited one, so initPoint can keep
     * textOriginAddr as a ClearableEditText for hideClearButton.
     */
    private class OrigAddrViewTag extends AddrViewTag {
        private ClearableEditText textAddr;
        public OrigAddrViewTag(ClearableEditText textAddr) {
            super(textAddr);
            this.textAddr = textAddr;
        }
    }

    /**
     * Marks a midway row; it adds nothing beyond the type.
     */
    private class PointViewTag extends AddrViewTag {
        public PointViewTag(TextView textAddr) {
            super(textAddr);
        }
    }
}
