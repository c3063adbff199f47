/*
 * Loads the user's signing authorizations with GetSigningAuthState on a new single-thread executor
 * while a loading dialog is shown. The result is filtered before display: the list is shown
 * through SigningAuthAdapter, or a placeholder text when nothing is left, and a null result gets a
 * no-response dialog. The open button, or launch extras holding both "page" and "ppecomid", start
 * MenuPayOpenSigning with request code 1. When that returns RESULT_OK, this screen passes
 * RESULT_OK to its own caller and closes.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.SigningAuthAdapter;
import com.obtetec.gettaxi.asynctask.GetSigningAuthState;
import com.obtetec.gettaxi.data.SigningAuth;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class MenuPaySigningAuth extends ModuleActivity {

    public MtaxiButton btnBack, btnOpenSigning;
    public ListView listAuth;
    public TextView textNone;

    public SigningAuthAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_pay_signing_auth);

        // findView must run before setListener and init, because both use the view fields it
        // fills.
        findView();
        setListener();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is used by both launches of MenuPayOpenSigning, so a successful result
        // from either is forwarded to the caller instead of reloading the list.
        if(requestCode == 1 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    private void findView(){
        btnBack = findViewById(R.id.btn_back);
        btnOpenSigning = findViewById(R.id.btn_open_signing);

        listAuth = findViewById(R.id.list_auth);

        textNone = findViewById(R.id.text_none_signing);
    }

    private void setListener(){
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnOpenSigning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuPaySigningAuth.this, MenuPayOpenSigning.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    private void init(){
        // The query is asynchronous and starts first, so it still fills this screen when the
        // extras below open the next screen on top of it right away.
        getAuthState();

        Bundle bundle = getIntent().getExtras();
        // Both keys must be present, and the whole bundle is copied onto the forwarded intent,
        // including any other extras.
        if(bundle != null && bundle.containsKey("page") && bundle.containsKey("ppecomid")){
            Intent intent = new Intent(MenuPaySigningAuth.this, MenuPayOpenSigning.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
        }
    }


    // 取得代扣授權狀態
    public final void getAuthState(){
        // The callback cancels this loading dialog on both the null and the non-null branch.
        JDialog.showLoading(this);

        new GetSigningAuthState(app, new OnTaskCompleted<ArrayList<SigningAuth>>() {
            @Override
            public void onTaskCompleted(ArrayList<SigningAuth> arrayList) {
                // A null list leaves the current list and placeholder visibility as they were and
                // only shows the message.
                if(arrayList == null){
                    JDialog.showDialog(
                            MenuPaySigningAuth.this,
                            null,
                            app.getString(R.string.no_resp),
                            DialogInterface.BUTTON_POSITIVE,
                            app.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }
                    );
                } else {
                    ArrayList<SigningAuth> filtered = filterSigning(arrayList);
                    // Placeholder and list are toggled as a pair, so exactly one of them is
                    // visible after each non-null result.
                    if(filtered.size() > 0) {
                        textNone.setVisibility(View.GONE);
                        listAuth.setVisibility(View.VISIBLE);
                        setList(filtered);
                    } else {
                        textNone.setVisibility(View.VISIBLE);
                        listAuth.setVisibility(View.GONE);
                    }
                }

                JDialog.cancelLoading();
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    // 設定清單
    public final void setList(ArrayList<SigningAuth> arrayList){
        // Each call builds a new adapter that replaces any earlier one, rather than updating it.
        adapter = new SigningAuthAdapter(this, arrayList);
        listAuth.setAdapter(adapter);
    }

    /**
     * Returns a new list with every entry whose bill type is neither "5" nor "4", in the original
     * order. Null or empty input gives an empty list, never null. Example: types "1", "4", "2"
     * give the entries "1" and "2".
     */
    private ArrayList<SigningAuth> filterSigning(ArrayList<SigningAuth> arrayList){
        ArrayList<SigningAuth> list = new ArrayList<>();

        if(arrayList != null && arrayList.size() > 0){
            for(SigningAuth auth : arrayList){
                if(!auth.getBillType().equals("5") && !auth.getBillType().equals("4"))
                    list.add(auth);
            }
        }

        return list;
    }
}
