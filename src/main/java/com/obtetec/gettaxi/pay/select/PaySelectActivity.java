package com.obtetec.gettaxi.pay.select;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.obtetec.gettaxi.Signing.EditSigningFragment;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.pay.PaySelectPaymethod;

import java.util.ArrayList;

/**
 * The pay-method picker that toPaySelect and the pay-method rows open. It is PaySelectPaymethod
 * (cash, cards and wallets, other methods from a "paymethod" or "mpaymethod" list, the lock flags,
 * "selected_card_id", "bankAllowedList", "mode"), answering RESULT_OK with the chosen index under
 * "paymethod" (and "card_id" and "selectedCreditCard" for a card). With "toSigningTab" it opens
 * the company signing edit at once, for the "signing", "nego" and "point" passed in; completing it
 * answers RESULT_OK with the signing method's index under "paymethod" and "signing", "nego",
 * "card_bean" and "point". PAY_SELECT_* name the group of a method ("selectedPayTabPosition").
 */
public class PaySelectActivity extends PaySelectPaymethod {
    public static final int PAY_SELECT_PERSON = 0;
    public static final int PAY_SELECT_COMPANY = 1;
    public static final int PAY_SELECT_DISCOUNT = 2;
    public static final int PAY_SELECT_REIMBURSE = 3;

    public EditSigningFragment editSigningFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (savedInstanceState == null && !isFinishing() && intent.getBooleanExtra("toSigningTab", false)) {
            int index = getSigningIndex(intent);
            if (index >= 0) {
                openSigning(intent, index);
            }
        }
    }

    /**
     * Index of the signing method in the list passed in, as the picker returns it, or -1.
     */
    private int getSigningIndex(Intent intent) {
        if (intent.hasExtra("paymethod")) {
            ArrayList<PayMethod> payMethods = (ArrayList<PayMethod>) intent.getSerializableExtra("paymethod");
            if (payMethods != null) {
                for (PayMethod payMethod : payMethods) {
                    if (payMethod.getPayUi() == PayMethod.PAY_UI_EBILL) {
                        return payMethod.getIndex();
                    }
                }
            }
        } else if (intent.hasExtra("mpaymethod")) {
            ArrayList<MPayMethodItem> items = (ArrayList<MPayMethodItem>) intent.getSerializableExtra("mpaymethod");
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    if ("signing".equals(items.get(i).getmCode())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Not on the back stack, so the fragment's own close and complete finish this screen; its
     * complete sets the result first.
     */
    private void openSigning(Intent intent, int index) {
        editSigningFragment = new EditSigningFragment();
        Bundle args = new Bundle();
        args.putSerializable("signing", intent.getSerializableExtra("signing"));
        args.putSerializable("nego", intent.getSerializableExtra("nego"));
        args.putSerializable("point", intent.getSerializableExtra("point"));
        args.putBoolean("isPreFare", intent.getBooleanExtra("isPreFare", false));
        args.putInt("carpool_mode", 0);
        args.putInt("paymethod", index);
        args.putBoolean("isShowTitleBar", true);
        editSigningFragment.setArguments(args);
        startFragment(editSigningFragment, "editSigningFragment", false);
    }

    /**
     * The signing edit asks for the camera through this activity (request 101, carpool QR scan),
     * so the answer is handed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (editSigningFragment != null && editSigningFragment.isAdded()) {
            editSigningFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
