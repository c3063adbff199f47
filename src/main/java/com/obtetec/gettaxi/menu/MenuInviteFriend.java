/*
 * Lets the user pick contacts and send them an SMS invitation that carries a recommendation code.
 * Creation finds the views and wires the listeners, then runs init right away or after the
 * contacts permission is granted. init loads the contact JSON, then after a delay runs
 * CheckNewUser; its result, or the loaded contacts if that result is empty, feeds setContact.
 * setContact fills two parallel name and phone lists and builds the list adapter. Selection is
 * kept twice: as flags in PhoneNumberAdapter.isSelected keyed by displayed row, and as chips in
 * mTagList1; the search rebuild and the clicks keep the two in step.
 */
package com.obtetec.gettaxi.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import androidx.annotation.NonNull;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.CheckNewUser;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.ws.Recommend;
import com.obtetec.object.Chip;
import com.obtetec.object.ChipView;
import com.obtetec.object.ChipViewAdapter;
import com.obtetec.object.OnChipClickListener;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuInviteFriend extends ModuleActivity implements OnChipClickListener {
    public MtaxiButton btnBack;
    public MtaxiButton btnShare;
    public ListView mListView;
    /**
     * Rows currently displayed, each a map with "title" holding the name and "text" holding the
     * phone; a search replaces its contents with the matching rows.
     */
    public ArrayList<HashMap<String, String>> mData = new ArrayList<>();
    public PhoneNumberAdapter numadapter;
    /**
     * Parallel to mListText: index i holds the name and mListText index i the phone of the same
     * contact.
     */
    public ArrayList<String> mListTitle = new ArrayList<>();
    public ArrayList<String> mListText = new ArrayList<>();
    public ChipView mTextChipLayout;
    public ChipViewAdapter adapterLayout;
    /**
     * Chips for the selected contacts; showConfirmDialog reads the recipient phones from this
     * list.
     */
    public List<Chip> mTagList1 = new ArrayList<>();
    public MultiAutoCompleteTextView autoCompleteTextView;
    public String name;
    public String num;
    public JSONArray jContacts = null;
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper, and the
     * posted eChanged runs there.
     */
    public Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Rebuilds the displayed rows for the current search text. Flags in isSelected are keyed by
     * row position, so they are recomputed by matching each row's phone against the chips; for
     * example, if a chip holds "0912" and the filtered row at index 0 has that phone, index 0 is
     * flagged true.
     */
    public Runnable eChanged = new Runnable() {

        @Override
        public void run() {
            // The adapter exists only after setContact has loaded at least one contact.
            if (numadapter == null) return;
            String search = autoCompleteTextView.getText().toString();
            mData.clear();
            getmDataSub(mData, search);
            for (int i = 0; i < mData.size(); i++) {
                boolean chosen = false;
                for (Chip chip : mTagList1) {
                    if (chip.getPhone().equals(mData.get(i).get("text"))) chosen = true;
                }
                PhoneNumberAdapter.isSelected.put(i, chosen);
            }
            PhoneNumberAdapter.setIsSelected(PhoneNumberAdapter.isSelected);
            numadapter.notifyDataSetChanged();
        }

    };

    public Recommend param;
    public String smsBody;
    public String mRecommCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_invite_friend);

        findView();
        setListener();
        if (checkContactsPermission()) {
            init();
        } else {
            requestContactsPermission();
        }
    }

    private void init() {
        param = app.getRecommend();
        smsBody = param.getBodyByAppId(app.getString(R.string.appTypeNew));
        // Joins the activity id and the code with a slash, so an id "A1" and code "XYZ" give
        // "A1/XYZ", which later replaces the coupon placeholder.
        mRecommCode = String.format("%s/%s", param.getActId(), param.getCode());

        // A missing or unparsable cached string drops into the catch, and the contacts are read
        // from the device instead.
        try {
            jContacts = new JSONArray(getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("FeatchContact", null));
        } catch (Exception e) {
            jContacts = UiHelper.fetchContactInformation(app);
        }
        // Caching the list lets later visits skip the device fetch.
        if (null != jContacts) {
            app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                    .edit()
                    .putString("FeatchContact", jContacts.toString())
                    .apply();
        }

        // 查詢是否為新用戶;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits two seconds off the UI thread before the new-user check starts.
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                JDialog.showLoading(MenuInviteFriend.this, app.getString(R.string.waiting));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ExecutorService executor = Executors.newSingleThreadExecutor();
                        new CheckNewUser(app, new OnTaskCompleted<JSONArray>() {
                            @Override
                            public void onTaskCompleted(JSONArray result) {
                                JDialog.cancelLoading();
                                if (null != result && 0 < result.length()) {
                                    setContact(result);
                                } else {
                                    setContact(jContacts);
                                }
                            }
                        }).executeOnExecutor(executor, jContacts);
                        // shutdown lets the already queued CheckNewUser task finish and then ends
                        // the executor's thread.
                        executor.shutdown();

                        set_eSearch_TextChanged();
                        // No chips exist yet, so this starts the share button dimmed and disabled.
                        checkEditComplete();
                    }
                });
            }
        }).start();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        btnShare = findViewById(R.id.btn_complete);

        mListView = findViewById(R.id.numberlis);
        autoCompleteTextView = findViewById(R.id.MultitextView_sample);

        adapterLayout = new MenuChipViewAdapter(this);
        mTextChipLayout = findViewById(R.id.numName2);
        mTextChipLayout.setAdapter(adapterLayout);
        mTextChipLayout.setChipLayoutRes(R.layout.chip_close);
        mTextChipLayout.setChipBackgroundColor(getResources().getColor(R.color.background_light_gray));
        mTextChipLayout.setChipBackgroundColorSelected(getResources().getColor(R.color.background_light_gray));
    }

    private void setListener() {
        //返回鈕
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        mTextChipLayout.setOnChipClickListener(this);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // contacts permission request
            case 913:
                // If request is cancelled, the result arrays are empty.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // init runs once for each granted entry in the result; if nothing is
                        // granted, nothing loads and the list stays empty.
                        init();
                    }
                }
                break;
        }
    }


    /**
     * Builds a new row list holding every loaded contact, in the order of the parallel lists.
     */
    public final ArrayList<HashMap<String, String>> getmData() {//加資料---
        ArrayList<HashMap<String, String>> mData = new ArrayList<>();
        HashMap<String, String> hashMap = new HashMap<>();

        for (int i = 0; i < mListTitle.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("title", mListTitle.get(i));
            map.put("text", mListText.get(i));

            mData.add(map);
        }
        return mData;
    }

    /**
     * Appends to the given list each contact whose name or phone contains the search text as
     * typed, in upper case or in lower case. An empty search matches every contact, because every
     * string contains "". A mixed-case search such as "aB" does not match "Abc".
     */
    public final void getmDataSub(ArrayList<HashMap<String, String>> mData, String insearch) {//查詢資料---
        int size = mListTitle.size();
        for (int i = 0; i < size; i++) {
            if (mListTitle.get(i).contains(insearch)
                    || mListText.get(i).contains(insearch)
                    || mListTitle.get(i).contains(insearch.toUpperCase())
                    || mListText.get(i).contains(insearch.toUpperCase())
                    || mListTitle.get(i).contains(insearch.toLowerCase())
                    || mListText.get(i).contains(insearch.toLowerCase())
            ) {
                HashMap<String, String> subhashMap = new HashMap<>();
                subhashMap.put("title", mListTitle.get(i));
                subhashMap.put("text", mListText.get(i));
                mData.add(subhashMap);
            }
        }
    }

    /**
     * Shows the full contact list and toggles a contact on each row click. Selecting sets the row
     * flag and adds a chip; deselecting clears the flag and removes every chip with that phone.
     * The share button is refreshed after each click.
     */
    public final void set_mListView_adapter() {//設置適配器
        mData = getmData();
        numadapter = new PhoneNumberAdapter(this, R.layout.numlist, mData, R.drawable.form_login_id_bg);
        mListView.setAdapter(numadapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // mData is read at click time, so the position refers to the filtered rows now
                // shown.
                name = mData.get(arg2).get("title");
                num = mData.get(arg2).get("text");

                Tag tag = new Tag(name, num);
                if (PhoneNumberAdapter.isSelected.get(arg2)) {
                    PhoneNumberAdapter.isSelected.put(arg2, false);
                    PhoneNumberAdapter.setIsSelected(PhoneNumberAdapter.isSelected);
                    for (int k = 0; k < mTagList1.size(); k++) {
                        if (mTagList1.get(k).getPhone().equals(num)) {
                            mTextChipLayout.remove(mTagList1.get(k));
                        }
                    }
                } else {
                    PhoneNumberAdapter.isSelected.put(arg2, true);
                    PhoneNumberAdapter.setIsSelected(PhoneNumberAdapter.isSelected);
                    mTagList1.add(tag);
                    mTextChipLayout.setChipList(mTagList1);
                }
                numadapter.notifyDataSetChanged();
                checkEditComplete();
            }
        });
    }

    public final void set_eSearch_TextChanged() {
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {//查詢
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable search) {
                // Both branches post the same rebuild; posting defers it until the text change has
                // been delivered.
                if (search.length() == 0) {
                    myhandler.post(eChanged);//所有資料
                } else {
                    myhandler.post(eChanged);
                }
            }
        });
    }

    @Override
    public void onChipClick(Chip chip) {
        for (int i = 0; i < mListText.size(); i++) {

            // The loop runs over all contacts, but the size checks keep the index within the
            // displayed rows.
            if (mData.size() > 0 && i < mData.size() && mData.get(i).get("text").equals(chip.getPhone())) {
                PhoneNumberAdapter.isSelected.put(i, false);
                PhoneNumberAdapter.setIsSelected(PhoneNumberAdapter.isSelected);
                break;
            }
        }
        numadapter.notifyDataSetChanged();
        mTextChipLayout.remove(chip);
        checkEditComplete();
    }

    public final void checkEditComplete() {
        // Sharing is enabled only while at least one chip is present; at 0.3 alpha the button
        // shows as disabled.
        if (0 < mTextChipLayout.count()) {
            btnShare.setClickable(true);
            btnShare.setAlpha(1);
        } else {
            btnShare.setClickable(false);
            btnShare.setAlpha((float) 0.3);
        }
    }

    public final void showConfirmDialog() {
        // Joins the chip phones with semicolons and drops the trailing one, so "0911" and "0922"
        // give "smsto:0911;0922". With no chips the URI is just "smsto:".
        StringBuffer numstr = new StringBuffer();
        for (int k = 0; k < mTagList1.size(); k++) {
            numstr.append(mTagList1.get(k).getPhone());
            numstr.append(";");
        }
        String toMsmNumber = "";
        if (numstr.length() != 0) {
            toMsmNumber = numstr.toString().substring(0, numstr.toString().length() - 1);
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + toMsmNumber));
        // The message text is the body chosen in init, with "@@COUPON_NO@@" replaced by the
        // recommendation code.
        intent.putExtra("sms_body", smsBody.replace("@@COUPON_NO@@", mRecommCode));
        startActivity(intent);
    }

    /**
     * Appends each element's "friend_name" and "friend_memid" to the parallel lists without
     * clearing them first. A missing key throws, which ends the loop silently; contacts added
     * before that element stay.
     */
    public final void setContact(JSONArray jContacts) {

        if (null != jContacts && 0 < jContacts.length()) {
            ArrayList<HashMap<String, Object>> ticketList = new ArrayList<>();
            try {

                for (int i = 0; i < jContacts.length(); ++i) {
                    JSONObject member = jContacts.getJSONObject(i);
                    String user_name = member.getString("friend_name");
                    String user_phone = member.getString("friend_memid");


                    HashMap<String, Object> ticket = new HashMap<>();
                    ticket.put("name", user_name);
                    ticket.put("phone", user_phone);
                    ticket.put("boolean", false);
                    mListTitle.add(user_name);
                    mListText.add(user_phone);
                    ticketList.add(ticket);
                    // The adapter is rebuilt on each pass, so once the loop ends it covers every
                    // contact added.
                    set_mListView_adapter();
                }


            } catch (Exception ignored) {

            }
        }
    }
}
