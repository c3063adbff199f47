/*
 * Runs the card picker for a reimbursement signing. onCreate reads the preselected id, binds the
 * views and their listeners, then fills the list. selectedCardId is the state that the list load
 * and the add-card return share. A card added through PayNewCreditCard therefore comes back as the
 * new mark, and the list is read again from the pay database.
 */
package com.obtetec.gettaxi.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.PayCardAdapter;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;

/**
 * Picks the credit card a reimbursement signing is charged to. Lists the stored, checked credit
 * cards with "selected_card_id" marked; a tap answers RESULT_OK with the card under
 * "selectedCreditCard" (and its id under "card_id"). A card added here is marked at once.
 */
public class ReimburseActivity extends ModuleActivity {
    /**
     * Request code for PayNewCreditCard. onActivityResult acts only on this code, so results of
     * other requests leave the list alone.
     */
    public final static int NEWCREDITCARD = 100;

    public MtaxiButton btnClose;
    public MtaxiButton btnNewCreditCard;
    public ListView listViewCreditCard;
    public String selectedCardId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reimburse);
        // Read before setCreditCardList runs, since the adapter is built with this id.
        selectedCardId = getIntent().getStringExtra("selected_card_id");
        // Views must be found before listeners are set and the adapter attached, or those calls
        // would hit null fields.
        findView();
        setListener();
        setCreditCardList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled add, or one that returns no card_id, keeps the old mark and the old list.
        if (requestCode == NEWCREDITCARD && resultCode == RESULT_OK && data != null && data.hasExtra("card_id")) {
            selectedCardId = data.getStringExtra("card_id");
            // Rebuilds the adapter so the new card shows up already marked, without the user
            // tapping it.
            setCreditCardList();
        }
    }

    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        btnNewCreditCard = findViewById(R.id.btn_new_credit_card);
        listViewCreditCard = findViewById(R.id.list_credit_card);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnNewCreditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(ReimburseActivity.this, PayNewCreditCard.class), NEWCREDITCARD);
            }
        });
        listViewCreditCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast relies on PayCardAdapter giving back the PayCardBean of the tapped row.
                PayCardBean payCardBean = (PayCardBean) adapterView.getItemAtPosition(i);
                Intent intent = new Intent();
                intent.putExtra("card_id", payCardBean.getId());
                intent.putExtra("selectedCreditCard", payCardBean);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Only credit cards: a reimbursement cannot be charged to a wallet.
     */
    private void setCreditCardList() {
        ArrayList<String> cardTypes = new ArrayList<>();
        cardTypes.add("creditcard");

        // The database is opened only for this one query and closed right after it, before the
        // adapter is built.
        PayDB db = new PayDB(this);
        db.open();
        ArrayList<PayCardBean> creditCardList = db.getCreditCardListByTypes(cardTypes);
        db.close();

        listViewCreditCard.setAdapter(new PayCardAdapter(this, creditCardList, selectedCardId));
    }
}
