/*
 * Shows the user's favorite places and lets a tap either open the place's detail screen (mode 0)
 * or return the place to the caller (mode 1). Before listing, `init` imports the "home", "company"
 * and "self" categories from the server. It imports only those not yet marked done in the
 * "PickTeam" preferences, writing results to the local `FavoriteDb`. A `CountDownLatch` of three
 * is counted down once per category, either when its task completes or at once if it was already
 * imported. A background thread waits on it and then builds the list on the UI thread. Results
 * from the new-favorite screen (request 0) and the detail screen (request 5) refresh the list and
 * pass `RESULT_OK` back to this screen's caller.
 */
package com.obtetec.gettaxi.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.FavoriteAdapter;
import com.obtetec.gettaxi.asynctask.FavoriteGet;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.database.FavoriteDb;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class FavoritePlace extends ModuleActivity {

    public MtaxiButton btnBack;
    public MtaxiButton btnNewFavorite;
    public ClickableRecyclerView listFavorite;
    public FavoriteAdapter adapter;
    public int mode;
    public FavoriteGet getFavoriteHome;
    public FavoriteGet getFavoriteCompany;
    public FavoriteGet getFavoriteSelf;
    public CountDownLatch countDownLatch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favor_place);
        findView();
        setListener();
        init();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getFavoriteHome != null && getFavoriteHome.getStatus() == AsyncTask.Status.RUNNING) {
            getFavoriteHome.cancel(true);
        }
        if (getFavoriteCompany != null && getFavoriteCompany.getStatus() == AsyncTask.Status.RUNNING) {
            getFavoriteCompany.cancel(true);
        }
        if (getFavoriteSelf != null && getFavoriteSelf.getStatus() == AsyncTask.Status.RUNNING) {
            getFavoriteSelf.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    setList();
                    setResult(RESULT_OK);
                    // After a new favorite is added, `init` also rebuilds the adapter and reruns
                    // the import check. The list is therefore built once now and again after the
                    // latch opens.
                    init();
                }
                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    setList();
                    setResult(RESULT_OK);
                }
                break;
            default:
                break;
        }
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_close);
        btnNewFavorite = findViewById(R.id.btn_new_favorite);
        listFavorite = findViewById(R.id.list_favorite);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnNewFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FavoritePlace.this, FavoriteNew.class);
                FavoritePlace.this.startActivityForResult(intent, 0);
            }
        });
        listFavorite.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int type) {

                switch (mode) {
                    case 0:
                        Intent intent = new Intent(FavoritePlace.this, FavoriteDetail.class);
                        Bundle bundle = new Bundle();
                        // Position indexes the adapter's current list. In mode 0 that list holds
                        // only local favorites, because the profile addresses are added only in
                        // mode 1.
                        bundle.putSerializable("favorite", adapter.getItem(position));
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 5);
                        break;
                    case 1:
                        Intent intent1 = new Intent();
                        Bundle bundle1 = new Bundle();
                        bundle1.putSerializable("favorite", adapter.getItem(position));
                        intent1.putExtras(bundle1);
                        setResult(RESULT_OK, intent1);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void init() {

        // When the caller gives no mode, it defaults to 0, the detail-screen behaviour.
        mode = getIntent().getIntExtra("mode", 0);
        adapter = new FavoriteAdapter(this);
        listFavorite.setAdapter(adapter);

        // One `FavoriteDb` instance is shared by all three callbacks; each opens and closes it
        // around its own inserts.
        FavoriteDb favoriteDb = new FavoriteDb(this);
        SharedPreferences sharedPreferences = getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
        boolean getHomeFavorite = sharedPreferences.getBoolean("is_get_home_favorite", false);
        boolean getCompanyFavorite = sharedPreferences.getBoolean("is_get_company_favorite", false);
        boolean getSelfFavorite = sharedPreferences.getBoolean("is_get_self_favorite", false);
        // The count of 3 matches the three categories, and each `if`/`else` pair below counts down
        // exactly once.
        countDownLatch = new CountDownLatch(3);

        if (!getHomeFavorite) {
            getFavoriteHome = new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> result) {

                    if (result != null) {
                        // The done flag is set only for a non-null result, so a failed fetch is
                        // retried on the next `init`. An empty but non-null list still marks the
                        // category done.
                        FavoritePlace.this.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putBoolean("is_get_home_favorite", true).apply();
                        if (result.size() > 0) {
                            favoriteDb.open();
                            // For "home" and "company" only the first returned entry is stored.
                            // The "self" branch below stores every entry.
                            favoriteDb.insert(result.get(0).getName(), result.get(0).getAddress());
                            favoriteDb.close();
                        }
                    }
                    countDownLatch.countDown();
                }
            });

            getFavoriteHome.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "home");
        } else {
            countDownLatch.countDown();
        }

        if (!getCompanyFavorite) {
            getFavoriteCompany = new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> result) {

                    if (result != null) {
                        FavoritePlace.this.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putBoolean("is_get_company_favorite", true).apply();
                        if (result.size() > 0) {
                            favoriteDb.open();
                            favoriteDb.insert(result.get(0).getName(), result.get(0).getAddress());
                            favoriteDb.close();
                        }
                    }
                    countDownLatch.countDown();
                }
            });


            getFavoriteCompany.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "company");
        } else {
            countDownLatch.countDown();
        }

        if (!getSelfFavorite) {
            getFavoriteSelf = new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> result) {

                    if (result != null) {
                        FavoritePlace.this.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putBoolean("is_get_self_favorite", true).apply();

                        if (result.size() > 0) {
                            favoriteDb.open();
                            for (int i = 0; i < result.size(); i++) {
                                favoriteDb.insert(result.get(i).getName(), result.get(i).getAddress());
                            }
                            favoriteDb.close();
                        }
                    }
                    countDownLatch.countDown();
                }
            });

            getFavoriteSelf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "self");
        } else {
            countDownLatch.countDown();
        }

        // The wait runs on its own thread because `await` blocks. An interrupt is swallowed, and
        // the list is still built on the UI thread afterwards.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    countDownLatch.await();
                } catch (Exception ignore) {}
                FavoritePlace.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setList();
                    }
                });
            }
        }.start();

    }

    private void setList() {

        ArrayList<FavoriteBean> favoriteBeans = FavoriteBean.getFavoriteList(this);
        // Capacity is the profile address count plus the local count; for example, 2 and 5 give 7.
        // In mode 0 only the local part is filled, and the capacity is just a starting size.
        ArrayList<FavoriteBean> list = new ArrayList<>(app.getMemberProfile().getAddress().size() + favoriteBeans.size());
        // In mode 1 the member profile's addresses come first, ahead of any saved favorites.
        if (mode == 1)
            list.addAll(app.getMemberProfile().getAddress());
        // With an empty local table, the "self" list is fetched from the server. A non-empty result
        // is shown, the local table is cleared, all three flags are reset and init reruns, so
        // every category is imported again. A null or empty result leaves the list as it is.
        if (favoriteBeans.size() == 0) {
            getFavoriteSelf = new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> result) {

                    if (result != null && result.size() > 0) {
                        list.addAll(result);
                        // The fetched entries are appended to the same `list` given to the adapter
                        // below, so the adapter is set again with the longer list.
                        adapter.setList(list);

                        FavoriteDb favoriteDb = new FavoriteDb(FavoritePlace.this);
                        favoriteDb.open();
                        favoriteDb.deleteAll();
                        favoriteDb.close();

                        FavoritePlace.this.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putBoolean("is_get_home_favorite", false).apply();
                        FavoritePlace.this.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putBoolean("is_get_company_favorite", false).apply();
                        FavoritePlace.this.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putBoolean("is_get_self_favorite", false).apply();
                        // Rerunning `init` replaces the adapter. With all three flags now false,
                        // every category is fetched again into the emptied table, and the list is
                        // rebuilt once the latch opens.
                        FavoritePlace.this.init();

                    }
                }
            });

            // This fetch runs on its own new single-thread executor, apart from the pool used by
            // the three `init` imports.
            getFavoriteSelf.executeOnExecutor(Executors.newSingleThreadExecutor(), "self");
        } else {
            list.addAll(favoriteBeans);
        }
        // The adapter gets the list at once. When the local table is empty, that list holds only
        // the profile addresses (mode 1) or nothing (mode 0) until the server fetch above returns.
        adapter.setList(list);
    }
}
