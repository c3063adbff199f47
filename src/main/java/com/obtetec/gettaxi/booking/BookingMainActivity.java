/*
 * Runs the booking screen, which shows one tab and one pager page per booking setting. The screen
 * is set up from the launching intent's extras. init reads the extras and builds a tab for each
 * setting whose name contains a known keyword. When a fareId extra is present, it first fetches a
 * fare estimate on a single-thread executor and builds the pager in the callback; otherwise it
 * builds the pager at once. Swiping is disabled, so tab selection is the only thing that moves the
 * pager. Pages talk back through the public fields and through setCurrent, setBookingRemind and
 * selectAirportPickup. The page registered through setCurrent receives forwarded activity results.
 */
package com.obtetec.gettaxi.booking;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.GetBookingEstimateByFareId;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingEstimate;
import com.obtetec.gettaxi.data.BookingRemind;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.menu.MenuMainPage;
import com.obtetec.gettaxi.menu.MenuOther;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;
import com.obtetec.util.NonSwipeableViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Both listener interfaces are implemented, but only the tab callbacks do work; the page callbacks
 * stay empty because the pager cannot be swiped.
 */
public class BookingMainActivity extends MtaxiActivity implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    /**
     * Set by a page through setCurrent and cleared on every tab change; while it is null, activity
     * results go to the adapter's fragment at the current pager item.
     */
    public BaseFragment currentFragment;
    public TabLayout tabLayout;
    public String type;
    /**
     * Holds the addresses from the "point" extra; init replaces a missing list with an empty one
     * of capacity 2.
     */
    public ArrayList<Address> point = new ArrayList<Address>();
    public String msgCallcar;
    public ArrayList<BookingSetting> bookingSettings = new ArrayList<>();
    public BookingRemind bookingRemind;
    public String airportTerminal;
    public PayMethod selectedPaymethod;
    public boolean isBookOnly;
    public int addBookingTime;
    /**
     * Start tab index from the extras, defaulting to 0; setViewPager overrides it when
     * bookingRemind's type matches a setting.
     */
    public int tabPosition;
    public boolean isToList;
    public boolean isTourCustom;
    public boolean back;
    public String promoCode;
    /**
     * Built only by selectAirportPickup and returned by getBookingRemind; it stays null until a
     * pickup is chosen.
     */
    public BookingRemind airportRemind;
    public int route;
    public NonSwipeableViewPager viewPager;
    /**
     * Stays null until setViewPager runs, which on the fareId path happens only after the estimate
     * request completes.
     */
    public FragmentStatePagerAdapter statePagerAdapter;

    //按鈕
    public MtaxiButton btnBack, btnPersonal, btnPay, btnOther, btnOpenCoupon;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_main);
        // findView must run before setListener and init, because both of them use the button,
        // pager and tab fields it fills.
        findView();
        setListener();
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the field once into a local, so the null check and the call act on the same
        // fragment.
        BaseFragment current = currentFragment;
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        } else {
            // Fallback when no page registered itself: instantiateItem for the current index
            // returns the adapter's fragment for that page, and the result is forwarded to it.
            BaseFragment fragment = (BaseFragment) statePagerAdapter.instantiateItem(null, viewPager.getCurrentItem());
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after the super call drops everything it wrote, so a recreated activity builds
        // its pages from the intent extras rather than from restored fragment state.
        outState.clear();
    }

    private void findView() {
        btnPersonal = (MtaxiButton) findViewById(R.id.btn_personal);
        btnOpenCoupon = (MtaxiButton) findViewById(R.id.btn_open_coupon);
        btnPay = (MtaxiButton) findViewById(R.id.btn_pay);
        btnOther = (MtaxiButton) findViewById(R.id.btn_other);
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving by the back button always reports RESULT_OK to the caller.
                setResult(RESULT_OK);
                finish();
            }
        });
        btnOpenCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The coupon page gets an empty bundle, while the pay page below is opened with
                // null arguments.
                changePage(Page.PAGE_COUPON, bundle, null);
            }
        });
        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BookingMainActivity.this, MenuOther.class);
                startActivity(intent);
            }
        });
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePage(Page.PAGE_MPAY, null, null);
            }
        });
        btnPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BookingMainActivity.this, MenuMainPage.class);
                startActivity(intent);
            }
        });
    }


    private void init() {
        // 新版 - 返回鍵 白色
        if ("173".equals(app.getString(R.string.appTypeNew))) {
            btnBack.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_left_white, 0, 0, 0);
        }
        Intent intent = getIntent();
        Bundle bn = intent.getExtras();
        // Only the value "bookingstatelist" is stored as type; any other value leaves type null.
        if (bn.containsKey("type")) {
            if (bn.getString("type").equals("bookingstatelist")) {
                setType(bn.getString("type"));
            }
        }
        point = (ArrayList<Address>) bn.getSerializable("point");
        if (this.point == null) { //回饋點選點未選點預設清空
            this.point = new ArrayList<>(2);
        }
        this.msgCallcar = bn.getString("msg_callcar", "");
        // No null fallback is applied here, so this extra is required: the tab loop and the
        // adapter both call size() on it.
        this.bookingSettings = (ArrayList<BookingSetting>) bn.getSerializable("bookingSettings");
        this.bookingRemind = (BookingRemind) bn.getSerializable("bookingRemind");
        bn.remove("bookingRemind");
        this.airportTerminal = bn.getString("airportTerminal", "");
        this.isBookOnly = bn.getBoolean("isBookOnly", false);
        this.addBookingTime = bn.getInt("addBookingTime", 0);
        // A missing "tabPosition" extra gives 0, which selects the first tab.
        this.tabPosition = bn.getInt("tabPosition");
        this.isToList = bn.containsKey("isToList") ? bn.getBoolean("isToList") : false;
        this.isTourCustom = bn.getBoolean("isTourCustom", false);
        this.selectedPaymethod = (PayMethod) bn.getSerializable("selectedPaymethod");
        this.back = bn.getBoolean("back", false);
        this.route = bn.containsKey("route") ? bn.getInt("route") : 0;
        this.promoCode = bn.containsKey("promoCode") ? bn.getString("promoCode") : "";

        //清空tabLayout
        if (tabLayout.getTabCount() > 0) {
            tabLayout.removeAllTabs();
        }
        // Keywords are tested in a fixed order and the first match wins, so a name that contains
        // both the pickup and the see-off keyword becomes a pickup tab. The label is the setting's
        // own name when the locale string contains "zh"; otherwise it is the localized resource.
        // The tag is always that resource string, and setTabSelected and setTabUnSelected later
        // match on it.
        for (int i = 0; i < bookingSettings.size(); i++) {
            LayoutInflater inflater = LayoutInflater.from(this);
            TabLayout.Tab _tab = null;
            TextView view = (TextView) inflater.inflate(R.layout.tab_booking, null);
            if (bookingSettings.get(i).getName().contains("接機")) {
                view.setText(app.getLocaleStr().contains("zh") ? bookingSettings.get(i).getName() : app.getString(R.string.map_main_form_booking_airport_pickup));
                view.setTextSize(13);
                view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_airport_pickup, 0, 0);
                _tab = tabLayout.newTab().setCustomView(view).setTag(app.getString(R.string.map_main_form_booking_airport_pickup));
            } else if (bookingSettings.get(i).getName().contains("送機")) {
                view.setText(app.getLocaleStr().contains("zh") ? bookingSettings.get(i).getName() : app.getString(R.string.map_main_form_booking_airport_seeoff));
                view.setTextSize(13);
                view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_airport_seeoff, 0, 0);
                _tab = tabLayout.newTab().setCustomView(view).setTag(app.getString(R.string.map_main_form_booking_airport_seeoff));
            } else if (bookingSettings.get(i).getName().contains("預約")) {
                view.setText(app.getLocaleStr().contains("zh") ? bookingSettings.get(i).getName() : app.getString(R.string.map_main_form_booking_general));
                view.setTextSize(13);
                view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_general, 0, 0);
                _tab = tabLayout.newTab().setCustomView(view).setTag(app.getString(R.string.map_main_form_booking_general));
            } else if (bookingSettings.get(i).getName().contains("包車")) {
                view.setText(app.getLocaleStr().contains("zh") ? bookingSettings.get(i).getName() : app.getString(R.string.map_main_form_booking_tour));
                view.setTextSize(13);
                view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_tour, 0, 0);
                _tab = tabLayout.newTab().setCustomView(view).setTag(app.getString(R.string.map_main_form_booking_tour));
            } else if (bookingSettings.get(i).getName().contains("旅遊")) {
                view.setText(app.getLocaleStr().contains("zh") ? bookingSettings.get(i).getName() : app.getString(R.string.map_main_form_booking_tour_list));
                view.setTextSize(13);
                view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_tour_list, 0, 0);
                _tab = tabLayout.newTab().setCustomView(view).setTag(app.getString(R.string.map_main_form_booking_tour_list));
            } else if (bookingSettings.get(i).getName().contains("快送")) {
                view.setText(app.getLocaleStr().contains("zh") ? bookingSettings.get(i).getName() : app.getString(R.string.map_main_form_booking_delivery));
                view.setTextSize(13);
                view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_delivery, 0, 0);
                _tab = tabLayout.newTab().setCustomView(view).setTag(app.getString(R.string.map_main_form_booking_delivery));
            }
            // A setting whose name matches no keyword gets no tab. The adapter still makes a page
            // for it, because getCount uses the full settings size.
            if (_tab != null) {
                tabLayout.addTab(_tab);
            }
        }
        tabLayout.setSelectedTabIndicatorColor("173".equals(app.getString(R.string.appTypeNew)) ? getResources().getColor(R.color.green) : getResources().getColor(R.color.btn_invite_red));
        tabLayout.addOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(this);
        // The offscreen limit equals the number of pages, so every page stays alive and keeps its
        // form input when the user switches tabs.
        viewPager.setOffscreenPageLimit(bookingSettings.size());
        // Swiping is turned off, so onTabSelected is the only path that changes the pager's page.
        viewPager.setPagingEnabled(false);
        String fare_id = bn.getString("fareId", "");
        //取得固定費率
        if (fare_id != null && fare_id.length() > 0) {
            JDialog.showLoading(BookingMainActivity.this);
            getBookingEstimateByFareId(fare_id);
        } else {
            setViewPager();
        }
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Clearing the field forces the newly shown page to register itself again through
        // setCurrent; until it does, activity results use the adapter fallback.
        currentFragment = null;
        viewPager.setCurrentItem(tab.getPosition());
        setTabSelected(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        setTabUnSelected(tab);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Picks the highlight color by the same "173" check and swaps in the focus icon by comparing
     * the tab tag with each label resource. A tab without a custom view is left unchanged.
     */
    public final void setTabSelected(TabLayout.Tab tab) {
        if (tab.getCustomView() != null) {
            TextView view = (TextView) tab.getCustomView().findViewById(R.id.tab);
            view.setTextColor("173".equals(app.getString(R.string.appTypeNew)) ? getResources().getColor(R.color.green) : getResources().getColor(R.color.btn_invite_red));
            if (tab.getTag() != null) {
                if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_airport_pickup))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_airport_pickup_focus, 0, 0);
                } else if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_airport_seeoff))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_airport_seeoff_focus, 0, 0);
                } else if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_general))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_general_focus, 0, 0);
                } else if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_tour))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_tour_focus, 0, 0);
                } else if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_tour_list))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_tour_list_focus, 0, 0);
                } else if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_delivery))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_delivery_focus, 0, 0);
                }
            }
        }
    }

    /**
     * Mirrors setTabSelected, restoring the hint text color and the plain icon for the tab that
     * lost selection.
     */
    public final void setTabUnSelected(TabLayout.Tab tab) {
        if (tab.getCustomView() != null) {
            TextView view = (TextView) tab.getCustomView().findViewById(R.id.tab);
            view.setTextColor(getResources().getColor(R.color.edit_hint));
            if (tab.getTag() != null) {
                if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_airport_pickup))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_airport_pickup, 0, 0);
                } else if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_airport_seeoff))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_airport_seeoff, 0, 0);
                } else if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_general))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_general, 0, 0);
                } else if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_tour))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_tour, 0, 0);
                } else if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_tour_list))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_tour_list, 0, 0);
                } else if (tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_delivery))) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_form_booking_delivery, 0, 0);
                }
            }
        }
    }

    //api
    public final void getBookingEstimateByFareId(String fareId) {
        // The callback first clears the loading dialog and builds the pager, so a null result
        // still leaves a usable screen. A non-empty message is shown in a dialog with nothing
        // further done. Otherwise the estimate's remind replaces bookingRemind and the pager is
        // rebuilt, so the tab matching the remind type is selected. The estimate fragment is then
        // opened on top, with the result passed as "bookingEstimate".
        GetBookingEstimateByFareId asyncTask = new GetBookingEstimateByFareId(new OnTaskCompleted<BookingEstimate>() {
            @Override
            public void onTaskCompleted(BookingEstimate result) {
                JDialog.cancelLoading();
                setViewPager();
                if (result != null) {
                    if (result.getMsg() != null && result.getMsg().length() > 0) {
                        JDialog.showDialog(BookingMainActivity.this, app.getString(R.string.note), result.getMsg(),
                                -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int which) {
                                        dlg.dismiss();
                                    }
                                });
                    } else {
                        bookingRemind = result.getBookingRemind();
                        setViewPager();
                        Fragment fragment = new BookingEstimateFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("bookingEstimate", result);
                        fragment.setArguments(bundle);
                        startFragment(fragment, "bookingEstimateFragment", true);
                    }
                }
            }
        });
        // Each call makes its own single-thread executor; shutdown after submitting lets the
        // queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        asyncTask.executeOnExecutor(executor, asyncTask.new Request(fareId));
        executor.shutdown();
    }

    public void setGeneral() {
        // Uses a fixed tab index, so it depends on the settings arriving in an order that puts the
        // general booking tab third.
        tabLayout.getTabAt(2).select();
    }

    public void setTourCustom() {
        isTourCustom = true;
        // Since getItemPosition returns POSITION_NONE, this makes the adapter recreate every page
        // before tab index 3 is selected.
        statePagerAdapter.notifyDataSetChanged();
        tabLayout.getTabAt(3).select();
    }

    /**
     * passengers and baggage must be decimal integer strings, because Integer.valueOf throws
     * NumberFormatException otherwise. The collected values are stored in airportRemind for
     * getBookingRemind, and then tab 0 is selected.
     */
    public void selectAirportPickup(Calendar calendar, ArrayList<Address> point, PayMethod payMethod, String passengers, String baggage) {
        airportRemind = new BookingRemind();
        airportRemind.setDate(calendar);
        airportRemind.setPoint(point);
        airportRemind.setPassengers(Integer.valueOf(passengers));
        airportRemind.setBaggage(Integer.valueOf(baggage));
        airportRemind.setSelectedPaymethod(payMethod);
        tabLayout.getTabAt(0).select();
    }

    public boolean isBookingTour() {
        // With no tab selected, getSelectedTabPosition gives -1, getTabAt returns null, and the
        // method returns false.
        int pos = tabLayout.getSelectedTabPosition();
        TabLayout.Tab tab = tabLayout.getTabAt(pos);
        return tab != null ? tab.getTag().toString().equals(app.getString(R.string.map_main_form_booking_tour)) : false;
    }

    private void setViewPager() {
        // getItem reads the activity's fields at the moment a page is created, so field changes
        // made before a rebuild reach the new pages. Index 4 becomes the tour-group page built
        // from route, its setting and promoCode; every other index gets a BookingFragment built
        // from the shared booking fields.
        statePagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public BaseFragment getItem(int position) {
                switch (position) {
                    case 4: {
                        return BookingTourGroupFragment.newInstance(route,bookingSettings.get(position),promoCode);
                    }
                    default:
                        return BookingFragment.newInstance(point, bookingSettings.get(position), isToList, msgCallcar,
                                isBookOnly, addBookingTime, bookingRemind, airportTerminal, selectedPaymethod, promoCode, back);
                }
            }

            @Override
            public int getCount() {
                return bookingSettings.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // Returning POSITION_NONE marks every existing page as stale on
                // notifyDataSetChanged, so each page is recreated from current field values.
                return PagerAdapter.POSITION_NONE;
            }

        };
        viewPager.setAdapter(statePagerAdapter);
        // The first setting whose types equal the remind's type decides the start tab; with no
        // match, tabPosition keeps the value from the extras.
        if (bookingRemind != null) {
            for (int i = 0; i < bookingSettings.size(); i++) {
                BookingSetting bookingSetting = bookingSettings.get(i);
                if (bookingRemind.getType().equals(bookingSetting.getTypes())) {
                    tabPosition = i;
                    break;
                }
            }
        }
        // An out-of-range tabPosition is skipped entirely, leaving the pager on its default item.
        if (tabPosition < tabLayout.getTabCount()) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
            if (tab != null && tab.getCustomView() != null) {
                // TabLayout selects the first tab added, so select() on that tab fires no
                // onTabSelected. The explicit color and icon update below styles the tab in that
                // case as well.
                tab.select();
                TextView view = (TextView) tab.getCustomView().findViewById(R.id.tab);
                view.setTextColor("173".equals(app.getString(R.string.appTypeNew)) ? getResources().getColor(R.color.green) : getResources().getColor(R.color.btn_invite_red));
                setTabSelected(tab);
            }
            // The pager is moved directly too, because a tab that is already selected triggers no
            // callback that would move it.
            viewPager.setCurrentItem(tabPosition);
        }
    }

    /**
     * Pages call this to receive onActivityResult; the registration lasts until the next tab
     * selection clears it.
     */
    public void setCurrent(BaseFragment fragment) {
        currentFragment = fragment;
    }

    /**
     * Returns airportRemind, the pickup data from selectAirportPickup, and not the bookingRemind
     * field.
     */
    public BookingRemind getBookingRemind() {
        return airportRemind;
    }

    /**
     * Only sets the field; pages pick up the new value when the adapter next creates them.
     */
    public void setBookingRemind(BookingRemind remind) {
        bookingRemind = remind;
    }
}
