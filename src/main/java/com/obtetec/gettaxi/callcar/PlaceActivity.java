/*
 * Edits an ordered list of trip addresses in which index 0 is the pickup origin, the last index
 * the destination and any entries between them midway points. The `point` list and the rows of
 * viewPoints stay index-aligned: each row's tag exposes its text field, and sortAddress rewrites
 * every row's text and touch handlers from `point` after rows are added or removed. Addresses
 * arrive from typed autocomplete, history, favorites, nearby search, a map editor and an
 * autocomplete screen, and launched screens answer through onActivityResult by request code. The
 * complete button validates rows, then returns the list or detours through payment agreement,
 * airport booking or a change confirmation.
 */
package com.obtetec.gettaxi.callcar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.AutocompleteAddress;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.CallcarAddressAdapter;
import com.obtetec.gettaxi.adapter.HistorySimplifyRecyclerAdapter;
import com.obtetec.gettaxi.adapter.PlaceAutoCompleteArrayListAdapter;
import com.obtetec.gettaxi.asynctask.FavoriteGet;
import com.obtetec.gettaxi.asynctask.Geocoding;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.asynctask.GetBookingSetting;
import com.obtetec.gettaxi.bean.DriverCannedMsg;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.booking.BookingMainActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.AutoCompleteResult;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.CallCarInfo;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.favorite.FavoriteNew;
import com.obtetec.gettaxi.favorite.FavoritePlace;
import com.obtetec.gettaxi.pay.PayagreeActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.MtaxiConstraintLayoutButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;
import com.obtetec.util.Triple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;

public class PlaceActivity extends ModuleActivity
{
    /**
     * Static, so it is shared by every instance and overwritten from the "midWaysCount" extra in
     * init. Capacity checks use MAX_POINTS + invisiblePoints + 2, the 2 being origin and
     * destination, so with 4 midway points and 1 hidden entry up to 7 rows fit.
     */
    public static int MAX_POINTS = 4;
    /**
     * Set true by isUpdatePoint() once the edited list differs from oldPoint. Nothing here resets
     * it, and it is only computed when isCarFound.
     */
    public boolean isUpdatePoint;
    public boolean isDestLock=false;
    public boolean isOriginLock;
    public boolean isFromBooking=false;
    /**
     * Index of the row currently being edited. It is -1 when the launching intent has no "target"
     * extra; setAddress then ignores writes to it and no row gets initial focus.
     */
    public int target;
    /**
     * Row index read from the "disable_point" extra; setDisablePoints locks rows up to this index
     * under the conditions it checks.
     */
    public int disablePoints;
    /**
     * Count of entries whose Address is not visible. Their rows are GONE but still occupy `point`,
     * so capacity checks add this count back.
     */
    public int invisiblePoints;
    /**
     * When supplied, init opens the map editor on it at once, and the map result (request 15) then
     * completes the activity through updatePoint.
     */
    public Address keyword;
    /**
     * Trip addresses, with null for a slot not yet resolved. Init pads it to at least two entries,
     * and every row operation must keep it the same length and order as viewPoints' children.
     */
    public ArrayList<Address> point;
    /**
     * Canned driver messages keyed by canned id, passed back in the result. The map editor result
     * or a history entry that carries remarks replaces it.
     */
    public HashMap<String, DriverCannedMsg> dispMsg;
    public String addrDesc;
    /**
     * True whenever the launching intent contains "disable_point", whatever its value. It switches
     * completion to the compare-and-confirm path.
     */
    public boolean isCarFound;
    /**
     * Snapshot of `point` taken in init before hidden empty entries are filtered out;
     * isUpdatePoint strips empty entries from it before comparing.
     */
    public ArrayList<Address> oldPoint;
    /**
     * Message tied to the chosen call-car address. It is set from the second value of a picked
     * call-car entry and returned with the result.
     */
    public String msgCallcar;

    public MtaxiButton btnClose;
    public MtaxiButton btnComplete;
    public LinearLayout viewPoints;
    public ConstraintLayout viewPointsComment;
    public TextView textCommentTitle;
    public TextView textCommentMsg;

    public MtaxiButton btnPointMinus;
    public MtaxiButton btnOriginCancel;
    public MtaxiButton btnDestinationAddPoint;
    public MtaxiButton btnAddPointForward;

    public MtaxiConstraintLayoutButton btnMapEdit;
    public EditText textOriginAddr;
    public TextView textDestAddr;

    public MtaxiButton btnAddPointBackward;

    public MtaxiButton btnCancel;
    public AlertDialog alertDialog;

    public ClickableRecyclerView listAutocomplete;
    public LinearLayout viewFavorite;
    public MtaxiConstraintLayoutButton btnFavorite;
    public MtaxiConstraintLayoutButton btnNearby;
    public MtaxiConstraintLayoutButton btnHome;
    public TextView textHomeTitle;
    public TextView textHomeAddress;
    public MtaxiButton btnHomeChange;
    public MtaxiConstraintLayoutButton btnCompany;
    public TextView textCompanyTitle;
    public TextView textCompanyAddress;
    public MtaxiButton btnCompanyChange;
    public PlaceAutoCompleteArrayListAdapter autocompleteAdapter;

