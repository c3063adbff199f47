/*
 * Lets the user tick canned messages for the driver and type a free note, then hands the choice
 * back to the screen that started it. Incoming extras "ps", "driverCannedMessage" and "addressEm"
 * seed the note and the two selection maps. The checkboxes built from app.mTmp.DriverMsg start
 * ticked when their canned id is in driverTxtMap, and ticking adds or removes entries there by
 * that id. OK copies the selection into the dispatch info and the static
 * TaxiApp.mDriverCannedMsgs, then returns the same three extras with RESULT_OK. The back button
 * finishes without setting a result.
 */
package com.obtetec.gettaxi.dispatch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.bean.DriverCannedMsg;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MsgsActivity extends ModuleActivity implements TextWatcher, View.OnClickListener {
    private EditText ps;
    /**
     * Holds only the most recently inflated checkbox; each loop pass in addDriverMsg overwrites
     * it.
     */
    private CheckBox txt;
    private LinearLayout disp_memo_layout, disp_driver_layout;
    private TaxiApp app;
    private MtaxiButton layoutOK, layoutBack;

    /**
     * Starts true on every new instance, so each onCreate reads the extra message into addrEm
     * once.
     */
    private boolean init = true;

    /**
     * Both maps are keyed by canned id and are replaced by the intent extras when those are
     * present.
     */
    private HashMap<String, DriverCannedMsg> driverTxtMap = new HashMap<String, DriverCannedMsg>(), addrEmMap = new HashMap<String, DriverCannedMsg>();
    private ArrayList<CheckBox> driverViews;
    private ArrayList<TextView> addrEmViews;

    /**
     * Follows the note text, and is reset to an empty string when the note is empty and no
     * checkbox is ticked.
     */
    private String res = "";
    private String addrEm = "";

    private int REQUEST_CARD = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgs);
        app = (TaxiApp) getApplicationContext();
        disp_driver_layout = (LinearLayout) findViewById(R.id.disp_driver_layout);

        if (init) {
            addrEm = app.mTmp.mDispatchInfo.getExtraMessage();
            init = false;
        }

        layoutOK = (MtaxiButton) findViewById(R.id.layoutOK);
        layoutOK.setOnClickListener(this);

        ps = (EditText) findViewById(R.id.ps);
        ps.addTextChangedListener(this);

        Bundle bn = getIntent().getExtras();
        if (bn != null) {
            res = bn.getString("ps");
            ps.setText(res);
            // Puts the cursor after the restored note.
            ps.setSelection(ps.getText().length());

            // A missing extra yields a fresh empty map, so the checkbox listeners can put and
            // remove without null checks.
            driverTxtMap = (HashMap<String, DriverCannedMsg>) bn.getSerializable("driverCannedMessage");
            if (driverTxtMap == null)
                driverTxtMap = new HashMap<String, DriverCannedMsg>();
            addrEmMap = (HashMap<String, DriverCannedMsg>) bn.getSerializable("addressEm");
            if (addrEmMap == null)
                addrEmMap = new HashMap<String, DriverCannedMsg>();


        }

        layoutBack = (MtaxiButton) findViewById(R.id.btn_back);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs after the extras are read, so restored selections in driverTxtMap pre-tick their
        // checkboxes.
        addDriverMsg();
    }

    private void addDriverMsg() {
        try {
            // Density is truncated to an int, e.g. 2.75 becomes 2, so the 5-unit margins are 10
            // px.
            int px = (int) getResources().getDisplayMetrics().density;
            disp_driver_layout.removeAllViews();
            driverViews = new ArrayList<CheckBox>();
            LinearLayout.LayoutParams mesg_params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            mesg_params.setMargins(5 * px, 5 * px, 5 * px, 5 * px);

            for (int i = 0; i < app.mTmp.DriverMsg.size(); i++) {
                final DriverCannedMsg msg = app.mTmp.DriverMsg.get(i);
                txt = (CheckBox) LayoutInflater.from(this).inflate(R.layout.msg, null, false);
                txt.setLayoutParams(mesg_params);
                txt.setText(msg.getCannedName());
                txt.setSingleLine();
                txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.driver_msg_text_size));
                txt.setTextColor(getResources().getColor(R.color.mesg_word));
                // This listener is attached before setChecked below, so a restored selection fires
                // it too: the entry is put again under the same id and c is incremented, keeping c
                // equal to the number of ticked boxes.
                txt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            buttonView.setTextColor(getResources().getColor(R.color.White));
                            driverTxtMap.put(msg.getCannedId(), msg);
                            c++;
                        } else {
                            buttonView.setTextColor(getResources().getColor(R.color.mesg_word));
                            driverTxtMap.remove(msg.getCannedId());
                            c--;
                        }
                        // The OK button is shown once anything is ticked and is never hidden here,
                        // even when c drops back to zero.
                        if (c != 0)
                            layoutOK.setVisibility(View.VISIBLE);
                        else if (c == 0 && ps.getText().toString().equals(""))
                            res = "";
                    }
                });

                if (driverTxtMap.containsKey(msg.getCannedId()))
                    txt.setChecked(true);
                else
                    txt.setChecked(false);

                driverViews.add(txt);
            }
            LinearLayout top;
            int remainderMessage = 0;
            // Checkboxes are laid out two per row: each even i adds views i-2 and i-1. For an odd
            // count the final i adds the last checkbox plus two invisible spacers, e.g. 5 messages
            // give rows (0,1), (2,3), then (4, spacer, spacer).
            for (int i = 1; i < driverViews.size() + 1; i++) {
                if (i % 2 == 0) {
                    top = new LinearLayout(this);
                    top.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    top.addView(driverViews.get(i - 2));
                    top.addView(driverViews.get(i - 1));
                    disp_driver_layout.addView(top);
                } else if (i == driverViews.size() && driverViews.size() % 2 != 0) {
                    // In this branch the count is odd, so this is 1.
                    remainderMessage = driverViews.size() % 2;
                    TextView child1 = new TextView(this);
                    child1.setLayoutParams(mesg_params);
                    child1.setPadding(0, 18 * px, 0, 18 * px);
                    child1.setText(" ");
                    child1.setVisibility(View.INVISIBLE);
                    child1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.driver_msg_text_size));
                    TextView child2 = new TextView(this);
                    child2.setLayoutParams(mesg_params);
                    child2.setPadding(0, 18 * px, 0, 18 * px);
                    child2.setText(" ");
                    child2.setVisibility(View.INVISIBLE);
                    child2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.driver_msg_text_size));
                    top = new LinearLayout(this);
                    top.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The last row holds three children of weight 1 each, so the lone checkbox
                    // there takes a third of the width instead of half.
                    if (remainderMessage == 1) {
                        top.addView(driverViews.get(driverViews.size() - 1));
                        top.addView(child1);
                        top.addView(child2);
                    } else if (remainderMessage == 2) {
                        top.addView(driverViews.get(driverViews.size() - 2));
                        top.addView(driverViews.get(driverViews.size() - 1));
                        top.addView(child1);
                    }
                    disp_driver_layout.addView(top);
                }
            }
        } catch (Exception e) {
            // Any failure while building rows is printed and sent to Crashlytics, leaving whatever
            // rows were already added.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Number of ticked checkboxes, changed only by the checkbox listener.
     */
    private int c = 0;

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.layoutOK) {
            UiHelper.Map2Str(driverTxtMap);
            UiHelper.Map2Str(addrEmMap);

            // A clone is stored so later changes to driverTxtMap in this screen do not alter the
            // dispatch info's map; the message objects themselves are shared.
            app.mTmp.mDispatchInfo.setDriverText((HashMap<String, DriverCannedMsg>) driverTxtMap.clone());
            // The static list is rebuilt from scratch: driver selections first, then address
            // entries, each group in HashMap iteration order.
            TaxiApp.mDriverCannedMsgs.clear();
            for (Map.Entry<String, DriverCannedMsg> entry : driverTxtMap.entrySet()) {
                String key = entry.getKey();
                DriverCannedMsg value = entry.getValue();

                DriverCannedMsg select = value;
                TaxiApp.mDriverCannedMsgs.add(select);
            }
            for (Map.Entry<String, DriverCannedMsg> entry : addrEmMap.entrySet()) {
                String key = entry.getKey();
                DriverCannedMsg value = entry.getValue();

                DriverCannedMsg select = value;
                TaxiApp.mDriverCannedMsgs.add(select);
            }

            res = ps.getText().toString();
            // This local Bundle shadows the EditText field of the same name, which is why the note
            // is read through this.ps.
            Bundle ps = new Bundle();
            ps.putString("ps", this.ps.getText().toString());
            ps.putSerializable("driverCannedMessage", driverTxtMap);
            ps.putSerializable("addressEm", addrEmMap);
            Intent intent = new Intent();
            intent.putExtras(ps);
            setResult(RESULT_OK, intent);
            finish();

        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Non-empty text shows the OK button and copies the note into res; clearing the text does not
     * hide the button and resets res only when no checkbox is ticked.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (!ps.getText().toString().equals("")) {
            layoutOK.setVisibility(View.VISIBLE);
            res = ps.getText().toString();
        } else if (c == 0 && ps.getText().toString().equals(""))
            res = "";
    }
}
