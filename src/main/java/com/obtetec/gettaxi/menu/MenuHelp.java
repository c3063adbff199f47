/*
 * Shows the help menu as a recycler list built from the help sidebar items in the member profile,
 * and turns a tap on an item into an action. Each tapped item with a title goes through
 * setHelpSideBarAction. An item with a customer service id opens MenuHelpTravelDetail. Otherwise
 * typeSetting picks the action: 2 runs a named in-app page, 3 opens the URL in an external viewer,
 * and 4 opens it in MWebView. On each resume the activity also registers itself with the chat
 * singletons.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.HelpSideBarAdapter;
import com.obtetec.gettaxi.chatting.activity.ChatListActivity;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.chatting.utils.ChatPreferences;
import com.obtetec.gettaxi.chatting.utils.MqttManager;
import com.obtetec.gettaxi.data.HelpSideBar;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

//服务中心
public class MenuHelp extends ModuleActivity {
    private MtaxiButton         btnBack;
    private HelpSideBarAdapter  helpSideBarAdapter;
    private ClickableRecyclerView recyclerHelpSideBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findView must run before setListener and init, because both use the views it looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_help);
        findView();
        setListener();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume registers this activity as the current one with the ChatManager singleton.
        // The MqttManager.getInstance result is thrown away, so the call runs only for what
        // getInstance does itself.
        ChatManager.getInstance().setActivity(this);
        MqttManager.getInstance();

    }

    private void init() {
        initHelpSideBarAdapter();
    }

    private void initHelpSideBarAdapter() {
        // The adapter is built only when the profile list exists and has at least one entry.
        // Otherwise helpSideBarAdapter stays null, and setAdapter(null) leaves the list with no
        // rows.
        if (app.getMemberProfile().getHelpSideBarList() != null && app
                .getMemberProfile().getHelpSideBarList().size() > 0) {
            helpSideBarAdapter = new HelpSideBarAdapter(app, app.getMemberProfile().getHelpSideBarList());
        }
        recyclerHelpSideBar.setAdapter(helpSideBarAdapter);
    }

    private void findView() {
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
        recyclerHelpSideBar = findViewById(R.id.recyclerView);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerHelpSideBar.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View itemView, int pos, int prev_position) {
                HelpSideBar helpSideBar = (HelpSideBar) helpSideBarAdapter.getItem(pos);
                // Items whose title is empty are ignored, so a row with no title does nothing when
                // tapped.
                if (helpSideBar != null && helpSideBar.getTitle().length() > 0) {
                    setHelpSideBarAction(helpSideBar);
                }

            }
        });
    }

    private void setHelpSideBarAction(HelpSideBar helpSideBar) {
        Intent intent;
        Bundle mBundle;
        // An item with a customer service id always opens the trip list
        if (helpSideBar.getCsId().length() > 0) {
            intent = new Intent(this, MenuHelpTravelDetail.class);
            mBundle = new Bundle();
            // The item URL goes out as "csd". MenuHelpTravelDetail prefers it to the dispatch
            // settings URL when it is not empty.
            mBundle.putString("csd", helpSideBar.getUrl());
            mBundle.putString("csid", helpSideBar.getCsId());
            intent.putExtras(mBundle);
            startActivity(intent);
            return;
        }
        // Only typeSetting values 2, 3 and 4 do anything. Any other value falls through to default
        // and the tap has no effect.
        switch (helpSideBar.getTypeSetting()) {
            case 2:
                // An empty pageId does nothing, and a pageId not listed below reaches default and
                // does nothing either.
                if (!"".equals(helpSideBar.getPageId())) {
                    String par = helpSideBar.getPageId();
                    switch (par) {
                        case "opencoupon":
                            // opencoupon and chkcoupon open the same screen and differ only in the
                            // int argument: 0 here and 1 for chkcoupon.
                            UiHelper.toMenuEnterCoupon(app, this, 0, "");
                            break;
                        case "chkcoupon":
                            UiHelper.toMenuEnterCoupon(app, this, 1, "");
                            break;
                        case "voucherCharge":
                            UiHelper.toPrePaySigning(app, this);
                            break;
                        case "setcredit":
                            UiHelper.toSetCredit(app, this);
                            break;
                        case "csphone":
                            // When the appTypeNew string is "173" or "123", the phone entry
                            // returns at once and no call or permission request happens.
                            if ("173".equals(this.getString(R.string.appTypeNew)) || "123".equals(this.getString(R.string.appTypeNew))) {
                                return;
                            }
                            // Without phone permission this only asks for it. The dial is not
                            // retried here, so the user has to tap the item again after granting
                            // permission.
                            if (checkPhonePermission()) {
                                UiHelper.doDialAction(this, app.getDispatchSettings().getCsPhone(), "9");
                            } else {
                                requestPhonePermission();
                            }
                            break;
                        case "setemail":
                            UiHelper.toSetEmail(app, this);
                            break;
                        case "referpage":
                            UiHelper.toMenuShareCoupon(app, this);
                            break;
                        case "chatroom":
                            // The chat list opens only when chat history has at least one entry.
                            // With no history, a dialog appears instead, and its single button
                            // just dismisses it.
                            if (ChatPreferences.getHistoryList().size() > 0) {
                                intent = new Intent(this, ChatListActivity.class);
                                mBundle = new Bundle();
                                mBundle.putBoolean("fromChatRoom", false);
                                intent.putExtras(mBundle);
                                startActivity(intent);
                            } else {
                                JDialog.showDialog(this, getString(R.string
                                                .note), getString(R.string
                                                .chatting_room_list_no_record),
                                        -1, getString(R.string.iknow), new
                                                DialogInterface
                                                        .OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                if (helpSideBar.getUrl().length() > 0) {
                    // Parsing, then buildUpon, then build adds no parameters. The external viewer
                    // gets the same URI that setCsdUrl returned.
                    Uri.Builder uriBuilder = Uri.parse(setCsdUrl(helpSideBar)).buildUpon();
                    intent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
                    startActivity(intent);
                }
                break;
            case 4:
                if (helpSideBar.getUrl().length() > 0) {
                    MWebView.open(this, helpSideBar.getTitle(), setCsdUrl(helpSideBar));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Query parameters are appended only when both the URL and the csId are non-empty.
     * setHelpSideBarAction returns early for any item with a csId, so for types 3 and 4 this
     * always gets an empty csId and returns the raw URL. With the URL "/cs" and csId "7", the
     * result is "/cs?AppId=…&Phone=…&Name=…&Mail=…&CsId=7&WorkorderId=". Mail is empty unless the
     * address is confirmed, and Name joins family name and given name with no separator.
     */
    private String setCsdUrl(HelpSideBar helpSideBar) {
        if (helpSideBar != null && helpSideBar.getUrl().length() > 0 && helpSideBar
                .getCsId().length() > 0) {
            return Uri.parse(helpSideBar.getUrl()).buildUpon()
                    .appendQueryParameter("AppId", getString(R.string.appTypeNew))
                    .appendQueryParameter("Phone", app.getPhone())
                    .appendQueryParameter("Name", app.getMemberProfile().getFamilyName() + app.getMemberProfile().getName())
                    .appendQueryParameter("Mail", app.getMemberProfile().isMailConfirm() ? app.getMemberProfile().getMail() : "")
                    .appendQueryParameter("CsId", helpSideBar.getCsId())
                    .appendQueryParameter("WorkorderId", "")
                    .build().toString();

        }
        return helpSideBar.getUrl();
    }
}
