package com.obtetec.gettaxi;

import android.app.Activity;

/**
 * Stand-in for the Zendesk messaging (help chat) service, which this build does not carry: it
 * opens the help web page through MWebView instead.
 */
public class ZendeskManager {

    public static final class Companion {

        /**
         * Opens the help page. The work id and address would tag the chat; the page takes none.
         */
        public static void showMessaging(Activity activity, TaxiApp app, String workId, String address) {
            MWebView.open(activity, app.getString(R.string.help), app.getLoginSettings().getLoginHelp());
        }
    }
}
