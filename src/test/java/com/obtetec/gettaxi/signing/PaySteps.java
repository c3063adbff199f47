package com.obtetec.gettaxi.signing;

import android.app.Activity;
import android.widget.ListView;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.R;



/**
 * The signing area's test helper: a member logged in on a phone in Taipei, the way from the home's
 * pay button to the mPay hub, the screens the app opened (as a stack) and the way back from one.
 */
final class PaySteps {
    static final String PHONE = "0912345678";
    final AppHost host;

    PaySteps() throws Exception {
        host = new AppHost();
        host.member(PHONE, "王小明");
        host.standAt(25.0478, 121.5170);
    }

    /** Starts the app, follows it to the home and presses its pay button: the mPay hub. */
    Activity payHub() throws Exception {
        host.home();
        return click(R.id.btn_pay);
    }

    /** Clicks the view of the screen on top and opens the screen the app asks for, if any. */
    Activity click(int id) throws Exception {
        AppHost.tap(host.activity.findViewById(id));
        host.run(300);
        return host.open();
    }

    /** Taps the word on the screen on top and opens the screen the app asks for, if any. */
    Activity click(String text) throws Exception {
        host.click(text);
        return host.open();
    }

    /** The texts the row at position of a list of the screen on top shows (rows below the fold too). */
    String rowTexts(int listId, int position) {
        ListView list = host.activity.findViewById(listId);
        return AppHost.texts(list.getAdapter().getView(position, null, list));
    }
}
