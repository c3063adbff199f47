/*
 * Lists the Business entries from the "business" extra as tappable tiles placed two per row. The
 * tile whose fleet id equals the "selectedBusiness" extra is marked with a check image. Tapping a
 * tile returns RESULT_OK with that tile's list index under "businessIndex", added to the Intent
 * that started the screen, and then closes it. The close button finishes without setting a result.
 */
package com.obtetec.gettaxi.dispatch;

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
    private MtaxiButton btnClose;
    private LinearLayout carKind;

    /**
     * Holds the row currently being filled. It carries over from one loop pass to the next, and
     * init replaces it with a new row at each even index.
     */
    private LinearLayout tmpLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
        // The extra must be a serialized ArrayList of Business, since the loop below calls size on
        // it.
        ArrayList<Business> business = (ArrayList<Business>) getIntent().getSerializableExtra("business");
        final String selectedBusiness = getIntent().getStringExtra("selectedBusiness");

        for (int i = 0 ; i < business.size() ; i++) {
            final Business busines = business.get(i);
            // The tile is inflated without a parent, so the layout params on its root are not
            // applied; the next line sets them for the row instead.
            View v = getLayoutInflater().inflate(R.layout.cartype, null);
            // A width of 0 with weight 1 splits each row evenly between its tiles. A single tile
            // in the last row of an odd-length list takes the full width.
            v.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

            final TextView carname = (TextView)v.findViewById(R.id.carname);
            final TextView cartitle = (TextView)v.findViewById(R.id.cartitle);
            final ImageView imgok = (ImageView)v.findViewById(R.id.ImOk);
            carname.setText(busines.getTitle());
            cartitle.setText(busines.getTitle());
            // Calls equals on the fleet id, so it must not be null. A null selectedBusiness simply
            // matches no tile.
            if (busines.getBfleetId().equals(selectedBusiness))
                imgok.setVisibility(View.VISIBLE);
            else
                imgok.setVisibility(View.INVISIBLE);

            // Copies the index into an effectively final local, so each listener captures its own
            // tile's index.
            final int finalI = i;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the incoming Intent as the result, so its original extras, the
                    // business list included, go back along with the chosen index.
                    final Intent intent = getIntent();
                    final Bundle b = new Bundle();
                    b.putInt("businessIndex", finalI);
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            // Example: five entries start rows at i = 0, 2 and 4, holding tiles 0–1, tiles 2–3,
            // and tile 4 alone.
            if (i % 2 == 0) {
                tmpLinearLayout = new LinearLayout(this);
                tmpLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tmpLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                carKind.addView(tmpLinearLayout);
            }

            tmpLinearLayout.addView(v);
        }
    }
}
