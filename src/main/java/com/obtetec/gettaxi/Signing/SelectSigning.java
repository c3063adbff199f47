/*
 * Lists PaySigningBean entries so the user can pick one, then passes the choice to a registered
 * Callback and closes. Arguments must hold the current bean under "signing" and the candidates
 * under "signing_list". init hides the apply button, swaps the title for mode "4" and builds
 * SigningAdapter with the current bean's signing number. Views are bound and listeners attached
 * before init runs; the listeners reach the adapter only on click.
 */
package com.obtetec.gettaxi.Signing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.SigningAdapter;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

public class SelectSigning extends BaseFragment{
    public MtaxiButton btnClose;
    public MtaxiButton btnApply;
    public ClickableRecyclerView listSigning;
    public TextView textTitle;
    public SigningAdapter signingAdapter;
    public Callback callback;
    public PaySigningBean paySigningBean;

    public SelectSigning() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_select_signing, container, false);
        findView(view);
        setListener();
        init();
        return super.onCreateView(view);
    }

    private void findView(View view) {
        btnClose = (MtaxiButton) view.findViewById(R.id.btn_close);
        textTitle = (TextView) view.findViewById(R.id.title);
        listSigning = (ClickableRecyclerView) view.findViewById(R.id.list_signing);
        btnApply = (MtaxiButton) view.findViewById(R.id.btn_apply);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listSigning.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int type) {
                if(callback != null) {
                    callback.callback(signingAdapter.getItem(position));
                    finish();
                }
            }
        });
    }

    private void init() {
        // view_select_signing is also used by SelectSigningCompany, which uses the apply button;
        // here it is hidden in every case, even when the fragment then finishes.
        btnApply.setVisibility(View.GONE);
        Bundle bundle = getArguments();
        if(bundle == null || !bundle.containsKey("signing")){
            finish();
            return;
        }else{
            paySigningBean = (PaySigningBean) bundle.getSerializable("signing");

            // Only mode "4" changes the title. Any other mode keeps the title from the layout.
            if(paySigningBean.getMode().equals("4")){
                textTitle.setText(app.getString(R.string.reimburse_edit_title));
            }

            // The candidate list comes from a second key, "signing_list". The current bean's
            // signing number is passed alongside it.
            signingAdapter = new SigningAdapter(activity, (ArrayList<PaySigningBean>) bundle.getSerializable("signing_list"), paySigningBean.getSigningNo());
            listSigning.setAdapter(signingAdapter);
        }
    }

    public void setCallback(Callback callback){ this.callback = callback;}

    /**
     * Receives the bean for the tapped row, just before the fragment finishes.
     */
    public interface Callback{
        void callback(PaySigningBean signingBean);
    }
}
