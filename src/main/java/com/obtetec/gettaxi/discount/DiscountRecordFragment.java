/*
 * Loads the discount-point and ticket balances and record lists through background tasks whose
 * replies land in the OnTaskCompleted fields, which fill TextViews and two DiscountRecordAdapter
 * lists and open or close those lists. The view is built by findView, then setListener, then init.
 * init reads the arguments written by newInstance, and onResume reapplies the tab layout and
 * reloads the ticket list from its first page. Both record handlers read targetID and each other's
 * adapter counts to decide which list is open. In the usable tab, clicks store the chosen ticket
 * id in SharedPreferences, with an empty id meaning points, and may report it through
 * CallBackData.
 */
package com.obtetec.gettaxi.discount;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.DiscountRecordAdapter;
import com.obtetec.gettaxi.asynctask.GetDiscountBalance;
import com.obtetec.gettaxi.asynctask.GetDiscountRecordP2;
import com.obtetec.gettaxi.asynctask.GetDiscountTicketBalance;
import com.obtetec.gettaxi.asynctask.GetDiscountTicketRecord;
import com.obtetec.gettaxi.asynctask.GetDiscountUsableTicket;
import com.obtetec.gettaxi.bean.PointRecord;
import com.obtetec.gettaxi.bean.PrePayBalanceP2;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Shows the discount-point balance and the discount-ticket list for one tab of the record screen,
 * and in the usable tab lets the user pick points or a ticket. The discount list pages with the
 * cursor sn and the ticket records with ticketSn, and the balance click areas either select or
 * expand depending on the tab.
 */
public class DiscountRecordFragment extends BaseFragment {

    /**
     * Inflated layout; findView resolves every view from it, so it has to be assigned before
     * findView runs.
     */
    public View root;
    /**
     * Created in init and used by both getCurrentLocation overloads to ask for the last known
     * location.
     */
    public FusedLocationProviderClient locationClient;
    public ClickableRecyclerView recyclerViewDiscount, recyclerViewTicket;
    /**
     * The "BankSetting" preferences, opened in init; each selection path writes the chosen ticket
     * id here under the key "selectedTicketId".
     */
    public SharedPreferences bankSetting;
    /**
     * Holds point records for recyclerViewDiscount and is filled by getDiscountRecordP2Handler.
     * aloneRecordAdapter holds tickets for recyclerViewTicket and is filled by the ticket-record
     * or usable-ticket handler, depending on the tab.
     */
    public DiscountRecordAdapter recordAdapter;
    public DiscountRecordAdapter aloneRecordAdapter;
    public MtaxiButton btnAdd, btnDiscountSelected, btnTicketSelected;
    /**
     * Filled by the no-argument getCurrentLocation started in init. While it is still null, the
     * call-taxi buttons resolve a location on demand instead.
     */
    public Address address;
    public TextView textDiscountPendingBalance, textDiscountDisable, textDiscountBalance, textDiscountLine, textDiscountBalanceRecord, textDiscountTicketBalance, textDiscountTicketBalanceRecord, textDiscountTicketLine, textDiscountTicketPendingBalance;
    public LinearLayout layoutDiscount, layoutDiscountUsablePoint, layoutDiscountPending, layoutDiscountTicket, layoutDiscountTicketPending, layoutDiscountTicketUsablePoint, btnCallTaxi, btnCallPrePayTaxi;
    public ConstraintLayout layoutDiscountBalance, layoutDiscountTicketBalance, layoutCallTaxi, layoutRecord, layoutToUsable;
    /**
     * isExpendRecyclerView and isExpendRecyclerViewTicket mirror whether each list is open, and
     * the balance clicks toggle on them. isSelectedDiscount gates setDiscountSelected, so check
     * marks appear only once a choice exists. isLockDiscount hides both sections in init.
     */
    public boolean isViewShown = false, isClickToFinish, isExpendRecyclerView, isExpendRecyclerViewTicket, isSelectedDiscount, isLockDiscount;
    /**
     * Picks which list the record handlers open after each page. The two discount ids open the
     * point list and close the tickets, and the two ticket ids do the opposite. Any other value,
     * including the empty default, leaves both lists as they are.
     */
    public String targetID, type;
    /**
     * Tab index from the arguments, compared against the DiscountMainRecordActivity tab constants.
     * It is also sent with each record request and passed to both adapters, and defaults to 0 when
     * the key is absent.
     */
    public int tab;
    /**
     * Paging cursor sent with each record request. Empty means the first page, so every list
     * handler clears its adapter before appending. The server's next cursor is stored after each
     * page. The same field feeds the discount and usable-ticket requests. Ticket records keep
     * their own cursor in ticketSn.
     */
    public String sn = "";
    /**
     * Cursor for GetDiscountTicketRecord only. onResume empties it, so each resume reloads tickets
     * from the first page.
     */
    private String ticketSn = "";
    public ArrayList<PointRecord> recordList = new ArrayList<>();
    public ArrayList<PointRecord> aloneRecordList = new ArrayList<>();
    /**
     * An empty string means points are chosen rather than a ticket. newInstance always writes this
     * key and init maps a null value to empty, so after init it is non-null for fragments built
     * through newInstance.
     */
    public String selectedTicketId;
    /**
     * Set through setCallBackData. The selection clicks call it only when isClickToFinish is true.
     */
    public CallBackData callBackData;
    //取得點數餘額
    public OnTaskCompleted<PrePayBalanceP2> getDiscountBalanceHandler = new OnTaskCompleted<PrePayBalanceP2>() {
        @Override
        public void onTaskCompleted(PrePayBalanceP2 response) {
            // A null reply shows 0 for both the balance and the pending balance.
            textDiscountBalance.setText(response != null ? String.valueOf(response.getBalance()) : "0");
            textDiscountPendingBalance.setText(response != null ? String.valueOf(response.getPendingBalance()) : "0");
            // In the record and pending tabs, a zero point balance hides the arrow button. In the
            // usable tab the button stays, because setDiscountSelected uses it as the selection
            // check there.
            if (response != null && response.getBalance() == 0 && tab != DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT) {
                btnDiscountSelected.setVisibility(View.GONE);
            }
        }
    };

