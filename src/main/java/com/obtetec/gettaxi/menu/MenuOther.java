/*
 * Shows a screen with a close button and an ad fragment declared in the layout, and links the
 * fragment's loading callbacks to the shared JDialog loading indicator. onCreate sets the content
 * view first. Then findView looks up both views, setListener wires the button, and init registers
 * the loading listener. init depends on findView having already set fragment.
 */
package com.obtetec.gettaxi.menu;

import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

public class MenuOther extends ModuleActivity
{
    public MtaxiButton btnClose;
    public MainMenuAdFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_other);
        findView();
        setListener();
        init();
    }

    private void findView()
    {
        btnClose = (MtaxiButton) findViewById(R.id.btn_close);
        // The fragment is declared in the layout, so it is fetched through the support fragment
        // manager. If the layout has no fragment with this id, the result is null and init fails
        // when it registers the listener.
        fragment = (MainMenuAdFragment) getSupportFragmentManager().findFragmentById(R.id.main_menu_ad);
    }

    private void setListener()
    {
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    private void init()
    {
        fragment.setLoadingListener(new MainMenuAdFragment.OnLoadingListener()
        {
            @Override
            public void onLoading()
            {
                JDialog.showLoading(MenuOther.this);
            }

            @Override
            public void onFinish()
            {
                JDialog.cancelLoading();
            }
        });
    }
}
