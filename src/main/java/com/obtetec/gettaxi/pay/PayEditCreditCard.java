/*
 * Shows one saved credit card for editing, masks its number and formats its expiry, and lets the
 * user either save a new memo or delete the card. The card arrives as the serializable extra
 * "edit_card", and the screen closes without it. Saving writes the memo through PayDB and returns
 * result code 11. Deleting asks for confirmation, starts a remote unbind task, removes the local
 * row, repoints the "id" entry in the "BankSetting" preferences and returns result code 12.
 * onCreate must look up views before init, because init writes into them.
 */
package com.obtetec.gettaxi.pay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.DeleteTapPayCardBind;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PayEditCreditCard extends ModuleActivity {
    /**
     * Card being edited, taken from the launching intent in init; both the delete and complete
     * handlers read its id, so they rely on init having found it.
     */
    public PayCardBean editCard;

    public MtaxiButton btnBack;
    public MtaxiButton btnDelete;
    public MtaxiButton btnComplete;

    public TextView textCardNo;
    public TextView textCardExp;
    public EditText editCardComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_edit_credit_card);
        this.findView();
        this.setListener();
        this.init();
    }

    private void init(){
        app = (TaxiApp)getApplicationContext();
        Intent intent = getIntent();
        editCard = (PayCardBean) intent.getSerializableExtra("edit_card");
        if(editCard != null){
            // How the number is masked depends on its length. A 15-digit number keeps its last
            // five digits, so 378282246310005 becomes ●●●● ●●●●●● 10005. A 16-digit number keeps
            // its last four. An empty number is logged and closes the screen. Any other length is
            // shown fully masked, and that length is logged.
            switch (editCard.getCardNum().length()){
                case 15:
                    textCardNo.setText(String.format("●●●● ●●●●●● %s",
                            editCard.getCardNum().substring(editCard.getCardNum().length()-5)
                            ));
                    break;
                case 16:
                    textCardNo.setText(String.format("●●●● ●●●● ●●●● %s",
                            editCard.getCardNum().substring(editCard.getCardNum().length()-4)
                    ));
                    break;
                case 0:
                    CrashUtil.logException(new Exception(), "cardType", editCard.getCardType() ,
                            "cardNum", editCard.getCardNum());
                    finish();
                    break;
                default:
                    textCardNo.setText("●●●● ●●●● ●●●● ●●●●");
                    CrashUtil.logException(new Exception(), "cardType", editCard.getCardType() ,
                            "cardNumLength", String.valueOf(editCard.getCardNum().length()));
                    break;
            }
            // Builds MM/YY from characters 4–6 and 2–4 of the limit date, so a value beginning
            // 202607 shows 07/26; the string needs at least six characters.
            textCardExp.setText(String.format("%s/%s",
                    editCard.getCardLimitDate().substring(4,6),
                    editCard.getCardLimitDate().substring(2,4)));

            editCardComment.setText(editCard.getMemoInfo());
        }else {
            finish();
        }
    }
    private void findView(){
        btnBack = (MtaxiButton) this.findViewById(R.id.btn_back);
        btnDelete = (MtaxiButton) this.findViewById(R.id.btn_card_delete);
        btnComplete = (MtaxiButton) this.findViewById(R.id.btn_complete);

        textCardNo = (TextView) this.findViewById(R.id.text_card_number);
        textCardExp = (TextView) this.findViewById(R.id.text_card_expiration_date);
        editCardComment = (EditText) this.findViewById(R.id.edit_card_comment);
    }
    private void setListener(){
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card id is copied into a final local so the anonymous confirm listener can
                // read it.
                final String id = editCard.getId();
                JDialog.showDialog(PayEditCreditCard.this,
                        PayEditCreditCard.this.app.getString(R.string.note),
                        PayEditCreditCard.this.app.getString(R.string.credit_card_delete_hint),
                        PayEditCreditCard.this.app.getString(R.string.yes),
                        PayEditCreditCard.this.app.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PayCardBean mdata[] = new PayCardBean[1];
                                PayDB payDB = new PayDB(PayEditCreditCard.this);
                                payDB.open();
                                try {
                                    mdata[0] = payDB.getCreditCard(id);
                                    // The unbind task runs on its own single-thread executor.
                                    // Calling shutdown right after submitting still lets the
                                    // queued task run, then frees the thread once it ends. The
                                    // dialog handler does not wait for the task.
                                    ExecutorService executor = Executors.newSingleThreadExecutor();
                                    try {
                                        new DeleteTapPayCardBind(PayEditCreditCard.this.app)
                                                .executeOnExecutor(executor, mdata);
                                    } finally {
                                        executor.shutdown();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A failure reading the card or starting the task is only printed,
                                // and the local delete here still goes ahead.
                                payDB.deleteCreditCardWhere(id);

                                // After the delete, the default card id in "BankSetting" moves to
                                // the first remaining card, or becomes an empty string when none
                                // are left, so it no longer points at the removed card.
                                ArrayList<PayCardBean> creditCardList = payDB.getCreditCardList("");
                                SharedPreferences settings = getSharedPreferences("BankSetting", Context.MODE_PRIVATE);
                                if( creditCardList.size() > 0 ){
                                    String firstId = creditCardList.get(0).getId();
                                    settings.edit().putString("id", firstId).commit();
                                }else{
                                    settings.edit().putString("id", "").commit();
                                }
                                payDB.close();
                                PayEditCreditCard.this.setResult(12);
                                PayEditCreditCard.this.finish();
                            }
                        }
                        , true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayDB payDB = new PayDB(PayEditCreditCard.this);
                payDB.open();
                // Only the memo text is written; number and expiry are not editable on this
                // screen.
                payDB.updateCreditCardWhere(editCard.getId(),
                        editCardComment.getText().toString());
                payDB.close();
                setResult(11);
                finish();
            }
        });
    }
}