    //明細2取得折價卷餘額
    public OnTaskCompleted<PrePayBalanceP2> getDiscountTicketBalanceP2Handler = new OnTaskCompleted<PrePayBalanceP2>() {
        @Override
        public void onTaskCompleted(PrePayBalanceP2 response) {
            textDiscountTicketBalance.setText(response != null ? String.valueOf(response.getBalance()) : "0");
            textDiscountTicketPendingBalance.setText(response != null ? String.valueOf(response.getPendingBalance()) : "0");
            // Only a non-null reply changes visibility. The ticket button is hidden when the
            // balance is 0 in the usable tab and shown otherwise; for example, a balance of 0 in
            // the pending tab keeps it visible.
            if (response != null)
                btnTicketSelected.setVisibility(response.getBalance() == 0 && tab == DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT ? View.GONE : View.VISIBLE);
        }
    };

    //取得折價卷記錄
    public OnTaskCompleted<GetDiscountTicketRecord.Response> getDiscountTicketRecordHandler = new OnTaskCompleted<GetDiscountTicketRecord.Response>() {
        @Override
        public void onTaskCompleted(GetDiscountTicketRecord.Response response) {
            if (response != null && response.isSuccess()) {

                // An empty cursor marks this reply as a first page, so old entries are dropped
                // before appending. With a non-empty cursor the page is added to the end.
                if (ticketSn.length() == 0) {
                    aloneRecordAdapter.clear();
                }
                // A cursor of "0" means no more records exist. The list gets nothing new, and a
                // toast reports the end if the activity is still alive.
                if (!response.getSn().equals("0")) {
                    for (int i = 0; i < response.getList().size(); i++) {
                        aloneRecordAdapter.add(response.getList().get(i));
                    }
                    // Kept as the cursor for the next getDiscountTicketRecord call.
                    ticketSn = response.getSn();

                    switch (targetID) {
                        case "record_discount_expand":
                        case "pending_discount_expand":
                            setExpendRecyclerView(true);
                            setExpendRecyclerViewTicket(false);
                            break;
                        case "pending_ticket_expand":
                        case "record_ticket_expand":
                            setExpendRecyclerView(false);
                            setExpendRecyclerViewTicket(true);
                            break;
                    }

                    // This runs after the targetID switch and overrides it. An empty ticket list
                    // hides its button, and a non-empty one opens when the point list has no
                    // items; for example, 0 point records and 3 tickets opens the tickets. The
                    // point records come from a separate request, so recordAdapter may still be
                    // empty only because its reply has not arrived yet.
                    if (aloneRecordAdapter.getItemCount() == 0) {
                        btnTicketSelected.setVisibility(View.GONE);
                    } else {
                        if (recordAdapter.getItemCount() == 0)
                            setExpendRecyclerViewTicket(true);
                    }

                } else {
                    if (!activity.isFinishing() && !activity.isDestroy())
                        Toast.makeText(activity, app.getString(R.string.mpoint_record_bottom), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    //取得記錄
    public OnTaskCompleted<GetDiscountRecordP2.Response> getDiscountRecordP2Handler = new OnTaskCompleted<GetDiscountRecordP2.Response>() {
        @Override
        public void onTaskCompleted(GetDiscountRecordP2.Response response) {
            if (response != null && response.isSuccess()) {

                // Same first-page rule as the ticket handler, using the shared sn cursor.
                if (sn.length() == 0) {
                    recordAdapter.clear();
                }
                if (!response.getSn().equals("0")) {
                    for (int i = 0; i < response.getList().size(); i++) {
                        recordAdapter.add(response.getList().get(i));
                    }
                    // Kept for the next request. The usable-ticket handler also reads sn, so a
                    // reply here changes whether that handler treats its next reply as a first
                    // page.
                    sn = response.getSn();
                    switch (targetID) {
                        case "record_discount_expand":
                        case "pending_discount_expand":
                            setExpendRecyclerView(true);
                            setExpendRecyclerViewTicket(false);
                            break;
                        case "pending_ticket_expand":
                        case "record_ticket_expand":
                            setExpendRecyclerView(false);
                            setExpendRecyclerViewTicket(true);
                            break;
                    }


                    // Outside the usable tab, an empty point list hides its arrow, closes the
                    // point list and opens the ticket list if it has entries. This overrides the
                    // targetID choice above.
                    if (recordAdapter.getItemCount() == 0 && tab != DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT) {
                        btnDiscountSelected.setVisibility(View.GONE);
                        setExpendRecyclerView(false);
                        if (aloneRecordAdapter.getItemCount() > 0)
                            setExpendRecyclerViewTicket(true);
                    }
                } else {
                    if (!activity.isFinishing() && !activity.isDestroy())
                        Toast.makeText(activity, app.getString(R.string.mpoint_record_bottom), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    //取得可用折價券
    public OnTaskCompleted<GetDiscountUsableTicket.Response> getDiscountTicketHandler = new OnTaskCompleted<GetDiscountUsableTicket.Response>() {
        @Override
        public void onTaskCompleted(GetDiscountUsableTicket.Response response) {
            if (response != null && response.isSuccess()) {

                // Tests the shared sn cursor, which getDiscountRecordP2Handler also advances.
                if (sn.length() == 0) {
                    aloneRecordAdapter.clear();
                }
                if (!response.getSn().equals("0")) {
                    // Replaces the list with the whole page, then scrolls to the ticket that is
                    // already selected so the user sees the current choice.
                    aloneRecordAdapter.clear();
                    aloneRecordAdapter.addAll(response.getList());
                    // Advances the shared cursor. getDiscountUsableTicket passes no cursor
                    // argument to its task.
                    sn = response.getSn();
                    scrollTicketIndex();
                    // An empty page hides the ticket check button, since nothing can be picked.
                    if (aloneRecordAdapter.getItemCount() == 0)
                        btnTicketSelected.setVisibility(View.GONE);
                } else {
                    if (!activity.isFinishing() && !activity.isDestroy())
                        Toast.makeText(activity, app.getString(R.string.mpoint_record_bottom), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isViewShown is true only when the view already exists at the time the hint arrives.
        // It is cleared when that view is destroyed, so a new view is always set up.
        if (getView() != null) {
            isViewShown = true;
        } else
            isViewShown = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_discount_record, container, false);
        // Order matters: findView binds the views that setListener and init then use.
        if (!isViewShown) {
            findView();
            setListener();
            init();
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the point list first. With an empty recordAdapter the list still stays hidden,
        // because setExpendRecyclerView shows it only when the adapter has items.
        setExpendRecyclerView(true);
        // Resetting the ticket cursor makes the reload below a first-page request, so the ticket
        // list is rebuilt instead of appended to the one init loaded.
        ticketSn = "";
        // Repeats the tab setup from init, but without its isLockDiscount check or the
        // layoutToUsable change, and issues the tab's list request again: usable tickets in the
        // usable tab, ticket records in the others.
        if (tab == DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT) { // 可用
            btnAdd.setVisibility(View.VISIBLE);
            recyclerViewDiscount.setVisibility(View.GONE);
            btnDiscountSelected.setVisibility(View.VISIBLE);
            btnTicketSelected.setVisibility(View.VISIBLE);
            layoutCallTaxi.setVisibility(View.VISIBLE);
            setDiscountSelected();
            getDiscountUsableTicket();
        } else if (tab == DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_NO_ACTIVE) { // 待啟用
            layoutDiscountUsablePoint.setVisibility(View.INVISIBLE);
            textDiscountLine.setVisibility(View.INVISIBLE);
            layoutDiscountTicketUsablePoint.setVisibility(View.INVISIBLE);
            textDiscountTicketLine.setVisibility(View.INVISIBLE);
            layoutCallTaxi.setVisibility(View.GONE);
            // In the non-usable tabs these buttons work as expand arrows rather than check marks.
            btnDiscountSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_top_small_light_gray));
            btnTicketSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_bottom_dark_gray));
            getDiscountTicketRecord();
            setExpendRecyclerViewTicket(false);
        } else {
            layoutDiscountUsablePoint.setVisibility(View.INVISIBLE);
            layoutDiscountPending.setVisibility(View.INVISIBLE);
            textDiscountLine.setVisibility(View.INVISIBLE);
            textDiscountBalanceRecord.setVisibility(View.VISIBLE);
            layoutCallTaxi.setVisibility(View.GONE);
            layoutDiscountTicketUsablePoint.setVisibility(View.INVISIBLE);
            layoutDiscountTicketPending.setVisibility(View.INVISIBLE);
            textDiscountTicketLine.setVisibility(View.INVISIBLE);
            textDiscountTicketBalanceRecord.setVisibility(View.VISIBLE);
            btnDiscountSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_top_small_light_gray));
            btnTicketSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_bottom_dark_gray));
            getDiscountTicketRecord();
            setExpendRecyclerViewTicket(false);
        }
    }

    /**
     * Binds views by id from root. The fields that setListener, init and the handlers use are
     * assigned here, so this must run before them.
     */
    private void findView() {
        recyclerViewDiscount = (ClickableRecyclerView) root.findViewById(R.id.recyclerView_discount);
        recyclerViewTicket = (ClickableRecyclerView) root.findViewById(R.id.recyclerView_discount_ticket);

        btnAdd = (MtaxiButton) root.findViewById(R.id.btn_add); //新增
        textDiscountDisable = (TextView) root.findViewById(R.id.text_discount_disable);
        layoutDiscountBalance = (ConstraintLayout) root.findViewById(R.id.layout_discount_balance);
        layoutDiscountUsablePoint = (LinearLayout) root.findViewById(R.id.layout_discount_usable_point);
        textDiscountBalance = (TextView) root.findViewById(R.id.text_discount_balance);
        textDiscountLine = (TextView) root.findViewById(R.id.text_discount_line);
        layoutDiscountPending = (LinearLayout) root.findViewById(R.id.layout_discount_pending);
        textDiscountPendingBalance = (TextView) root.findViewById(R.id.text_discount_pending_balance);
        textDiscountBalanceRecord = (TextView) root.findViewById(R.id.text_discount_balance_record);
        btnDiscountSelected = (MtaxiButton) root.findViewById(R.id.btn_discount_selected);

        layoutDiscountTicket = (LinearLayout) root.findViewById(R.id.layout_discount_ticket); //折價卷(name)
        layoutDiscountTicketUsablePoint = (LinearLayout) root.findViewById(R.id.layout_discount_ticket_usable_point); //可用
        layoutDiscountTicketBalance = (ConstraintLayout) root.findViewById(R.id.layout_discount_ticket_balance); //折價卷剩餘
        textDiscountTicketBalance = (TextView) root.findViewById(R.id.text_discount_ticket_balance);
        textDiscountTicketBalanceRecord = (TextView) root.findViewById(R.id.text_discount_ticket_balance_record);
        textDiscountTicketLine = (TextView) root.findViewById(R.id.text_discount_ticket_line);
        layoutDiscountTicketPending = (LinearLayout) root.findViewById(R.id.layout_discount_ticket_pending_point); //待啟用
        textDiscountTicketPendingBalance = (TextView) root.findViewById(R.id.text_discount_ticket_pending_balance);
        btnTicketSelected = (MtaxiButton) root.findViewById(R.id.btn_ticket_selected); //折價卷箭頭

        layoutCallTaxi = (ConstraintLayout) root.findViewById(R.id.layout_call_taxi);
        btnCallTaxi = (LinearLayout) root.findViewById(R.id.btn_call_taxi);
        btnCallPrePayTaxi = (LinearLayout) root.findViewById(R.id.btn_call_prepay_taxi);

        layoutRecord = (ConstraintLayout) root.findViewById(R.id.layout_record);
        layoutDiscount = (LinearLayout) root.findViewById(R.id.layout_discount); //Discount 折價卷
        layoutToUsable = (ConstraintLayout) root.findViewById(R.id.layout_to_usable);
    }

    /**
     * Registers the click behavior. In the usable tab, the balance rows and ticket items choose a
     * discount. In the other tabs, the balance rows expand or collapse the lists.
     */
    private void setListener() {


        recyclerViewDiscount.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy > 0) {
                    recyclerView.canScrollVertically(1);
                }
            }
        });

        // Ticket item clicks act only in the usable tab. The ticket id is stored, marked in the
        // adapter and checked by setDiscountSelected, then reported when isClickToFinish is set.
        recyclerViewTicket.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View v, int position, int id) {
                if (tab == DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT) {
                    PointRecord pointRecord = aloneRecordAdapter.getItem(position);
                    bankSetting.edit().putString("selectedTicketId", pointRecord.getTicketId()).apply();
                    selectedTicketId = pointRecord.getTicketId();
                    aloneRecordAdapter.setselectedTicketId(selectedTicketId);
                    isSelectedDiscount = true;
                    setDiscountSelected();
                    if (isClickToFinish) {
                        callBackData.callBackData(selectedTicketId);
                    }
                }
            }
        });

