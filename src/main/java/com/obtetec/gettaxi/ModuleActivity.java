package com.obtetec.gettaxi;

import android.content.Intent;
import android.os.Bundle;

import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.pay.select.PaySelectActivity;
import com.obtetec.gettaxi.view.MtaxiActivity;

import java.util.ArrayList;

/**
 * Base of the single-purpose screens (menus, pay, favourites, pickers): an MtaxiActivity that can
 * also open the pay-method picker.
 */
public abstract class ModuleActivity extends MtaxiActivity {

    /**
     * Opens PaySelectActivity on the given mPay methods. The picker answers request code 1 with
     * the chosen index under "paymethod" (and "selectedCreditCard", "signing", "nego",
     * "selectedTicketId" ... as chosen). toSigningTab opens it on the signing list.
     */
    public void toPaySelect(ModuleActivity activity, ArrayList<MPayMethodItem> methods, MPayMethodItem selected,
                            PayCardBean card, PaySigningBean signing, PpeNegoMsgBean nego,
                            int selectedPayTabPosition, boolean toSigningTab) {
        Intent intent = new Intent(activity, PaySelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("mpaymethod", methods);
        bundle.putInt("selected_paymethod", methods == null ? -1 : methods.indexOf(selected));
        bundle.putInt("selectedPayTabPosition", selectedPayTabPosition);
        if (card != null && card.getId() != null) {
            bundle.putString("selected_card_id", card.getId());
        }
        if (signing != null) {
            bundle.putSerializable("signing", signing);
        }
        if (nego != null) {
            bundle.putSerializable("nego", nego);
        }
        bundle.putBoolean("toSigningTab", toSigningTab);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 1);
    }
}
