/*
 * Creates a favorite address: either a general entry, or the single home or company entry, chosen
 * by the "target" intent extra. The address comes from one of three picker screens, each returning
 * an "address" extra that setAddress stores and shows. For a general favorite the address is
 * handed on to FavoriteNewConfirm, and its OK result closes this screen with OK as well. For home
 * or company, this screen writes the FavoriteDb row itself, queues a remote delete and then an
 * upload, and closes.
 */
package com.obtetec.gettaxi.favorite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.FavoriteDelete;
import com.obtetec.gettaxi.asynctask.FavoriteUpdate;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.AutocompleteAddress;
import com.obtetec.gettaxi.callcar.MapEditActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.database.FavoriteDb;
import com.obtetec.gettaxi.menu.HistoryRecent;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FavoriteNew extends BaseActivity {
    public MtaxiButton btnClose, btnComplete, btnHistory, btnMap;
    public TextView textTitle, textAddress;

    /**
     * Chosen address; stays null until a picker or a stored home or company entry supplies one,
     * and saving is refused while it is null.
     */
    public Address address;
    /**
     * Read once in init from the "target" extra, which defaults to 0 when absent.
     */
    public int target;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_favorite);
        findView();
        setListener();
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0: // FavoriteNewConfirm
                if (resultCode == RESULT_OK) {
                    // The confirm screen reported success, so this screen also closes with OK; any
                    // other result leaves it open for another try.
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case 1: // AutocompleteAddress
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // setAddress ignores a null extra, so a result without an address keeps
                        // the current one.
                        setAddress((Address) data.getSerializableExtra("address"));
                    }
                }
                break;
            case 2: // HistoryRecent
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        setAddress((Address) data.getSerializableExtra("address"));
                    }
                }
                break;
            case 3: // MapEditActivity
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        setAddress((Address) data.getSerializableExtra("address"));
                    }
                }
                break;
        }
    }

    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        textTitle = findViewById(R.id.title);
        btnComplete = findViewById(R.id.btn_complete);
        textAddress = findViewById(R.id.text_address);
        btnHistory = findViewById(R.id.btn_history);
        btnMap = findViewById(R.id.btn_map);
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
                if (address == null) {
                    JDialog.showDialog(FavoriteNew.this, app.getString(R.string.note), app.getString(R.string.address_failed), -1);
                    return;
                }
                // target: 0 = general favorite, 1 = home, 2 = company
                switch (target) {
                    case 0:
                        Intent intent = new Intent(FavoriteNew.this, FavoriteNewConfirm.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("address", address);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 0);
                        break;
                    case 1:
                    case 2:
                        FavoriteBean f;
                        if (target == 1) {
                            f = FavoriteBean.getFavoriteHome(FavoriteNew.this);
                        } else {
                            f = FavoriteBean.getFavoriteCompany(FavoriteNew.this);
                        }
                        // The stored name is the localized home or company label rather than
                        // anything the user typed.
                        String name = target == 1 ? app.getString(R.string.favorite_home) : app.getString(R.string.favorite_company);
                        FavoriteDb db = new FavoriteDb(FavoriteNew.this);
                        db.open();
                        // With no existing home or company entry a new row is inserted; otherwise
                        // the existing row is updated by its id. Both paths then start the same
                        // remote delete and upload, in that order on one shared executor.
                        Executor remote = Executors.newSingleThreadExecutor();
                        if (f == null) {
                            db.insert(name, address);
                            db.close();
                            // Both remote beans are built from the new name and address, never
                            // from f, so the same pair of calls runs whether or not an entry
                            // existed.
                            new FavoriteDelete(app).executeOnExecutor(remote, new FavoriteBean("", name, address));
                            new FavoriteUpdate(app).executeOnExecutor(remote, new FavoriteBean("", name, address));
                            // RESULT_OK is set and the screen closes without waiting for the
                            // queued remote tasks.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            db.updateById(f.getId(), name, address);
                            db.close();
                            new FavoriteDelete(app).executeOnExecutor(remote, new FavoriteBean("", name, address));
                            new FavoriteUpdate(app).executeOnExecutor(remote, new FavoriteBean("", name, address));
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;
                }
            }
        });
        textAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FavoriteNew.this, AutocompleteAddress.class);
                Bundle bundle = new Bundle();
                // Passes the current address, possibly null, to the picker as its starting value.
                bundle.putSerializable("address", address);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        });
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FavoriteNew.this, HistoryRecent.class);
                startActivityForResult(intent, 2);
            }
        });
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FavoriteNew.this, MapEditActivity.class);
                Bundle bundle = new Bundle();
                // With no address yet, the extras bundle is left empty.
                if (address != null) {
                    bundle.putSerializable("address", address);
                }
                intent.putExtras(bundle);
                startActivityForResult(intent, 3);
            }
        });
    }

    private void init() {
        Intent intent = getIntent();
        // Example: with target 1 and a stored home entry, the title reads as a change of home and
        // its address is prefilled; with no home entry, only the new-home title is set and address
        // stays null.
        target = intent.getIntExtra("target", 0);
        switch (target) {
            case 0:
                break;
            case 1:
            case 2:
                FavoriteBean f;
                if (target == 1) {
                    f = FavoriteBean.getFavoriteHome(FavoriteNew.this);
                    if (f == null) {
                        textTitle.setText(app.getString(R.string.favorite_new_home));
                    } else {
                        textTitle.setText(app.getString(R.string.favorite_change_home));
                        setAddress(f.getAddress());
                    }
                } else {
                    f = FavoriteBean.getFavoriteCompany(FavoriteNew.this);
                    if (f == null) {
                        textTitle.setText(app.getString(R.string.favorite_change_company));
                    } else {
                        textTitle.setText(app.getString(R.string.favorite_change_company));
                        setAddress(f.getAddress());
                    }
                }
                break;
        }
    }

    private void setAddress(Address a) {
        if (a != null) {
            address = a;
            // Prefers the localized display text; when that text has length 0, it falls back to
            // getDisplay.
            textAddress.setText(address.getLocaleDisplay().length() > 0 ? address.getLocaleDisplay() : address.getDisplay());
        }
    }
}