    public ClickableRecyclerView listHistory;
    public HistorySimplifyRecyclerAdapter historyAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);

        // Views must be bound before setListener attaches handlers to them, and init builds the
        // address rows last. textOriginAddr, btnOriginCancel and btnDestinationAddPoint are only
        // assigned when init builds those rows.
        findView();
        setListener();
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 autocomplete screen for the row in `target`, 1 favorites list, 2 and 3
        // home and company editors, 14 nearby, 15 map editor, 16 payment agreement.
        switch (requestCode)
        {
            case 0:
                if(resultCode == RESULT_OK)
                    if(data!=null)
                    {
                        // Written to the row held in the field `target`, which the row touch
                        // handlers set just before they launch the autocomplete screen.
                        Address address = (Address)data.getSerializableExtra("address");
                        setAddress(address, target);
                        setAddrLock();
                    }
                break;
            case 1:
                if(resultCode == RESULT_OK)
                    if(data!=null)
                    {
                        // A picked favorite always replaces the origin; a favorite without an
                        // address leaves the list unchanged.
                        FavoriteBean favorite = (FavoriteBean)data.getSerializableExtra("favorite");
                        Address address = favorite.getAddress();
                        if(address!=null)
                            setAddress(address, 0);
                    }
                break;
            case 2:
                // Home and company entries are reloaded from FavoriteBean after the editor saves,
                // so their labels and click actions reflect the new address.
                if(resultCode == RESULT_OK)
                    setBtnHome(FavoriteBean.getFavoriteHome(this));
                break;
            case 3:
                if(resultCode == RESULT_OK)
                    setBtnCompany(FavoriteBean.getFavoriteCompany(this));
                break;
            case 14:
                if(resultCode == RESULT_OK)
                    if(data.hasExtra("address"))
                    {
                        Address address = (Address)data.getSerializableExtra("address");
                        // A nearby result is only accepted when its number is non-empty; otherwise
                        // the origin stays as it was.
                        if(address!=null && address.getNumber().length()>0)
                            setAddress(address, 0);
                    }
                break;
            case 15:
                if(resultCode == RESULT_OK && data!=null)
                {
                    // The map editor result always goes to the origin. It may also replace the
                    // remark messages and the address description that are returned later.
                    Address address = (Address)data.getSerializableExtra("address");
                    if(data.hasExtra("disp_msg"))
                        dispMsg = (HashMap<String, DriverCannedMsg>)data.getSerializableExtra("disp_msg");
                    if(data.hasExtra("addr_desc"))
                        addrDesc = data.getStringExtra("addr_desc");

                    setAddress(address, 0);
                    setAddrLock();
                    // With a keyword the activity was opened just to run the map editor, so its
                    // answer completes the activity at once, carrying the pre-fare from the
                    // launching intent.
                    if(keyword!=null)
                    {
                        PreFare preFare = (PreFare)getIntent().getSerializableExtra("pre_fare");
                        updatePoint(point, preFare);
                    }
                }
                break;
            case 16: // PayAgree
                if(resultCode == RESULT_OK)
                {
                    // The payment screen hands back the list and fare it agreed to, and those are
                    // returned instead of the local ones. Cancelling there closes this screen as
                    // well.
                    PreFare preFare = (PreFare)data.getSerializableExtra("pre_fare");
                    ArrayList<Address> updatePoint = (ArrayList<Address>)data.getSerializableExtra("point");
                    updatePoint(updatePoint, preFare);
                }else
                    finish();
                break;
        }
    }

    /**
     * Binds the fixed layout views. The address rows are inflated later in initPoint, so their
     * fields are not looked up here.
     */
    private void findView()
    {
        btnClose = (MtaxiButton)findViewById(R.id.btn_close);
        btnComplete = (MtaxiButton)findViewById(R.id.btn_complete);
        viewPoints = (LinearLayout)findViewById(R.id.view_points);
        viewPointsComment = (ConstraintLayout)findViewById(R.id.view_points_comment);
        btnMapEdit = (MtaxiConstraintLayoutButton)findViewById(R.id.btn_map);
        btnFavorite = (MtaxiConstraintLayoutButton)findViewById(R.id.btn_favorite);
        btnNearby = (MtaxiConstraintLayoutButton)findViewById(R.id.btn_nearby);
        btnHome = (MtaxiConstraintLayoutButton)findViewById(R.id.btn_home);
        textHomeTitle = (TextView)findViewById(R.id.text_home_title);
        textHomeAddress = (TextView)findViewById(R.id.text_home_address);
        btnHomeChange = (MtaxiButton)findViewById(R.id.btn_home_change);
        btnCompany = (MtaxiConstraintLayoutButton)findViewById(R.id.btn_company);
        textCompanyTitle = (TextView)findViewById(R.id.text_company_title);
        textCompanyAddress = (TextView)findViewById(R.id.text_company_address);
        textCommentTitle = (TextView)findViewById(R.id.text_points_comment_title);
        textCommentMsg = (TextView)findViewById(R.id.text_points_comment_msg);
        btnCompanyChange = (MtaxiButton)findViewById(R.id.btn_company_change);
        listHistory = (ClickableRecyclerView)findViewById(R.id.list_history);
        listAutocomplete = (ClickableRecyclerView)findViewById(R.id.list_autocomplete);
        viewFavorite = (LinearLayout)findViewById(R.id.view_favorite);
        btnAddPointForward = (MtaxiButton)findViewById(R.id.btn_add_point_forward);
        btnAddPointBackward = (MtaxiButton)findViewById(R.id.btn_add_point_backward);
    }

    private void setListener()
    {
        //按下關閉
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        //按下完成
        btnComplete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Walks every row. A missing or unresolved origin (no location or empty display)
                // blocks completion, and so does a later unresolved entry whose row has typed
                // text. A later row whose entry is null, or unresolved with no text, is removed
                // from both `point` and viewPoints, and i-- revisits the index the next entry
                // moved into.
                for(int i=0; i<point.size(); i++)
                {
                    Address address=point.get(i);
                    if(address==null || address.getLocation()==null || address.getDisplay().length()==0)
                        if(i==0)
                        {
                            showAddrError(i);
                            return;
                        }else if(address!=null && ((AddrViewTag)viewPoints.getChildAt(i).getTag()).textAddr.getText().length()!=0)
                        {
                            showAddrError(i);
                            return;
                        }else
                        {
                            viewPoints.removeViewAt(i);
                            point.remove(i--);
                        }
                }
                //若上車地和目的地或中途點相同
                if (!checkSameAddress()) {
                    JDialog.showDialog(PlaceActivity.this, app.getString(R.string.note), app.getString(R.string.call_car_same_midway_address), -1, app.getString(R.string.understand),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    (viewPoints.getChildAt(target)).requestFocus();
                                    dialog.dismiss();
                                }
                            });
                    return;
                }
                // 若已叫到車，檢查地址是否有修改
                if(isCarFound)
                    isUpdatePoint();
                PreFare preFare = (PreFare)getIntent().getSerializableExtra("pre_fare");
                // Without a pre-fare the list is returned directly. The exception is an origin
                // taken from the airport pickup page while this screen was not opened from
                // booking; then the booking flow takes over.
                if(preFare == null)
                {
                    if (!isFromBooking && point != null && point.get(0) != null
                        && point.get(0).getPageId() != null
                        && point.get(0).getPageId().equals("bookingairportpickup"))
                    {
                        toAirportPickup();
                    }else
                        updatePoint(point, null);
                }else
                {
                    // With a pre-fare, an unchanged list shows a notice and closes without a
                    // result. A changed list goes to the payment agreement screen, whose answer
                    // arrives as request 16. isUpdatePoint stays false here when no car was found.
                    if(!isUpdatePoint)
                        showUpdatePointAlert(point, preFare);
                    else{
                        Intent intent = new Intent(PlaceActivity.this, PayagreeActivity.class);
                        Bundle bData = new Bundle();
                        bData.putSerializable("point", point);
                        bData.putSerializable("pre_fare", preFare);
                        intent.putExtras(bData);
                        startActivityForResult(intent, 16);
                    }
                }
            }
        });

        //按下清單(移開鍵盤)
        listAutocomplete.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Hides the keyboard when a finger lifts from the list. Returning false lets the
                // list still scroll and deliver item clicks.
                if(event.getAction() == MotionEvent.ACTION_UP) // When hand is up
                    hideKeyboard();
                return false;
            }
        });

        //按下自動填入清單，進入正確的地點
        listAutocomplete.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener()
        {
            @Override
            public void onClick(View view, int position, int type)
            {
                // Items that have both a next URL and a place id are resolved through that URL;
                // all others are geocoded from their main text. Both paths write to the origin,
                // not to `target`.
                if (autocompleteAdapter != null && autocompleteAdapter.getItemCount() > 0)
                {
                    AutoCompleteResult item = autocompleteAdapter.getItem(position);
                    if (item != null && item.getNextUrl().length() > 0)
                        if (item.getPlaceId().length() == 0)
                            getGeocode(item);
                        else
                            getAddressFromPlaceIdUrl(item);
                    else // geoCode
                        getGeocode(item);
                }
            }
        });

        // 進入地圖編輯
        btnMapEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the map editor on the current origin; its answer returns as request 15.
                Intent intent = new Intent(PlaceActivity.this, MapEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("address", point.get(0));
                bundle.putInt("target", 0);
                intent.putExtras(bundle);
                startActivityForResult(intent, 15);
            }
        });

        // 我的常用地址
        btnFavorite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Guests are sent to the login prompt instead of the favorites list.
                if (app.getMemberProfile().isGuest())
                    UiHelper.loginLaterAct(PlaceActivity.this, false);
                else
                {
                    Intent intent = new Intent(PlaceActivity.this, FavoritePlace.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("mode", 1);
                    intent.putExtras(bundle);

                    startActivityForResult(intent, 1);
                }
            }
        });

        // 附近地址
        btnNearby.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the origin's coordinates when it has them; otherwise the nearby screen
                // starts without a position.
                Address address = point.get(0);
                LatLng location = null;
                if (address != null)
                    location = address.getLocation();

                Intent intent = new Intent(PlaceActivity.this, Nearby.class);
                if (location != null)
                {
                    Bundle b = new Bundle();
                    b.putDouble("latitude", location.latitude);
                    b.putDouble("longitude", location.longitude);
                    intent.putExtras(b);
                }
                startActivityForResult(intent, 14);
            }
        });

        // 家
        btnHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This default handler opens the home editor. setBtnHome replaces it once a home
                // address exists.
                if (app.getMemberProfile().isGuest())
                    UiHelper.loginLaterAct(PlaceActivity.this, false);
                else
                {
                    Intent intent = new Intent(PlaceActivity.this, FavoriteNew.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("target", 1);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                }
            }
        });

        // 公司
        btnCompany.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (app.getMemberProfile().isGuest())
                    UiHelper.loginLaterAct(PlaceActivity.this, false);
                else
                {
                    Intent intent = new Intent(PlaceActivity.this, FavoriteNew.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("target", 2);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 3);
                }
            }
        });

        //選擇歷史紀錄
        listHistory.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener()
        {
            @Override
            public void onClick(View view, int position, int type)
            {
                Triple<Address, String, String> item = (Triple<Address, String, String>)historyAdapter.getItem(position);
                // 暫存需要勾選的备注
                if(item!=null && item.getSecond()!=null && !item.getSecond().isEmpty())
                {
                    // Remarks arrive as one string joined with full-width commas. The string is
                    // split and each name is matched against the app's canned driver messages, so
                    // those messages can be pre-checked later. A history entry without remarks
                    // leaves dispMsg unchanged.
                    ArrayList<String> desc = new ArrayList<>(Arrays.asList(item.getSecond().split("，")));
                    dispMsg = new HashMap<>(desc.size());
                    if(app.mTmp.DriverMsg != null)
                        for(DriverCannedMsg msg : app.mTmp.DriverMsg)
                            if(desc.contains(msg.getCannedName()))
                                dispMsg.put(msg.getCannedId(), msg);
                }
                setAddress(item.getFirst(), 0);
            }
        });
    }

    /**
     * Fill screen
     */
    private void init()
    {
        // Reads the trip state from the launching intent; "point", "disp_msg" and "keyword" are
        // serialized extras.
        Intent intent = getIntent();
        target = intent.getIntExtra("target", -1);
        disablePoints = intent.getIntExtra("disable_point", 0);
        dispMsg = (HashMap<String, DriverCannedMsg>)intent.getSerializableExtra("disp_msg");
        addrDesc = intent.getStringExtra("addr_desc");
        msgCallcar = intent.getStringExtra("msg_callcar");
        keyword = intent.hasExtra("keyword")? (Address) intent.getSerializableExtra("keyword") : null;
        point = (ArrayList<Address>)intent.getSerializableExtra("point");
        isCarFound = intent.hasExtra("disable_point");
        isFromBooking = intent.getBooleanExtra("isFromBooking", false);
        // Either lock also applies when app scheme data was stored within the last 600000 ms (ten
        // minutes) and carries an origin-only or destination-only address.
        isOriginLock = intent.getBooleanExtra("isOriginLock", false)
                || app.getSchemeData()!=null && System.currentTimeMillis()-app.getSchemeData().getLong("time", 0)<=600000 && app.getSchemeData().getSerializable("origin_address_only")!=null;
        isDestLock = intent.getBooleanExtra("isDestLock", false)
                || app.getSchemeData()!=null && System.currentTimeMillis()-app.getSchemeData().getLong("time", 0)<=600000 && app.getSchemeData().getSerializable("destination_address_only")!=null;
        MAX_POINTS = intent.getIntExtra("midWaysCount", 4);
        // Copied before filtering, so the snapshot still holds the hidden empty entries removed
        // below.
        if(isCarFound)
            this.oldPoint = new ArrayList<>(point);
        if(point!=null)
        {
            // Drops entries that have an empty address and are also hidden. Hidden entries that do
            // have an address stay and later count toward invisiblePoints.
            Iterator<Address> iterator = point.iterator();
            while(iterator.hasNext())
            {
                Address address = iterator.next();
                if(address!=null && address.getAddress().length()==0 && !address.isVisible())
                    iterator.remove();
            }
        }else
            point = new ArrayList<>();
        // Pads to two slots so origin and destination rows always exist: a null list becomes
        // [null, null], and a one-entry list gains a null destination.
        for(int i=point.size(); i<2; i++)
            point.add(null);

        // Entering on an unlocked destination skips straight to the autocomplete screen, which
        // answers as request 0.
        if (target == point.size()-1 && !isDestLock)
            toAutoComplete(target);
        initAutocomplete();
        initHomeCompany();
        initHistory();
        initPoint();
        // The map editor opens with reverse geocoding on. Its answer (request 15) fills the origin
        // and completes the activity.
        if(keyword!= null)// 進入地圖編輯
        {
            Intent intent2 = new Intent(PlaceActivity.this, MapEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("address", keyword);
            bundle.putBoolean("doReverseGeo", true);
            bundle.putInt("target", 0);
            intent2.putExtras(bundle);
            startActivityForResult(intent2, 15);
        }

        // Must run after initPoint, which assigns textOriginAddr and btnOriginCancel. In call-car
        // mode the origin cannot be typed; tapping it drops down the addresses configured in
        // CallCarInfo.
        if(TaxiApp.isCallCar())
        {
            CallCarInfo callCarInfo = app.getDispatchSettings().getCallCarInfo();
            textOriginAddr.setFocusable(false);
            textOriginAddr.setCursorVisible(false);
            btnOriginCancel.setVisibility(View.INVISIBLE);
            textOriginAddr.setOnClickListener((v)->{
                PopupWindow popupWindow = new PopupWindow(this);
                // The popup is 90% of the field's width, for example 540 px for a 600 px field.
                popupWindow.setWidth((int) (v.getWidth()*0.9));
                popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                View popupView = this.getLayoutInflater().inflate(R.layout.view_drop_callcar_address, null, false);
                ClickableRecyclerView list_address = (ClickableRecyclerView)popupView.findViewById(R.id.list_address);
                popupWindow.setContentView(popupView);
                popupWindow.setBackgroundDrawable(null);
                popupWindow.setOutsideTouchable(true);
                ArrayList<Triple<Address, String, String>> temp = new ArrayList<>(callCarInfo.getAddress());
                // When address change is allowed, an extra entry with an empty third value is
                // appended. Picking that entry is what unlocks free typing below.
                if(callCarInfo.isAddrChange())
                    temp.add(new Triple(new Address("編輯地址", new LatLng(0, 0)), "", ""));
                CallcarAddressAdapter adapter = new CallcarAddressAdapter(this, temp);
                list_address.setAdapter(adapter);
                list_address.setOnItemClickListener((view, position, type) ->
                {
                    Triple<Address, String, String> triple_temp = (Triple<Address, String, String>)adapter.getItem(position);
                    // An empty third value marks the editing entry. Picking it turns the field
                    // into an editable, focused text box, shows the keyboard and reveals history
                    // and favorites. Any other entry is applied as the origin.
                    if(triple_temp.getThird().length() == 0)
                    {
                        this.textOriginAddr.setFocusable(true);
                        this.textOriginAddr.setFocusableInTouchMode(true);
                        this.textOriginAddr.setCursorVisible(true);
                        btnOriginCancel.setVisibility(View.VISIBLE);
                        textOriginAddr.setOnClickListener(null); // 只作一次點選事件
                        listHistory.setVisibility(View.VISIBLE);
                        viewFavorite.setVisibility(View.VISIBLE);

                        textOriginAddr.requestFocus();
                        InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.showSoftInput(textOriginAddr, InputMethodManager.SHOW_IMPLICIT);
                    }
                    else
                        setAddressResult(triple_temp.getFirst());
                    // Set for either choice, so picking the editing entry stores its empty
                    // message.
                    this.msgCallcar = triple_temp.getSecond();
                    popupWindow.dismiss();
                });
                popupWindow.showAsDropDown(v);
            });
            // Without permission to change addresses, history and favorites stay hidden, leaving
            // only the dropdown.
            if(!callCarInfo.isAddrChange())
            {
                listHistory.setVisibility(View.GONE);
                viewFavorite.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts with the favorites panel shown and the suggestion list hidden until text is typed.
     */
    private void initAutocomplete()
    {
        showAutoCompleteList(false);

        autocompleteAdapter = new PlaceAutoCompleteArrayListAdapter(this, app);
        listAutocomplete.setAdapter(autocompleteAdapter);
    }

    private void initHomeCompany()
    {
        // Uses the stored home favorite if present. Otherwise it fetches "home" in the background
        // and uses the first result. The company entry follows the same steps.
        final FavoriteBean home = FavoriteBean.getFavoriteHome(this);
        if(home != null)
            setBtnHome(home);
        else
            new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>()
            {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> result)
                {
                    if(result!=null && result.size()>0)
                    {
                        FavoriteBean home = result.get(0);
                        setBtnHome(home);
                    }
                }
            }).executeOnExecutor(Executors.newSingleThreadExecutor(), "home");

        final FavoriteBean company = FavoriteBean.getFavoriteCompany(this);
        if(company != null)
            setBtnCompany(company);
        else
            new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>()
            {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> result)
                {
                    if(result!=null && result.size()>0)
                    {
                        FavoriteBean company = result.get(0);
                        setBtnCompany(company);
                    }
                }
            }).executeOnExecutor(Executors.newSingleThreadExecutor(), "company");
    }

    public final void initHistory()
    {
        ArrayList<Triple<Address, String, String>> history = new ArrayList<>();
        // Prefers the location-based history list and falls back to address history when that is
        // null or empty. The filter is called again for each check.
        if(History.filterHistoryLocationList(this, app) != null && History.filterHistoryLocationList(this, app).size() > 0)
        {
            history = History.filterHistoryLocationList(this, app);
        } else{
            history = History.filterHistoryAddr(this, app);
        }
        // The adapter receives the origin's coordinates only when the origin is resolved.
        if(point != null && point.get(0) != null && point.get(0).getLocation() != null)
        {
            historyAdapter = new HistorySimplifyRecyclerAdapter(this, history, point.get(0).getLocation(), app);
        }else
        {
            historyAdapter = new HistorySimplifyRecyclerAdapter(this, history, app);
        }
        listHistory.setAdapter(historyAdapter);
    }

    /**
     * Inflates one row per entry and picks the layout by index: the first row is the origin, the
     * last the destination, and the rest midway points. Each row's tag gives later code its text
     * field through AddrViewTag.
     */
    private void initPoint()
    {
        invisiblePoints = 0;
        for(int i=0; i<point.size(); i++)
        {
            Address address = point.get(i);
            View view;
            if(i == 0) // 初始化起始地
            {
                view = getLayoutInflater().inflate(R.layout.item_edit_origin_address, viewPoints, false);
                OrigAddrViewTag viewTag = new OrigAddrViewTag((EditText)view.findViewById(R.id.text_address), (MtaxiButton)view.findViewById(R.id.btn_cancel));
                view.setTag(viewTag);
                textOriginAddr = viewTag.textAddr;
                btnOriginCancel = viewTag.btnCancel;
                btnOriginCancel.setOnClickListener((view1)->{
                    textOriginAddr.setText("");
                });
            }else if(i == point.size()-1) // 初始化目的地
            {
                view = getLayoutInflater().inflate(R.layout.item_edit_destination_address, viewPoints, false);
                DestAddrViewTag viewTag = new DestAddrViewTag((TextView)view.findViewById(R.id.text_address), (MtaxiButton)view.findViewById(R.id.btn_add));
                view.setTag(viewTag);
                textDestAddr = viewTag.textDestAddr;
                btnDestinationAddPoint = viewTag.btnAddPoint;
                btnDestinationAddPoint.setOnClickListener((views)->{
                    // Below capacity, a locked destination gets a midway point added just before
                    // it; otherwise a dialog asks where to add. At capacity the button removes the
                    // last entry, and sortAddress shows a minus icon on it then.
                    if(point.size() < MAX_POINTS+invisiblePoints+2)
                        if(isDestLock)
                            addPoint(point.size()-1);
                        else
                            showAddPointAlert();
                    else
                        removePoint(point.size()-1);
                });
            }else // 初始化中途點
            {
                view = getLayoutInflater().inflate(R.layout.item_edit_point, viewPoints, false);
                PointViewTag viewTag = new PointViewTag((TextView)view.findViewById(R.id.text_address), (MtaxiButton)view.findViewById(R.id.btn_minus));
                view.setTag(viewTag);
                btnPointMinus = viewTag.btnMinus;
                int finalI = i;
                btnPointMinus.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Looks up the row's current index at click time, since rows shift as
                        // points are added or removed.
                        removePoint(viewPoints.indexOfChild(view));
                    }
                });
            }
            // Shows the localized display text when present, else the plain display. Hidden
            // entries get a GONE row and raise invisiblePoints.
            if(address != null)
            {
                ((AddrViewTag)view.getTag()).textAddr.setText(address.getLocaleDisplay().length()>0? address.getLocaleDisplay() : address.getDisplay());
                if(!address.isVisible())
                {
                    view.setVisibility(View.GONE);
                    invisiblePoints++;
                }
            }
            viewPoints.addView(view);
        }
        // Fills texts and handlers for all rows, then focuses the row at `target` if there is one;
        // ViewGroup.getChildAt returns null for -1.
        sortAddress();
        View view = viewPoints.getChildAt(target);
        if (view != null)
        {
            view.requestFocus();
            setPointsFocus(target);
        }
    }

    /**
     * Inserts an empty entry at index (-1 appends) but always places the new row just above the
     * destination row; sortAddress then rewrites every row from `point`. Adding at point.size() on
     * [O, D] gives point [O, D, null] with rows O, new, D, so D's address moves to the new middle
     * row and the destination row becomes empty.
     */
    private void addPoint(int index)
    {
        // Rows and entries are aligned, so the child count equals point.size() here.
        if(viewPoints.getChildCount() < MAX_POINTS+invisiblePoints+2)
        {
            if(index == -1)
                point.add(null);
            else
                point.add(index, null);

            View view = getLayoutInflater().inflate(R.layout.item_edit_point, viewPoints, false);
            PointViewTag viewTag = new PointViewTag((TextView)view.findViewById(R.id.text_address), (MtaxiButton)view.findViewById(R.id.btn_minus));
            view.setTag(viewTag);
            btnPointMinus = viewTag.btnMinus;
            btnPointMinus.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    removePoint(viewPoints.indexOfChild(view));
                }
            });

            viewPoints.addView(view, viewPoints.getChildCount()-1);
            sortAddress();
            setPointsFocus(index);
            if(alertDialog!=null)
                alertDialog.dismiss();
        }
    }

    private void removePoint(int index)
    {
        try
        {
            // Removing the last index removes the row above it instead, so the destination row and
            // its add button survive; sortAddress then refills the texts. Removing index 3 from
            // [O, M1, M2, D] leaves point [O, M1, M2] and rows O, M1, and a destination row
            // showing M2.
            View view = index<viewPoints.getChildCount()-1? viewPoints.getChildAt(index) : viewPoints.getChildAt(index-1);
            point.remove(index);
            viewPoints.removeView(view);
            sortAddress();
            // With a locked destination, focus returns to the origin.
            setPointsFocus(isDestLock? 0 : index);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Re-syncs rows from `point` after any change. It rewrites texts, adds the origin's text
     * watcher, applies each row's lock state and binds touch handlers to each row's current index.
     */
    public final void sortAddress()
    {
        // setAddress also refocuses and hides the keyboard. For the origin, each call may start a
        // reverse geocode.
        for(int i=0; i<point.size(); i++) // 按順序輸出
            setAddress(point.get(i), i);
        // Only the origin row gets a watcher, since the origin is the only row typed into.
        setTextWatcher(viewPoints.getChildAt(0));
        for(int i=0; i<viewPoints.getChildCount(); i++) // 設定enable/disable
        {
            View view = viewPoints.getChildAt(i);
            setDisablePoints(i);
            if(view.getTag() instanceof OrigAddrViewTag)
            {
                showAutoCompleteList(false);
                // 對有資料的起始地新增取消click area
                final int tmpTarget = i;
                ((OrigAddrViewTag)view.getTag()).textAddr.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            target = tmpTarget;
                            setPointsFocus(target); // focus
                            // Applies only when the origin is resolved and the field has a
                            // right-hand drawable. A lift at or right of the field's right edge
                            // minus that drawable's width counts as tapping the clear icon.
                            if(point.get(tmpTarget)!=null && ((OrigAddrViewTag)view.getTag()).textAddr.getCompoundDrawables()[2]!=null)
                            {
                                // 處理起始地的叉叉button
                                if(event.getAction() == MotionEvent.ACTION_UP)
                                    if(event.getRawX() >= (((OrigAddrViewTag)view.getTag()).textAddr.getRight()-(((OrigAddrViewTag)view.getTag()).textAddr.getCompoundDrawables()[2].getBounds().width())))
                                    {
                                        point.set(tmpTarget, null);
                                        ((OrigAddrViewTag)view.getTag()).textAddr.setText("");
                                    }
                            }
                        }
                        return false;
                    }
                });
            }
            else if(view.getTag() instanceof DestAddrViewTag)
            {
                // Shows a plus while below capacity and a minus at capacity, matching what the add
                // button's handler does.
                btnDestinationAddPoint.setCompoundDrawablesWithIntrinsicBounds(point.size()<MAX_POINTS+invisiblePoints+2? getResources().getDrawable(R.drawable.ic_plus_white) : getResources().getDrawable(R.drawable.ic_minus_white), null, null, null);
                final int tmpTarget = i;
                ((DestAddrViewTag)view.getTag()).textAddr.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            hideKeyboard();
                            target = tmpTarget;
                            // A locked destination only records the target. Otherwise its row
                            // takes focus and opens the autocomplete screen for its index.
                            if(!isDestLock)
                            {
                                setPointsFocus(target);// focus
                                toAutoComplete(target);
                            }
                        }
                        return false;
                    }
                });
            }else if(view.getTag() instanceof PointViewTag)
            {
                final int tmpTarget = i;
                ((PointViewTag)view.getTag()).textAddr.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Midway rows are not typed into; a tap opens the autocomplete screen for
                        // that row.
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            target = tmpTarget;
                            setPointsFocus(target);// focus
                            toAutoComplete(target);
                        }
                        return false;
                    }
                });
            }
        }
        showAutoCompleteList(false);
        setAddrLock();
    }

    public final void setTextWatcher(View view)
    {
        ((AddrViewTag)view.getTag()).textAddr.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any edit discards the resolved origin, so typed text is never taken for a
                // resolved address, and the complete button rejects the origin until a suggestion
                // is picked. Non-empty text searches suggestions for the row in `target`.
                point.set(0, null);
                if (s.length() > 0)
                {
                    setPointsFocus(target); // for search auto complete address
                    showAutoCompleteList(true);
                    autocompleteAdapter.autocomplete(s.toString(), target);
                }else
                    showAutoCompleteList(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    /**
     * Makes a row read-only by disabling its field and removing its handlers. For midway rows, the
     * minus button is also disabled and its icons removed.
     */
    public final void setAddrDisable(View view)
    {
        if(view.getTag() instanceof AddrViewTag)
        {
            AddrViewTag addTag = (AddrViewTag)view.getTag();
            addTag.textAddr.setEnabled(false);
            addTag.textAddr.setOnClickListener(null);
            addTag.textAddr.setOnTouchListener(null);
        }
        if(view.getTag() instanceof PointViewTag)
        {
            PointViewTag pointTag = (PointViewTag)view.getTag();
            pointTag.btnMinus.setEnabled(false);
            pointTag.btnMinus.setOnClickListener(null);
            pointTag.btnMinus.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Shows the address in row `target`, clears the suggestion UI and stores the address in
     * `point`. The text is set first because the origin's watcher nulls point[0] on every change;
     * storing afterwards keeps the new address.
     */
    private void setAddress(Address address, int target)
    {
        // -1 means no row is selected, so nothing is written.
        if(target == -1)
            return;
        ((AddrViewTag)viewPoints.getChildAt(target).getTag()).textAddr.setText(address!=null? address.getLocaleDisplay().length()>0? address.getLocaleDisplay() : address.getDisplay() : "");
        setPointsFocus(target);
        showAutoCompleteList(false);
        hideKeyboard();
        point.set(target, address!=null? address : null);

        // Origin addresses that lack danger data, or airport-titled ones that lack dph data, are
        // reverse geocoded from their location under a loading dialog.
        if (target == 0 && address != null && address.getDisplay() != null && (address.getDisplay().contains(app.getString(R.string.booking_title_airport)) && address.getDph()==null
                            || address.getDanger()==null))
        {
            JDialog.showLoading(PlaceActivity.this);
            new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>()
            {
                @Override
                public void onTaskCompleted(ReverseGeocoding.Response response)
                {
                    JDialog.cancelLoading();
                    // The response replaces the entry only when its address string equals the one
                    // sent, and it keeps the original localized display. The row text is not
                    // rewritten.
                    if (response != null && response.getAddress()!=null && response.getAddress().getAddress().equals(address.getAddress()))
                    {
                        Address addr = response.getAddress();
                        addr.setLocaleDisplay(address.getLocaleDisplay());
                        point.set(target, addr);
                    }
                }
            }, app.getMapApiSetting().getType()).executeOnExecutor(Executors.newSingleThreadExecutor(), address.getLocation());
        }
    }

    /**
     * Indices past the end are ignored. The screen receives the current entry, its index and
     * whether it is the destination, and answers as request 0.
     */
    private void toAutoComplete(int target)
    {
        if(target < point.size())
        {
            hideKeyboard();
            Intent intent = new Intent(this, AutocompleteAddress.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("address", point.get(target));
            bundle.putInt("target", target);
            bundle.putBoolean("isDest", target==point.size()-1);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Shows the hint panel for midway and destination rows but not for the origin, and drops focus
     * from the origin row when another row is targeted. The targeted row is drawn in white and all
     * others in gray.
     */
    public final void setPointsFocus(int target)
    {
        viewPointsComment.setVisibility(View.VISIBLE);

        if(target==0)
            viewPointsComment.setVisibility(View.GONE);
        else if(target == point.size()-1)
        {
            textCommentMsg.setText(app.getString(R.string.address_comment_msg_edit_address));
            if (viewPoints.getChildAt(0) != null)
                viewPoints.getChildAt(0).clearFocus();
        }else
        {
            textCommentMsg.setText(app.getString(R.string.address_comment_msg_midway_points_hint));
            if (viewPoints.getChildAt(0) != null)
                viewPoints.getChildAt(0).clearFocus();
        }

        for(int i=0; i<point.size(); i++) // 改變中途點&起始地font color
        {
            TextView tv = ((AddrViewTag)viewPoints.getChildAt(i).getTag()).textAddr;
            tv.setTextColor(target==i? getResources().getColor(R.color.White) : getResources().getColor(R.color.gray));
            tv.setHintTextColor(target==i? getResources().getColor(R.color.White) : getResources().getColor(R.color.gray));
        }
    }

    /**
     * Locks apply over whatever sortAddress attached. A locked origin is disabled, and its
     * handlers and cancel button are removed.
     */
    public final void setAddrLock()
    {
        if(isOriginLock)
        {
            textOriginAddr.setTextColor(getResources().getColor(R.color.gray));
            textOriginAddr.setOnClickListener(null);
            textOriginAddr.setOnTouchListener(null);
            textOriginAddr.setEnabled(false);
            btnOriginCancel.setVisibility(View.INVISIBLE);
        }
        // A locked destination is only grayed and loses its click handler; its touch handler
        // checks isDestLock itself.
        if(isDestLock)
        {
            textDestAddr.setTextColor(getResources().getColor(R.color.gray));
            textDestAddr.setOnClickListener(null);
        }
    }

    /**
     * Acts only for members who have a home favorite. It shows the home address, makes the home
     * button fill the origin, and lets the change button reopen the home editor as request 2.
     * Otherwise the default handler from setListener stays.
     */
    private void setBtnHome(FavoriteBean home)
    {
        // 設定家
        if(!app.getMemberProfile().isGuest() && home != null)
        {
            textHomeTitle.setText(app.getString(R.string.favorite_home));
            textHomeAddress.setText(home.getAddress().getDisplay());
            textHomeAddress.setVisibility(View.VISIBLE);
            btnHomeChange.setVisibility(View.VISIBLE);
            btnHome.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setAddress(home.getAddress(), 0);
                }
            });
            btnHomeChange.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent;
                    intent = new Intent(PlaceActivity.this, FavoriteNew.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("target", 1);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                }
            });
        }
    }

    /**
     * Same as setBtnHome but for the company favorite, using editor target 2 and request 3.
     */
    private void setBtnCompany(FavoriteBean company)
    {
        // 更改公司
        if(!app.getMemberProfile().isGuest() && company != null)
        {
            textCompanyTitle.setText(app.getString(R.string.favorite_company));
            textCompanyAddress.setText(company.getAddress().getDisplay());
            textCompanyAddress.setVisibility(View.VISIBLE);
            btnCompanyChange.setVisibility(View.VISIBLE);
            btnCompany.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setAddress(company.getAddress(), 0);
                }
            });
            btnCompanyChange.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(PlaceActivity.this, FavoriteNew.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("target", 2);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 3);
                }
            });
        }
    }

    /**
     * After the user acknowledges, focus moves to the row at the given index.
     */
    public final void showAddrError(int target)
    {
        JDialog.showDialog(PlaceActivity.this, app.getString(R.string.note), app.getString(R.string.address_no_result_msg), -1, app.getString(R.string.understand),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        (viewPoints.getChildAt(target)).requestFocus();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Once a car is found, every result goes through the confirmation dialog; otherwise the result
     * is returned and the activity closes.
     */
    public final void updatePoint(ArrayList<Address> point, PreFare fixFare)
    {
        if(isCarFound)
            showUpdatePointAlert(point, fixFare);
        else{
            setResult(point, fixFare);
            finish();
        }
    }

    /**
     * Packs the result bundle. isUpdatePoint is included only when a car was found, and remarks,
     * description and call-car message only when they are non-null.
     */
    public final void setResult(ArrayList<Address> point, PreFare fixFare)
    {
        Intent intent = new Intent();
        Bundle bData = new Bundle();
        if(isCarFound)
            bData.putBoolean("isUpdatePoint", isUpdatePoint);// 已叫到車，有updatePoint
        bData.putSerializable("point", point);
        bData.putSerializable("pre_fare", fixFare);
        if(dispMsg!=null)
            bData.putSerializable("disp_msg", dispMsg);// 暫存需要勾選的备注
        if(addrDesc!=null)
            bData.putString("addr_desc", addrDesc);
        if(msgCallcar!=null)
            bData.putString("msg_callcar", msgCallcar);
        intent.putExtras(bData);
        setResult(RESULT_OK, intent);
    }

    /**
     * Removes empty entries from the snapshot, then reports a change when the lengths differ or
     * any index has different display text. [O, D] against [O, M, D] differs by length; [O, D]
     * against [O, D2] differs at index 1. The try block also absorbs a null snapshot.
     */
    public final boolean isUpdatePoint()
    {
        try
        {
            // 移除空白的地址
            Iterator<Address> iterator = oldPoint.iterator();
            while (iterator.hasNext())
            {
                Address address = iterator.next();
                if (address == null || address.getLocation() == null || address.getDisplay().length() == 0 )
                    iterator.remove();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // 檢查起點、目的地與中途點是否有變動
        if(oldPoint!=null)
        {
            if(point.size() != oldPoint.size())
            {
                isUpdatePoint = true;
                return true;
            }
            for(int i=0; i<point.size(); i++) // 比對起點、目的地與中途點
                if (!point.get(i).getDisplay().equals(oldPoint.get(i).getDisplay()))
                {
                    isUpdatePoint = true;
                    return true;
                }
        }
        return false;
    }

    public final void showUpdatePointAlert(final ArrayList<Address> point, final PreFare preFare)
    {
        // For a changed list, the dialog confirms and the result is set before closing. For an
        // unchanged list, it reports no change and closes without setting a result.
        String s = isUpdatePoint? app.getString(R.string.address_update_finish) : app.getString(R.string.address_update_not_changing);
        JDialog.showDialog(PlaceActivity.this, app.getString(R.string.note), s, -1, app.getString(R.string.iknow),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        if(isUpdatePoint)
                            setResult(point, preFare);
                        finish();
                    }
                });
    }

    // 顯出AutoComplete List, 隱藏favorite
    //                    Fav   , 隱藏AutoComplete List
    private void showAutoCompleteList(Boolean show)
    {
        // In call-car mode without address changes, both panels stay hidden whatever is asked.
        if(TaxiApp.isCallCar() && !app.getDispatchSettings().getCallCarInfo().isAddrChange())
        {
            listAutocomplete.setVisibility(View.GONE);
            viewFavorite.setVisibility(View.GONE);
            return;
        }
        if (show)
        {
            listAutocomplete.setVisibility(View.VISIBLE);
            viewFavorite.setVisibility(View.GONE);
        }
        else
        {
            listAutocomplete.setVisibility(View.GONE);
            viewFavorite.setVisibility(View.VISIBLE);
        }
    }

    //新增中途點
    public final void showAddPointAlert()
    {
        // The dialog offers adding before or after the destination. setAddPointListener rebinds
        // the button fields to its views, and addPoint dismisses it through alertDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaceActivity.this, R.style.picker_dialog);
        View view = getLayoutInflater().inflate(R.layout.item_add_point, null);
        setAnimation(view);
        builder.setView(view);
        setAddPointListener(view);

        alertDialog = builder.create();
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Placed just under the address rows, at the top of the window.
        params.y = viewPoints.getBottom();
        alertDialog.show();
        // Width is set after show so the dialog spans the full screen width.
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Geocodes the suggestion's main text; the result counts only if it passes setAddressNoResult.
     */
    private void getGeocode(AutoCompleteResult item)
    {
        Geocoding task = new Geocoding(app, new OnTaskCompleted<Address>()
        {
            @Override
            public void onTaskCompleted(Address result)
            {
                setAddressNoResult(result);
            }
        }, app.getMapApiSetting().getType());
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), item.getMajor());
    }

    /**
     * Resolves the suggestion by fetching its next URL.
     */
    private void getAddressFromPlaceIdUrl(AutoCompleteResult item)
    {
        GetAddressFromPlaceIdUrl task = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>()
        {
            @Override
            public void onTaskCompleted(Address result)
            {
                setAddressResult(result);
            }
        });
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), item.getNextUrl());
    }

    /**
     * A null result shows the no-result dialog for the row in `target`; any other result becomes
     * the origin.
     */
    public final void setAddressResult(Address address)
    {
        if (address != null)
            setAddress(address, 0);
        else
            showAddrError(target);
    }

    /**
     * Stricter than setAddressResult: the geocoded display must contain the character 號 to be used
     * as the origin.
     */
    private void setAddressNoResult(Address address)
    {
        if (address != null && address.getDisplay().contains("號"))
            setAddress(address, 0);
        else
            showAddrError(target);
    }

    public final void setAddPointListener(View view)
    {
        btnAddPointForward = (MtaxiButton)view.findViewById(R.id.btn_add_point_forward);
        btnAddPointBackward = (MtaxiButton)view.findViewById(R.id.btn_add_point_backward);
        btnCancel = (MtaxiButton)view.findViewById(R.id.btn_cancel);

        btnAddPointForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inserts the empty entry just before the destination.
                addPoint(point.size() - 1);
            }
        });

        btnAddPointBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends after the destination, so the old destination becomes the last midway
                // point and the new empty entry becomes the destination, as traced in addPoint.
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

    public final void setAnimation(View view)
    {
        // Plays grow_from_top on the dialog's content view.
        Animation animation = AnimationUtils.loadAnimation(PlaceActivity.this, R.anim.grow_from_top);
        view.startAnimation(animation);
    }

    public final void setDisablePoints(int pos)
    {
        // Acts only for the row at index disablePoints while the focused work's dispatch state is
        // 5. Rows 0 through disablePoints are then disabled if that entry exists, except the
        // destination, which is disabled only when the list is full. With disablePoints 2, point
        // [O, M, D] and capacity 6, rows 0 and 1 lock and the destination stays editable.
        if (pos == disablePoints && app.getFocusWork() != null && app.getFocusWork().getDispatchState()!=null && 5 == app.getFocusWork().getDispatchState().getState())// 大於0顯示為不能編輯以前的點
        {
            for(int i=0; i<=disablePoints; i++)
                if (point.get(disablePoints) != null && point.size()-1!=i
                        || point.get(disablePoints) != null && point.size()-1==i && point.size() == MAX_POINTS+invisiblePoints+2)
                    setAddrDisable(viewPoints.getChildAt(i));
        }
    }

    /**
     * Guests get the general booking web page. Members fetch booking settings and open the booking
     * screen in book-only mode on the tab whose type is AirportPickUp, or on tab 0 if none
     * matches. This screen stays open.
     */
    public final void toAirportPickup()
    {
        if(app.getMemberProfile().isGuest())
            UiHelper.getBookingWeb(this, "bookinggeneral");
        else
        {
            GetBookingSetting setting = new GetBookingSetting(app, new OnTaskCompleted<ArrayList<BookingSetting>>()
            {
                @Override
                public void onTaskCompleted(ArrayList<BookingSetting> result)
                {
                    // A null result shows the profile's booking-setting error if one is set;
                    // otherwise nothing appears.
                    if(result != null)
                    {
                        int index = 0;
                        for(int i=0; i<result.size(); i++)
                            if("AirportPickUp".equals(result.get(i).getTypes()))
                            {
                                index = i;
                                break;
                            }
                        Intent intent = new Intent(PlaceActivity.this, BookingMainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("tabPosition", index);
                        bundle.putSerializable("bookingSettings", result);
                        bundle.putSerializable("point", point);
                        bundle.putBoolean("isBookOnly", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }else if(app.getMemberProfile().getBookingSettingErrMsg()!=null && app.getMemberProfile().getBookingSettingErrMsg().length()>0)
                        JDialog.showDialog(PlaceActivity.this, app.getString(R.string.note), app.getMemberProfile().getBookingSettingErrMsg(), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                }
            });
            setting.executeOnExecutor(Executors.newSingleThreadExecutor(), setting.new Request(app.getString(R.string.appTypeNew), "Android", app.getPhone()));
        }
    }

    /**
     * Returns false when any entry is null or matches the previous entry's display text. Only
     * neighbours are compared.
     */
    private boolean checkSameAddress() {
        String tmp = "";
        for (Address address:point) {
            if (address!=null && !address.getDisplay().equals(tmp))
                tmp = address.getDisplay();
            else
                return false;
        }
        return true;
    }

    //tag
    public class AddrViewTag{
        /**
         * Every row tag exposes its text view here, which is how generic code reads and writes any
         * row.
         */
        public TextView textAddr;
        public AddrViewTag(TextView textAddr){
            this.textAddr = textAddr;
        }
    }

    /**
     * Midway row tag; it adds the minus button that removes the row.
     */
    public class PointViewTag extends AddrViewTag{
        public MtaxiButton btnMinus;

        public PointViewTag(TextView textAddr, MtaxiButton btnMinus){
            super(textAddr);
            this.btnMinus = btnMinus;
        }
    }

    public class OrigAddrViewTag extends AddrViewTag
    {
        /**
         * Redeclares textAddr as EditText, hiding the inherited field. Both refer to the same
         * view, so casts to AddrViewTag and to OrigAddrViewTag reach the same field.
         */
        public EditText textAddr;
        public MtaxiButton btnCancel;

        public OrigAddrViewTag(EditText textAddr, MtaxiButton btnCancel)
        {
            super(textAddr);
            this.textAddr = textAddr;
            this.btnCancel = btnCancel;
        }
    }

    public class DestAddrViewTag extends AddrViewTag{
        /**
         * A second reference to the same view as the inherited textAddr, under a
         * destination-specific name.
         */
        public TextView textDestAddr;
        public MtaxiButton btnAddPoint;

        public DestAddrViewTag(TextView textAddr, MtaxiButton btnAddPoint){
            super(textAddr);
            this.textDestAddr = textAddr;
            this.btnAddPoint = btnAddPoint;
        }
    }
}
