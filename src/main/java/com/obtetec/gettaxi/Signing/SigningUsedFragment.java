/*
 * Shows the used QR signing items from the "usedList" argument in the same layout as the unused
 * list, without marking or clicking any item. onCreateView finds the recycler, then init builds
 * the adapter from the arguments; without that argument no adapter is set.
 */
package com.obtetec.gettaxi.Signing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.SigningSelectAdapter;
import com.obtetec.gettaxi.bean.QRSigningItem;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

public class SigningUsedFragment extends BaseFragment {

    public ArrayList<QRSigningItem> usedList;

    public SigningSelectAdapter signingSelectAdapter;

    public ClickableRecyclerView listSigning;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signing, container, false);
        findView(view);
        setListener();
        init();
        return super.onCreateView(view);
    }

    private void findView(View view) {
        listSigning = view.findViewById(R.id.recycler);
    }

    /**
     * No listeners are attached, so list items do not react to clicks.
     */
    private void setListener() {

    }

    private void init() {
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            if(bundle.containsKey("usedList")) {
                usedList = (ArrayList<QRSigningItem>)bundle.getSerializable("usedList");
                // A null selected id is passed, so no item is marked as selected.
                signingSelectAdapter = new SigningSelectAdapter(activity, usedList, null);
                listSigning.setAdapter(signingSelectAdapter);
            }
        }
    }

    /**
     * Declares no methods; nothing in this fragment uses it.
     */
    public interface Callback {

    }
}
