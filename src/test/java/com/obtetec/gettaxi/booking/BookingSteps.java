package com.obtetec.gettaxi.booking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.login.PickTeam;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the booking tests do as the member: open a screen from a link (a push or e-mail tap that
 * PickTeam hands to Controller), fill forms, answer dialogs and pickers. A picker that cannot be
 * tapped here (the place picker screen, the time dial) answers through the code's own result and
 * listener.
 */
final class BookingSteps {
    static final String PHONE = "0912345678";
    static final Address CITY_HALL = new Address("台北市信義區市府路1號", new LatLng(25.0375, 121.5637), "台北市政府", "110", "台北市", "信義區");
    static final Address STATION = new Address("台北市中正區北平西路3號", new LatLng(25.0478, 121.5170), "台北車站", "100", "台北市", "中正區");

    private final AppHost host;

    BookingSteps(AppHost host) {
        this.host = host;
        host.member(PHONE, "小明").familyName = "王";
    }

    /** Taps a link to page (with its para JSON, or null): the app logs in and goes to screen. */
    <T extends Activity> T openLink(String page, String para, Class<T> screen) throws Exception {
        Intent link = new Intent(host.app, PickTeam.class).putExtra("page", page);
        if (para != null) link.putExtra("para", para);
        host.start(PickTeam.class, link);
        for (int i = 0; i < 12 && !screen.isInstance(host.activity); i++) {
            host.follow(1);
            host.run(500);
        }
        host.run(1000);
        return screen.cast(host.activity);
    }

    /**
     * On the home, whose login offers the booking form of url (General, Tour ...), taps the name
     * that form shows in the home's row of forms: the booking screen opens on it.
     */
    BookingMainActivity openFormFromHome(String name, String url) throws Exception {
        host.server.state.loginConfig.put("service", new JSONObject("{'taxi':{'serviceId':'taxi','title':'叫車','jump_type':'1',"
                + "'gps':'0','range':[-90,90,-180,180],'form':[{'name':'" + name + "','url':'" + url + "'}],'sort':1}}"));
        host.standAt(25.0478, 121.5170);
        host.home();
        host.click(name);
        return (BookingMainActivity) host.open();
    }

    /** The booking form of the given type (General, AirportPickUp ...). */
    View form(String type) {
        for (Fragment f : ((FragmentActivity) host.activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof BookingFragment && type.equals(((BookingSetting) f.getArguments().getSerializable("bookingSetting")).getTypes())) {
                return f.getView();
            }
        }
        throw new AssertionError("no booking form " + type);
    }

    /** The fragment of this type on the screen, the last one added. */
    <T extends Fragment> T fragment(Class<T> type) {
        T found = null;
        for (Fragment f : ((FragmentActivity) host.activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) found = type.cast(f);
        }
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    /** The fragment with this tag on the screen. */
    Fragment fragmentByTag(String tag) {
        return ((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the date field, picks the day in the date dialog, then sets the time on the time picker. */
    void pickTime(View dateField, Calendar when) throws Exception {
        AppHost.tap(dateField);
        host.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), DatePicker.class)
                .updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        AppHost.tap(dialog.findViewById(R.id.btn_dialog_ok));
        host.run(300);
        TimePickerDialog picker = (TimePickerDialog) ((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag("");
        picker.getOnTimeSetListener().onTimeSet(picker, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), 0);
        picker.dismiss();
        host.run(200);
    }

    /** Taps the field, and the place picker it opens hands back these points. */
    void pickPlaces(View field, Address... points) throws Exception {
        AppHost.tap(field);
        host.run(200);
        Intent picker = host.nextScreen();
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("point", new ArrayList<>(Arrays.asList(points))));
        host.run(300);
    }

    /** Taps what shows this text (or the list row holding it): on the dialog on top, else on the screen. */
    void tap(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        tapIn(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : host.activity.getWindow().getDecorView(), text);
    }

    /** Taps what shows this text (or the list row holding it) inside root, e.g. a popup's view. */
    void tapIn(View root, String text) throws Exception {
        View view = withText(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on: " + host.texts());
        if (tappable(view).getParent() instanceof AdapterView) {
            AppHost.tapRow(view);
        } else {
            AppHost.tap(view);
        }
        host.run(1000);
    }

    /** A general booking of the member as the app sends it, from city hall to the station. */
    JSONObject seedBooking(Calendar when) throws Exception {
        JSONObject order = new JSONObject().put("Type", "General").put("Phone", PHONE).put("Name", "王小明")
                .put("DateTime", new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).format(when.getTime()))
                .put("OnTaxi", place(CITY_HALL)).put("Midways", new JSONArray()).put("OffTaxi", place(STATION))
                .put("Passengers", 1).put("CarTypeId", 1).put("Cash", 900);
        host.server.state.addBooking(PHONE, order);
        return order;
    }

    private static JSONObject place(Address a) throws Exception {
        return new JSONObject().put("Address", a.getDisplay()).put("Lat", a.getLocation().latitude).put("Lng", a.getLocation().longitude);
    }

    /** The field showing this hint. */
    static View withHint(View v, String hint) {
        if (v instanceof TextView && hint.contentEquals(String.valueOf(((TextView) v).getHint()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withHint(((ViewGroup) v).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The last view showing text within a view that takes clicks (see tappable). */
    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && tappable(v) != null) return v;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The nearest of v and its ancestors that takes clicks (a list row, a tab), or null; a ListView's row is tapped through its list. */
    private static View tappable(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView || c.hasOnClickListeners() || c.isClickable()) return c;
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