        // Opens ActivityPointAdd with "mode" set to "5" in its extras.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentSendPoint = new Intent(activity, ActivityPointAdd.class);
                Bundle bundle = new Bundle();
                bundle.putString("mode", "5");
                intentSendPoint.putExtras(bundle);
                activity.startActivity(intentSendPoint);
            }
        });

        // Uses the address found at startup when present. Otherwise it shows a loading dialog and
        // resolves one now, and getCurrentLocation(false) makes the non-prepaid call itself once
        // geocoding returns.
        btnCallTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (address != null) {
                    activity.toCallTaxi(activity, address, false, 7, "");
                } else {
                    JDialog.showLoading(activity);
                    getCurrentLocation(false);
                }
            }
        });
        // Same flow as the call-taxi button, with the prepaid flag set to true.
        btnCallPrePayTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (address != null) {
                    activity.toCallTaxi(activity, address, true, 7, "");
                } else {
                    JDialog.showLoading(activity);
                    getCurrentLocation(true);
                }
            }
        });
        // In the usable tab, tapping the point balance chooses points, stored as an empty ticket
        // id. In the other tabs it toggles the point list, closing the ticket list when opening.
        // Nothing happens while the point list is empty.
        layoutDiscountBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tab == DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT) {
                    selectedTicketId = "";
                    bankSetting.edit().putString("selectedTicketId", selectedTicketId).apply();
                    isSelectedDiscount = true;
                    setDiscountSelected();
                    if (isClickToFinish) {
                        callBackData.callBackData(selectedTicketId);
                    }
                } else {
                    if (recordAdapter != null && recordAdapter.getItemCount() > 0) {
                        if (isExpendRecyclerView) {
                            setExpendRecyclerView(false);
                        } else {
                            setExpendRecyclerView(true);
                            setExpendRecyclerViewTicket(false);
                        }
                    }
                }
            }
        });
        // In the usable tab, tapping the ticket balance picks the first listed ticket, at index 0,
        // when any exist. In other tabs it toggles the ticket list the same way the point row
        // toggles its list. With an empty list neither branch runs.
        layoutDiscountTicketBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tab == DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT && aloneRecordAdapter.getItemCount() > 0) {
                    selectedTicketId = aloneRecordAdapter.getItem(0).getTicketId();
                    bankSetting.edit().putString("selectedTicketId", selectedTicketId).apply();
                    isSelectedDiscount = true;
                    setDiscountSelected();
                    if (isClickToFinish) {
                        callBackData.callBackData(selectedTicketId);
                    }
                } else if (tab != DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT && aloneRecordAdapter != null && aloneRecordAdapter.getItemCount() > 0) {
                    if (isExpendRecyclerViewTicket) {
                        setExpendRecyclerViewTicket(false);
                    } else {
                        setExpendRecyclerViewTicket(true);
                        setExpendRecyclerView(false);
                    }
                }
            }
        });
        // Switches the host activity to its tab at index 0. Under any other host the click does
        // nothing.
        layoutToUsable.setOnClickListener(view -> {
            if (activity instanceof DiscountMainRecordActivity) {
                ((DiscountMainRecordActivity) activity).setSelect(0);
            }
        });
    }


    /**
     * Reads the arguments, then starts the location lookup and three background requests before
     * the tab layout is applied. Their replies arrive later and run the handlers above.
     */
    private void init() {
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        bankSetting = activity.getSharedPreferences("BankSetting", Context.MODE_PRIVATE);

        Bundle bundle = getArguments();
        // Each key falls back to a default when absent: tab 0, empty type, isClickToFinish false,
        // and an empty targetID below.
        tab = (bundle != null && bundle.containsKey("tab")) ? bundle.getInt("tab") : 0;
        type = (bundle != null && bundle.containsKey("type")) ? bundle.getString("type") : "";
        isClickToFinish = (bundle != null && bundle.containsKey("isClickToFinish")) ? bundle.getBoolean("isClickToFinish") : false;
        targetID = bundle.get("targetID") != null ? bundle.getString("targetID") : "";
        if (bundle.containsKey("selectedTicketId")) {
            selectedTicketId = bundle.getString("selectedTicketId") != null ? bundle.getString("selectedTicketId") : "";
        }
        if (bundle.containsKey("isLockDiscount")) {
            isLockDiscount = bundle.getBoolean("isLockDiscount");
        }
        if (bundle.containsKey("isSelectedDiscount")) {
            isSelectedDiscount = bundle.getBoolean("isSelectedDiscount");
        }

        // newInstance writes neither showList nor type, so they take effect only when other
        // arguments supply them.
        if (bundle.containsKey("showList")) {
            boolean showList = bundle.getBoolean("showList");
            recyclerViewDiscount.setVisibility(showList ? View.VISIBLE : View.INVISIBLE);
        }
        // Hides the shortcut to the usable tab inside DiscountMainRecordActivity. The last tab
        // branch below makes it visible again for that tab.
        if (activity instanceof DiscountMainRecordActivity) {
            layoutToUsable.setVisibility(View.GONE);
        }
        // Resolves address ahead of time so the call-taxi buttons can skip the lookup.
        getCurrentLocation();
        // The adapters are created before the requests below start, because those requests'
        // handlers write into them.
        initRecordAdapter();

        getDiscountBalance();
        getDiscountTicketBalance();
        getDiscountRecordP2();

        // Each listener sizes both lists once after layout and then removes itself. Whichever one
        // runs later sets the final heights.
        layoutRecord.getViewTreeObserver().addOnGlobalLayoutListener(layoutCallTaxiGlobalFocusChangeListener);
        layoutToUsable.getViewTreeObserver().addOnGlobalLayoutListener(layoutToUsableGlobalFocusChangeListener);
        isExpendRecyclerView = true;
        // A locked discount hides both sections and shows the disabled text, and skips the tab
        // setup here. onResume still applies its own tab setup.
        if (isLockDiscount) {
            layoutDiscount.setVisibility(View.INVISIBLE);
            layoutDiscountTicket.setVisibility(View.INVISIBLE);
            textDiscountDisable.setVisibility(View.VISIBLE);
        } else if (tab == DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT) { // 可用
            btnAdd.setVisibility(View.VISIBLE);
            recyclerViewDiscount.setVisibility(View.GONE);
            btnDiscountSelected.setVisibility(View.VISIBLE);
            btnTicketSelected.setVisibility(View.VISIBLE);
            layoutCallTaxi.setVisibility(View.VISIBLE);
            setDiscountSelected();
            getDiscountUsableTicket();
        } else if (tab == DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_NO_ACTIVE) { // 待啟用
            layoutDiscountUsablePoint.setVisibility(View.INVISIBLE);
            textDiscountLine.setVisibility(View.INVISIBLE);
            layoutDiscountTicketUsablePoint.setVisibility(View.INVISIBLE);
            textDiscountTicketLine.setVisibility(View.INVISIBLE);
            layoutCallTaxi.setVisibility(View.GONE);
            btnDiscountSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_top_small_light_gray));
            btnTicketSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_bottom_dark_gray));
            getDiscountTicketRecord();
            setExpendRecyclerViewTicket(false);
        } else {
            layoutDiscountUsablePoint.setVisibility(View.INVISIBLE);
            layoutDiscountPending.setVisibility(View.INVISIBLE);
            textDiscountLine.setVisibility(View.INVISIBLE);
            textDiscountBalanceRecord.setVisibility(View.VISIBLE);
            layoutCallTaxi.setVisibility(View.GONE);
            layoutDiscountTicketUsablePoint.setVisibility(View.INVISIBLE);
            layoutDiscountTicketPending.setVisibility(View.INVISIBLE);
            textDiscountTicketLine.setVisibility(View.INVISIBLE);
            textDiscountTicketBalanceRecord.setVisibility(View.VISIBLE);
            layoutToUsable.setVisibility(View.VISIBLE);
            btnDiscountSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_top_small_light_gray));
            btnTicketSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_bottom_dark_gray));
            getDiscountTicketRecord();
            setExpendRecyclerViewTicket(false);
        }
    }

    /**
     * The two adapters differ only in their backing list and type constant. Both get the tab and
     * the selected ticket id.
     */
    private void initRecordAdapter() {
        recordAdapter = new DiscountRecordAdapter(activity, recordList, tab, DiscountMainRecordActivity.DISCOUNT_TYPE_DISCOUNT, selectedTicketId);
        recyclerViewDiscount.setAdapter(recordAdapter);

        aloneRecordAdapter = new DiscountRecordAdapter(activity, aloneRecordList, tab, DiscountMainRecordActivity.DISCOUNT_TYPE_TICKET, selectedTicketId);
        recyclerViewTicket.setAdapter(aloneRecordAdapter);
    }

    /**
     * Searches aloneRecordList for the selected ticket and, for each match, schedules a smooth
     * scroll to its index after 50 ms. If the selected ticket is at index 4, the list scrolls to
     * position 4. An empty list or empty id does nothing, and selectedTicketId must be non-null
     * here.
     */
    public final void scrollTicketIndex() {
        if (aloneRecordList != null && aloneRecordList.size() > 0 && selectedTicketId.length() > 0) {
            for (int i = 0; i < aloneRecordList.size(); i++) {
                if (aloneRecordList.get(i).getTicketId().equals(selectedTicketId)) {
                    final int finalI = i;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerViewTicket.smoothScrollToPosition(finalI);
                        }
                    }, 50);
                }
            }
        }
    }

    /**
     * Each request runs on a new single-thread executor, so the balance and record requests run
     * side by side and their replies can arrive in any order.
     */
    private void getDiscountBalance() {
        new GetDiscountBalance(app, getDiscountBalanceHandler).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    public final void getDiscountTicketBalance() {
        new GetDiscountTicketBalance(app, getDiscountTicketBalanceP2Handler).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    public final void getDiscountUsableTicket() {
        new GetDiscountUsableTicket(app, getDiscountTicketHandler).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Sends the shared cursor sn and the tab. An empty sn asks for the first page.
     */
    public final void getDiscountRecordP2() {
        GetDiscountRecordP2 task = new GetDiscountRecordP2(app, getDiscountRecordP2Handler);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(String.valueOf(sn), tab));
    }

    public final void getDiscountTicketRecord() {
        // Captured at call time, so the reply can tell whether it answers a first-page request
        // even if ticketSn changed in between.
        final String requestSn = ticketSn;
        GetDiscountTicketRecord task = new GetDiscountTicketRecord(app, new OnTaskCompleted<GetDiscountTicketRecord.Response>() {
            @Override
            public void onTaskCompleted(GetDiscountTicketRecord.Response response) {
                // A first-page reply replaces the list even if another reply stored a cursor.
                if (requestSn.length() == 0) {
                    ticketSn = "";
                }
                getDiscountTicketRecordHandler.onTaskCompleted(response);
            }
        });
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(String.valueOf(ticketSn), tab)
        );
    }

    /**
     * Gives the point list the height left in layoutRecord after the two section rows, focusView,
     * a margin and the call-taxi bar. The cast truncates density before multiplying, so a density
     * of 2.75 gives a margin of 2 * 40 = 80 px. For example, 1800 - 200 - 300 - 150 - 80 - 150 =
     * 920 px.
     */
    public final void setRecyclerViewHeight(View focusView) {
        ViewGroup.LayoutParams paramsDiscount = recyclerViewDiscount.getLayoutParams();
        paramsDiscount.height = layoutRecord.getHeight() - layoutDiscountBalance.getHeight() - layoutDiscountTicket.getHeight() - focusView.getHeight() -
                (int) Resources.getSystem().getDisplayMetrics().density * 40 - layoutCallTaxi.getHeight();
        recyclerViewDiscount.setLayoutParams(paramsDiscount);
    }

    /**
     * Same calculation for the ticket list. It subtracts the point section and the ticket balance
     * row, with a margin of 20 times the truncated density; for example, density 3 gives 60 px.
     */
    public final void setRecyclerViewTicketHeight(View focusView) {
        ViewGroup.LayoutParams paramsTicket = recyclerViewTicket.getLayoutParams();
        paramsTicket.height = layoutRecord.getHeight() - layoutDiscount.getHeight() - layoutDiscountTicketBalance.getHeight() - focusView.getHeight() -
                (int) Resources.getSystem().getDisplayMetrics().density * 20 - layoutCallTaxi.getHeight();
        recyclerViewTicket.setLayoutParams(paramsTicket);
    }

    /**
     * Does nothing unless fine or coarse location permission is granted. Once the last-location
     * task succeeds, it reverse-geocodes the coordinates stored under default_latitude and
     * default_longitude in the "PickTeam" preferences, falling back to
     * LocationUtil.getDefaultLatLng. A non-null result is kept in address.
     */
    private void getCurrentLocation() {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;


        // Read before the task starts, so the point geocoded is the one stored at call time.
        String latitude = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("default_latitude", String.valueOf(LocationUtil.getDefaultLatLng().latitude));
        String longitude = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("default_longitude", String.valueOf(LocationUtil.getDefaultLatLng().longitude));

        locationClient.getLastLocation()
                .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        LatLng locationNow = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                        ReverseGeocoding reverseGeo = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                            @Override
                            public void onTaskCompleted(ReverseGeocoding.Response response) {
                                if (response != null) {
                                    address = response.getAddress();
                                }
                            }
                        }, app.getMapApiSetting().getType());
                        reverseGeo.executeOnExecutor(Executors.newSingleThreadExecutor(), new LatLng[]{locationNow});
                    }
                });
    }

    /**
     * On-demand version used by the call-taxi buttons, with LocationUtil.getSettingLatLng as the
     * fallback. It cancels the loading dialog on missing permission, on success and on failure.
     * After geocoding, a non-null reply starts the taxi call with isPrePay; a null reply makes no
     * call.
     */
    private void getCurrentLocation(boolean isPrePay) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            JDialog.cancelLoading();
            return;
        }

        String latitude = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("default_latitude", String.valueOf(LocationUtil.getSettingLatLng().latitude));
        String longitude = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("default_longitude", String.valueOf(LocationUtil.getSettingLatLng().longitude));

        locationClient.getLastLocation()
                .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        JDialog.cancelLoading();
                        LatLng locationNow = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                        ReverseGeocoding reverseGeo = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                            @Override
                            public void onTaskCompleted(ReverseGeocoding.Response response) {
                                if (response != null) {
                                    // This local variable shadows the field, so the result serves
                                    // only this call and the address field is not updated.
                                    Address address = response.getAddress();
                                    activity.toCallTaxi(activity, address, isPrePay, 7, "");
                                }
                            }
                        }, app.getMapApiSetting().getType());
                        reverseGeo.executeOnExecutor(Executors.newSingleThreadExecutor(), new LatLng[]{locationNow});
                    }
                })
                .addOnFailureListener(activity, e -> JDialog.cancelLoading());
    }

    /**
     * Applies the current choice only when isSelectedDiscount is set. An empty ticket id puts the
     * red check on the point button and the gray one on the ticket button, and any other id does
     * the reverse. The adapter is then told which ticket to mark.
     */
    public final void setDiscountSelected() {
        if (isSelectedDiscount) {
            if (selectedTicketId.equals("")) {
                btnDiscountSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_check_small_red));
                btnTicketSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_check_small_gray));
            } else {
                btnDiscountSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_check_small_gray));
                btnTicketSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_check_small_red));
            }
            aloneRecordAdapter.setselectedTicketId(selectedTicketId);
        }
    }

    /**
     * Opens or closes the point list and swaps the arrow icon. Opening keeps the list hidden when
     * recordAdapter has no items, yet isExpendRecyclerView still becomes true.
     */
    public final void setExpendRecyclerView(boolean isOpen) {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.grow_from_top);
        animation.reset();
        if (isOpen) {
            isExpendRecyclerView = true;
            recyclerViewDiscount.setVisibility(recordAdapter.getList().size() > 0 ? View.VISIBLE : View.GONE);
            btnDiscountSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_top_small_light_gray));
        } else {
            isExpendRecyclerView = false;
            recyclerViewDiscount.setVisibility(View.GONE);
            btnDiscountSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_bottom_dark_gray));
        }
    }

    /**
     * Opens or closes the ticket list. Unlike the point list, opening shows it even when it is
     * empty.
     */
    public final void setExpendRecyclerViewTicket(boolean isOpen) {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.grow_from_top);
        animation.reset();
        if (isOpen) {
            isExpendRecyclerViewTicket = true;
            recyclerViewTicket.setVisibility(View.VISIBLE);
            btnTicketSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_top_small_light_gray));
        } else {
            isExpendRecyclerViewTicket = false;
            recyclerViewTicket.setVisibility(View.GONE);
            btnTicketSelected.setBackground(activity.getResources().getDrawable(R.drawable.ic_arrow_bottom_dark_gray));
        }
    }

    /**
     * Sizes both lists once, leaving room for the call-taxi bar.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutCallTaxiGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            setRecyclerViewHeight(layoutCallTaxi);
            setRecyclerViewTicketHeight(layoutCallTaxi);
            layoutRecord.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };
    public ViewTreeObserver.OnGlobalLayoutListener layoutToUsableGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            setRecyclerViewHeight(layoutToUsable);
            setRecyclerViewTicketHeight(layoutToUsable);
            layoutToUsable.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    /**
     * Builds the fragment with every argument init reads except type and showList. Null strings
     * are stored as given, and init later maps them to empty.
     */
    public static DiscountRecordFragment newInstance(int tab, boolean isClickToFinish, String selectedTicketId, boolean isLockDiscount, boolean isSelectedDiscount, String targetID) {
        Bundle bundle = new Bundle();
        bundle.putInt("tab", tab);
        bundle.putBoolean("isClickToFinish", isClickToFinish);
        bundle.putString("selectedTicketId", selectedTicketId);
        bundle.putBoolean("isLockDiscount", isLockDiscount);
        bundle.putBoolean("isSelectedDiscount", isSelectedDiscount);
        bundle.putString("targetID", targetID);
        DiscountRecordFragment fragment = new DiscountRecordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Must be set before a selection click when isClickToFinish is true, because those clicks call
     * it directly.
     */
    public void setCallBackData(CallBackData callBackData) {
        this.callBackData = callBackData;
    }


    /**
     * Receives the chosen ticket id, or an empty string when points are chosen.
     */
    public interface CallBackData {
        void callBackData(String ticketId);
    }
}
