/*
 * Shows the member's phone number, the home and company favorites, and links to the profile, the
 * favorite places list and a language picker. Home and company are read from the local
 * FavoriteBean store first. When none is stored, a FavoriteGet task with "home" or "company"
 * fetches it, and its first entry fills the labels. Editing home or company in FavoriteNew returns
 * with request code 0 or 1, and a RESULT_OK makes this screen reread the local store. Picking a
 * language saves the choice, clears the locale preferences, re-inits the locale and restarts the
 * app at PickTeam.
 */
package com.obtetec.gettaxi.menu;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.adapter.ListSelectAdapter;
import com.obtetec.gettaxi.asynctask.FavoriteGet;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.favorite.FavoriteNew;
import com.obtetec.gettaxi.favorite.FavoritePlace;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.MtaxiConstraintLayoutButton;
import com.obtetec.gettaxi.view.MtaxiLinearLayoutButton;

import java.util.ArrayList;

public class MenuSetting extends ModuleActivity {

    public MtaxiButton btnClose;
    public TextView textPhone, textHomeTitle, textCompanyTitle, textHomeAddress, textCompanyAddress;
    public MtaxiLinearLayoutButton btnProfile;
    public MtaxiConstraintLayoutButton btnHome, btnCompany;
    public MtaxiButton btnFavorite, btnLanguageSetting;


