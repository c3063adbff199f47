/*
 * Shows the payment settings: a list of third-party payment options whose show flag is "1", and
 * two lists of stored cards of type "creditcard". The card lists are read from PayDB, with pay
 * type 8 for the company list and 0 for the person list. Tapping a card opens PayEditCreditCard
 * with request code 111, and the new-card button opens PayNewCreditCard with code 110. When either
 * screen returns with a result code it accepts, onActivityResult rebuilds all the lists.
 */
package com.obtetec.gettaxi.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.PayCardAdapter;
import com.obtetec.gettaxi.adapter.ThirdPaySwitchAdapter;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.data.ThirdPay;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.pay.PayEditCreditCard;
import com.obtetec.gettaxi.pay.PayNewCreditCard;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;

public class MenuPaySetting extends ModuleActivity
{
    public ListView listPersonCard, listCompanyCard, listThirdPay;
    public MtaxiButton btnBack, btnNewCard;
    public PayCardAdapter personCardAdapter, companyCardAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a successful login, this returns before setContentView. No views are found, no
        // listeners are set and init never runs.
        if(app.isLoginSuccess() == false)
            return;

        setContentView(R.layout.activity_menu_pay_setting);
        findView();
        setListener();
        init();
    }

    @Override
    public void onStop()
    {
        super.onStop();


    }

    private void findView()
    {
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
        btnNewCard = (MtaxiButton) findViewById(R.id.btn_new_card);
        listPersonCard = (ListView) findViewById(R.id.list_person_card);
        listCompanyCard = (ListView) findViewById(R.id.list_company_card);
        listThirdPay = (ListView) findViewById(R.id.list_third_pay);
    }

    private void setListener()
    {
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        btnNewCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toSetCreditCard();
            }
        });
        listPersonCard.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes the adapter built in setCreditCardList, so the bean is the card
                // shown in that row. It is passed to the editor as a Serializable under
                // "edit_card".
                PayCardBean bean = (PayCardBean) personCardAdapter.getItem(position);
                Intent intent = new Intent(MenuPaySetting.this, PayEditCreditCard.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("edit_card", bean);
                intent.putExtras(bundle);
                startActivityForResult(intent, 111);
            }
        });
        listCompanyCard.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                PayCardBean bean = (PayCardBean) companyCardAdapter.getItem(position);
                Intent intent = new Intent(MenuPaySetting.this, PayEditCreditCard.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("edit_card", bean);
                intent.putExtras(bundle);
                startActivityForResult(intent, 111);
            }
        });

    }

    private void init()
    {
        setListCard();

        Intent intent = getIntent();
        String toSetCredit = intent.getStringExtra("toPage");
        // A caller can pass "toPage" = "toSetCredit" to open the new-card screen right after the
        // lists are filled.
        if("toSetCredit".equals(toSetCredit))
        {
            toSetCreditCard();
        }
    }

    /**
     * Rebuilds all three lists from current data. It runs from init and again when a card screen
     * returns, and each call creates fresh adapters rather than updating the old ones.
     */
    public final void setListCard()
    {
        ArrayList<ThirdPay> thirdPays = new ArrayList<>();
        for(ThirdPay p : app.getPaySettings().getThirdPay())
        {
            if(p.getIsShow().equals("1"))
            {
                thirdPays.add(p);
            }
        }
        ThirdPaySwitchAdapter thirdPaySwitchAdapter = new ThirdPaySwitchAdapter(this, thirdPays);
        listThirdPay.setAdapter(thirdPaySwitchAdapter);
        UiHelper.setListViewHeightWrapContent(listThirdPay);

        PayDB db = new PayDB(this);
        db.open();
        db.getCreditCardList("ThirdPay");
        db.close();

        setCreditCardList(true);
        setCreditCardList(false);
    }

    /**
     * When personCompany is true, it uses pay type 8 and fills the company list. When false, it
     * keeps pay type 0 and fills the person list. Both query only the "creditcard" type. The
     * adapter is stored in the matching field, so the item click handlers read from the same data
     * the rows show.
     */
    private void setCreditCardList(boolean personCompany)
    {
        ArrayList<String> types = new ArrayList<>();
        PayCardAdapter creditCardAdapter;

        int cPayType = 0;
        types.add("creditcard");
        PayDB db = new PayDB(this);
        db.open();
        if (personCompany)
        {
            cPayType = 8;
        }
        ArrayList<PayCardBean> creditCardList = db.getCreditCardListByTypes(types, cPayType);
        db.close();
        if (personCompany)
        {
            companyCardAdapter = new PayCardAdapter(app, this, creditCardList, "", false);
            listCompanyCard.setAdapter(companyCardAdapter);
            setListViewHeight(listCompanyCard, companyCardAdapter);
        }
        else
        {
            personCardAdapter = new PayCardAdapter(app, this, creditCardList, "", false);
            listPersonCard.setAdapter(personCardAdapter);
            setListViewHeight(listPersonCard, personCardAdapter);
        }
    }

    /**
     * Makes the list tall enough to show every row without scrolling. It sums the measured height
     * of each row plus a per-row extra of (int)(0.5 × screen density + 1) pixels. For example, at
     * density 3.0 the extra is (int)2.5 = 2, so three rows of 100 px give 306 px. An empty adapter
     * gives a height of 0.
     */
    private void setListViewHeight(ListView listView, PayCardAdapter cardAdapter)
    {

        int totalHeight = 0;
        listView.setAdapter(cardAdapter);
        for (int i = 0; i < cardAdapter.getCount(); i++)
        {
            // cardAdapter.getCount() 返回数据项的数目
            View listItem = cardAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight() + (int) (0.5 * Resources.getSystem().getDisplayMetrics().density + 1);
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.getLayoutParams().height = params.height;

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 110 comes from toSetCreditCard and refreshes only on RESULT_OK. Code 111 comes from
        // the card rows and refreshes only on result codes 11 or 12. Any other result leaves the
        // lists as they were.
        if (requestCode == 110)
        {
            if (resultCode == RESULT_OK)
            {
                setListCard();
            }
        }
        else if (requestCode == 111)
        {
            if (resultCode == 12 || resultCode == 11)
            {
                setListCard();
            }
        }
    }

    /**
     * Opens the new-card screen under request code 110, both from the button and from the
     * "toSetCredit" launch option.
     */
    public final void toSetCreditCard()
    {
        Intent intent = new Intent(MenuPaySetting.this, PayNewCreditCard.class);
        startActivityForResult(intent, 110);
    }
}
