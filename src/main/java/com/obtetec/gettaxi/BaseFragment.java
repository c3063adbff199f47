/*
 * Base for the app's fragments. On attach it binds the hosting BaseActivity and the TaxiApp
 * application into public fields, which subclasses and the helpers here use, and it logs each
 * lifecycle step under the "lifecycle" tag. It keeps show/hide state across recreation:
 * onSaveInstanceState saves a "hidden" flag, and onViewStateRestored replays it as a hide or show
 * transaction. Hide and show are also mapped to onPause and onResume. The navigation helpers push
 * fragments into a fixed container on the back stack, and finish either pops one entry or closes
 * the activity. The permission helpers request only what is not yet granted.
 */
package com.obtetec.gettaxi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * 所有 Fragment 的抽象 Class
 */
public abstract class BaseFragment extends Fragment {

    /**
     * 所屬 Activity
     */
    public BaseActivity activity;
    public TaxiApp app;



    //region Life Cycle
    @Override
    public void onAttach(Context context) {
        Log.i("lifecycle", this.toString() + " onAttach");
        super.onAttach(context);
        // activity and app stay null until this runs. The casts throw ClassCastException if the
        // host activity is not a BaseActivity or the application is not a TaxiApp.
        this.activity = (BaseActivity) context;
        this.app = (TaxiApp) context.getApplicationContext();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i("lifecycle", this.toString() + " onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * Not a framework override: subclasses pass their inflated root through it. The touch listener
     * returns true, consuming the touch, whenever the root has no click listener. Touches on empty
     * parts of this fragment therefore stop at its root instead of reaching views laid out beneath
     * it, such as a fragment that startFragment added this one over.
     */
    public View onCreateView(@NonNull View view) {
        Log.i("lifecycle", this.toString() + " onCreateView");
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !view.hasOnClickListeners();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.i("lifecycle", this.toString() + " onActivityCreated");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.i("lifecycle", this.toString() + " onSaveInstanceState");
        // The key "hidden" must match the one read back in onViewStateRestored.
        outState.putBoolean("hidden", isHidden());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.i("lifecycle", this.toString() + " onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);

        // 對於 show/hide 的 Fragment 進行狀態還原
        if (savedInstanceState != null) {
            // Runs only on recreation; a fresh fragment gets a null bundle and no hide or show
            // transaction is issued.
            boolean isHidden = savedInstanceState.getBoolean("hidden");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (isHidden) {
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commit();
        }
    }

    @Override
    public void onStart() {
        Log.i("lifecycle", this.toString() + " onStart");

        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i("lifecycle", this.toString() + " onResume");

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i("lifecycle", this.toString() + " onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i("lifecycle", this.toString() + " onStop");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i("lifecycle", this.toString() + " onDestroy");

        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.i("lifecycle", this.toString() + " onHiddenChanged " + hidden);
        super.onHiddenChanged(hidden);

        // Hide and show transactions do not move a fragment through pause and resume. These calls
        // let subclass code in onPause and onResume react to visibility changes as well.
        if (hidden) {
            onPause();
        } else {
            onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("lifecycle", this.toString() + " onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i("lifecycle", this.toString() + " onRequestPermissionsResult");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    //endregion


    /**
     * 讓被呼叫的 Fragment 結束時，回到呼叫者
     */
    public void startFragment(Fragment fragment, String tag) {
        // Uses the standard open transition.
        startFragment(fragment, tag, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    public void startFragment(Fragment fragment, String tag, int transaction) {
        // Adds on top of the current content instead of replacing it, so the calling fragment
        // stays in the container and comes back when this entry is popped. Any exception while
        // building or committing is caught, and the fragment is then simply not shown.
        try {
            FragmentTransaction transition = getFragmentManager().beginTransaction();
            // 10000: 容器 View 的 id
            transition.add(10000, fragment, tag);
            transition.addToBackStack(fragment.getTag());
            transition.setTransition(transaction);
            transition.commit();
        } catch (Exception ex) {
        }
    }

    public void startFragmentWithAnimation(Fragment fragment, String tag, int transaction) {
        try {
            FragmentTransaction transition = getFragmentManager().beginTransaction();
            // The same slide animation serves as both enter and exit. Unlike startFragment, this
            // replaces the container's content.
            transition.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_left);
            transition.replace(10000, fragment, tag);
            transition.addToBackStack(fragment.getTag());
            transition.commit();
        } catch (Exception ex) {
        }
    }

    public void finish() {
        try {
            FragmentManager fm = getFragmentManager();
            // With an empty back stack there is nothing to return to, so the whole activity
            // closes; otherwise only the top entry is popped. A null manager, as when detached,
            // does nothing.
            if (fm != null && fm.getBackStackEntryCount() == 0) {
                activity.finish();
            } else if (fm != null) {
                fm.popBackStack();
            }
        } catch (Exception ex) {
        }
    }

    public final void getPermissions(String[] items, int requestCode) {
        // Collects only the permissions not yet granted. For example, with coarse location granted
        // and fine denied, only fine is requested. If all are granted, no request is made and
        // onRequestPermissionsResult is not called for this requestCode.
        ArrayList<String> result = new ArrayList<>();

        for (String item : items) {
            if (ContextCompat.checkSelfPermission(activity, item) != PackageManager.PERMISSION_GRANTED) {
                result.add(item);
            }
        }

        if (result.size() > 0) {
            requestPermissions(result.toArray(new String[0]), requestCode);
        }
    }

    public boolean checkPhonePermission() {
        // Checks are delegated to the hosting activity. Requests go through this fragment's
        // requestPermissions, so their results come back to its onRequestPermissionsResult.
        return activity.checkPhonePermission();
    }

    public void requestPhonePermission() {
        if (!checkPhonePermission()) {
            getPermissions(new String[]{Manifest.permission.CALL_PHONE}, 910);
        }
    }

    public boolean checkLocationPermission() {
        return activity.checkLocationPermission();
    }

    public void requestLocationPermission() {
        if (!checkLocationPermission()) {
            // Both location levels go in one request, and getPermissions drops whichever is
            // already granted.
            getPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 911);
        }
    }

    public boolean checkStoragePermission() {
        return activity.checkStoragePermission();
    }

    public void requestStoragePermission() {
        if (!checkStoragePermission()) {
            getPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 912);
        }
    }

    public boolean checkCameraPermission() {
        return activity.checkCameraPermission();
    }

}