    /**
     * Holds the dialog built on the latest language button press, so the list's click handler can
     * dismiss it.
     */
    public AlertDialog alertDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_setting);

        findView();
        setListener();
        init();
    }

    private void init(){
        // The "@phone" placeholder in the string resource is replaced with the app's phone number.
        textPhone.setText(app.getString(R.string.menu_setting_member)
                .replace("@phone", app.getPhone()));

        // 設定住家
        FavoriteBean favoriteBean = FavoriteBean.getFavoriteHome(this);
        // The local value takes precedence, and the network is asked only when nothing is stored.
        if(favoriteBean != null){
            setBtnHome(favoriteBean);
        } else {
            new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> arrayList) {
                    if(arrayList != null && arrayList.size() > 0){
                        // Only the first entry is used. A null or empty result leaves the title
                        // and address views as the layout set them.
                        FavoriteBean tmpBean = arrayList.get(0);
                        setBtnHome(tmpBean);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "home");
        }

        // 設定公司
        FavoriteBean companyBean = FavoriteBean.getFavoriteCompany(this);
        if(companyBean != null){
            setBtnCompany(companyBean);
        } else {
            // The two fetches run independently on the shared pool. Their callbacks can arrive in
            // either order, and each touches only its own views.
            new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> arrayList) {
                    if(arrayList != null && arrayList.size() > 0){
                        FavoriteBean tmpBean = arrayList.get(0);
                        setBtnCompany(tmpBean);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "company");
        }
    }

    private void findView(){
        btnClose = findViewById(R.id.btn_close);

        textPhone = findViewById(R.id.text_phone);
        textHomeTitle = findViewById(R.id.text_home_title);
        textCompanyTitle = findViewById(R.id.text_company_title);
        textHomeAddress = findViewById(R.id.text_home_address);
        textCompanyAddress = findViewById(R.id.text_company_address);

        btnProfile = findViewById(R.id.btn_profile);
        btnHome = findViewById(R.id.btn_home);
        btnCompany = findViewById(R.id.btn_company);
        btnFavorite = findViewById(R.id.btn_favorite);

        btnLanguageSetting = findViewById(R.id.btn_language_setting);
    }

    private void setListener(){
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuSetting.this, MenuMember.class);
                startActivity(intent);
            }
        });


        // 住家
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentHome = new Intent(MenuSetting.this, FavoriteNew.class);
                Bundle bundle = new Bundle();
                // Target 1 with request code 0 means home, and target 2 with request code 1 means
                // company. onActivityResult maps these codes back.
                bundle.putInt("target", 1);
                intentHome.putExtras(bundle);
                startActivityForResult(intentHome, 0);
            }
        });

        // 公司
        btnCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentCompany = new Intent(MenuSetting.this, FavoriteNew.class);
                Bundle bundle = new Bundle();
                bundle.putInt("target", 2);
                intentCompany.putExtras(bundle);
                startActivityForResult(intentCompany, 1);
            }
        });

        // 常用地點
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuSetting.this, FavoritePlace.class);
                Bundle bundle = new Bundle();
                bundle.putInt("mode", 0);
                intent.putExtras(bundle);
                // Request code 2 has no case in onActivityResult, so returning from the favorites
                // list does not change this screen.
                startActivityForResult(intent, 2);
            }
        });

        // 語言設定
        btnLanguageSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog and view are built on every press, so the language list is added to
                // a fresh layout each time.
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuSetting.this, R.style.picker_dialog);
                View view2 = getLayoutInflater().inflate(R.layout.item_booking_dialog, null);
                builder.setView(view2);

                setSelectList(view2);
                alertDialog = builder.create();
                alertDialog.show();

                // The size is set after show(), so the dialog spans the full width and wraps its
                // height.
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 0 home 1 company
        switch (requestCode){
            case 0:
                // Only RESULT_OK triggers a reread, and the new value comes from the local store,
                // not from the returned intent.
                if(resultCode == RESULT_OK){
                    FavoriteBean favoriteBean = FavoriteBean.getFavoriteHome(this);
                    if(favoriteBean != null){
                        setBtnHome(favoriteBean);
                    }
                }
                break;
            case 1:
                if(resultCode == RESULT_OK){
                    FavoriteBean favoriteBean = FavoriteBean.getFavoriteCompany(this);
                    if(favoriteBean != null){
                        setBtnCompany(favoriteBean);
                    }
                }
                break;
        }
    }

    private void setBtnHome(FavoriteBean bean){
        textHomeTitle.setText(bean.getName());
        textHomeAddress.setText(bean.getAddress().getDisplay());
        // The address line becomes visible only once a favorite has been set, whether from the
        // store or from the fetch.
        textHomeAddress.setVisibility(View.VISIBLE);
    }

    private void setBtnCompany(FavoriteBean bean){
        textCompanyTitle.setText(bean.getName());
        textCompanyAddress.setText(bean.getAddress().getDisplay());
        textCompanyAddress.setVisibility(View.VISIBLE);
    }

    public final void setSelectList(View view){
        ((TextView) view.findViewById(R.id.dialog_title)).setText(btnLanguageSetting.getText());
        // The OK button is hidden because tapping a list item applies the choice at once.
        view.findViewById(R.id.btn_dialog_ok).setVisibility(View.GONE);
        ListView listView = new ListView(this);
        // The preselected row is 1 when the current locale equals LOCALE_EN, otherwise 0. The
        // array order must match the positions saved on click.
        listView.setAdapter(new ListSelectAdapter(this, R.layout.item_select_array, getResources().getStringArray(R.array.language_setting_array),
                app.getLocaleStr().equals(TaxiApp.LOCALE_EN) ? 1 : 0));
        listView.setDivider(null);
        ((ViewGroup) view.findViewById(R.id.layout_dialog)).addView(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                alertDialog.dismiss();
                // 0 繁體中文 1 English: the strings downloaded for the old one go, the login gets those of the new one
                getSharedPreferences("PickTeam", MODE_PRIVATE).edit().putInt("language_setting", position).commit();
                // commit() writes synchronously, so both preference changes are on disk before
                // initLocale runs and the task restarts.
                TaxiApp.getLocaleSharedPreferences().edit().clear().commit();
                app.initLocale();
                // finishAffinity closes this activity and those below it in the task with the same
                // affinity, so PickTeam starts from scratch and every screen is rebuilt in the new
                // language.
                finishAffinity();
                startActivity(new Intent(MenuSetting.this, PickTeam.class));
            }
        });
    }

}
