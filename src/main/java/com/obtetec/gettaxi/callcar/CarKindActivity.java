/*
 * Lists the business options passed in the "business" extra as tappable tiles, two per row, and
 * returns the tapped tile's position to the caller. Each tile shows the business title, plus a
 * check mark when its fleet id equals the "selectedBusiness" extra. A tap puts "businessIndex"
 * into the launching intent and finishes with RESULT_OK. The close button finishes without setting
 * a result.
 */
package com.obtetec.gettaxi.callcar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.Business;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;

public class CarKindActivity extends ModuleActivity {

    public MtaxiButton btnClose;
    public LinearLayout carKind;
    /**
     * Holds the row currently being filled. init replaces it on every even index, so it only
     * refers to the right row inside the loop.
     */
    public LinearLayout tmpLinearLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_kind_backup);


        findView();
        setListener();
        init();
    }


    private void findView() {
        btnClose = findViewById(R.id.btn_close);

        carKind = findViewById(R.id.cart_kind);
    }


    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void init() {

        // The cast is unchecked. An absent extra gives null, and the null and size check below
        // then leave the container empty.
        ArrayList<Business> business = (ArrayList<Business>) getIntent().getSerializableExtra("business");
        String selectedBusiness = getIntent().getStringExtra("selectedBusiness");


        if (business != null && business.size() > 0) {
            for (int i = 0; i < business.size(); i++) {

                Business tmpBusiness = business.get(i);

                View view = getLayoutInflater().inflate(R.layout.cartype, null);
                // A width of 0 with weight 1 makes the tiles in one row split the row's width
                // equally.
                view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));


                TextView carName = view.findViewById(R.id.carname);
                TextView cartTitle = view.findViewById(R.id.cartitle);
                ImageView ImOk = view.findViewById(R.id.ImOk);

                carName.setText(tmpBusiness.getTitle());
                cartTitle.setText(tmpBusiness.getTitle());
                // equals is called on the business's own id, so a null selectedBusiness just hides
                // every check mark.
                ImOk.setVisibility(tmpBusiness.getBfleetId().equals(selectedBusiness) ? View.VISIBLE : View.INVISIBLE);

                // The loop variable is copied into a final local so the anonymous listener can
                // capture this tile's own position.
                final int index = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity's own launching intent is reused as the result data, so the
                        // caller gets back its original extras plus businessIndex.
                        Intent intent = getIntent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("businessIndex", index);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

                // two car kinds per row
                if (i % 2 == 0) {
                    tmpLinearLayout = new LinearLayout(this);

                    LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    tmpLinearLayout.setLayoutParams(layoutParams);
                    tmpLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    carKind.addView(tmpLinearLayout);
                }

                tmpLinearLayout.addView(view);


            }
        }
    }


}
