/*
 * Runs the screen where a user types or scans a credit card, checks it on the device, turns it
 * into a TapPay prime and binds it through a 3D check before saving it to the local PayDB. Text
 * watchers group the number, build the MM/YY expiry and cap the CVV. checkEditComplete enables
 * submit only for a matching length combination. On submit the fields pass emptiness, length, Luhn
 * and expiry checks, then doVerifycard gets a prime and DoCard3dCheckBind returns a payment URL
 * that MWebView opens under request code 1. Its result, with a matching ecId, triggers
 * BonusValidate, whose handler stores the card and returns it to the caller; card data and server
 * keys wait in the activity's fields between these asynchronous steps.
 */
package com.obtetec.gettaxi.pay;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.wallet.PaymentCardRecognitionIntentRequest;
import com.google.android.gms.wallet.PaymentCardRecognitionResult;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.BonusValidate;
import com.obtetec.gettaxi.asynctask.DoCard3dCheckBind;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.net.Coder2;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tech.cherri.tpdirect.api.TPDCard;
import tech.cherri.tpdirect.api.TPDServerType;
import tech.cherri.tpdirect.api.TPDSetup;

//新增信用卡畫面
public class PayNewCreditCard extends ModuleActivity
{
    /**
     * Copied from the "filterMode" intent extra in init and passed both to the saved card and to
     * the card list query; a value of 8 keeps the new card from being written as the default in
     * BankSetting.
     */
    public int filterMode = 0;

    /**
     * btnAddCreditCard is switched between clickable and dimmed only by checkEditComplete, so it
     * follows every edit of the three input fields.
     */
    public MtaxiButton
            btnBack,
            btnScanCreditCard,
            btnAddCreditCard;

    public EditText
            editCardNumber,
            editExpirationDate,
            editCvv,
            editComment;
    
    /**
     * Card state shared across the asynchronous steps: the submit handler fills cardNo, cardNo4,
     * cardNo6, cardExp (yyyyMM), cardNoEncoded and cardCvv, the TapPay success callback sets
     * cardType, and the 3D bind reply sets cardKey, cardToken and ecId. getBankNameHandler reads
     * them after the WebView returns.
     */
    public String
            cardNoEncoded,
            cardCvv,
            cardNo,
            cardNo4,
            cardNo6,
            bankname,
            cardExp,
            cardType,
            ecId,
            cardToken,
            cardKey;
    
    /**
     * Kept as a field so the SDK card object outlives doVerifycard while createToken runs its
     * callbacks.
     */
    public TPDCard tpdCard;

    /**
     * Created in init and used only by the scan button to request a card recognition intent.
     */
    public PaymentsClient paymentsClient;

    /**
     * Pending intent from Google Pay card recognition; its IntentSender is started with request
     * code 100, which onActivityResult handles.
     */
    public PendingIntent cardRecognitionPendingIntent;
    
    /**
     * Last step of binding, run when BonusValidate finishes the lookup for the first six digits
     * after the 3D check passed: saves the card, makes it the selected payment card and returns it
     * to the calling screen.
     */
    public OnTaskCompleted<BonusValidate.Response> getBankNameHandler = new OnTaskCompleted<BonusValidate.Response>()
    {
        @Override
        public void onTaskCompleted(BonusValidate.Response response)
        {   
            try
            {
                //建立及新增信用卡資料
                String
                        memoInfo = editComment.getText().toString().trim();

                // The bean is built from values set in earlier steps: cardType from the TapPay
                // callback, cardNoEncoded and cardExp from the submit handler, cardKey and
                // cardToken from the 3D bind reply.
                PayCardBean payCardBean = new PayCardBean();
                payCardBean.setCardType(cardType);
                // Masks the number as six leading digits, dots, then four trailing digits. For the
                // 15-digit 371449635398431 this keeps 371449, four dots and indexes 11 to 14,
                // "8431"; for 16 digits it keeps indexes 12 to 15 after six dots.
                if (cardType.equals("AE"))
                {
                    payCardBean.setCardNum(cardNo.substring(0, 6) + "●●●●" + cardNo.substring(11, 15));
                }
                else
                {
                    payCardBean.setCardNum(cardNo.substring(0, 6) + "●●●●●●" + cardNo.substring(12, 16));
                }
                payCardBean.setEncodeNum(cardNoEncoded);
                payCardBean.setCardLimitDate(cardExp);
                // Authorization number and password are stored empty; the card is identified by
                // the encoded number, key and token instead.
                payCardBean.setCardAuthNum("");
                payCardBean.setCardPass("");
                payCardBean.setMemoInfo(memoInfo);
                // A null or empty bank name, or any exception while reading it, falls back to the
                // placeholder dots so the card is still saved.
                try
                {
                    bankname = response.getBankName();
                    payCardBean.setBankName((bankname != null && !"".equals(bankname)) ? bankname : "●●●●");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    payCardBean.setBankName("●●●●");
                }
                // Marked as 3D-checked and enabled because this handler runs only after
                // onActivityResult accepted the 3D result.
                payCardBean.setIs3dChecked(true);
                payCardBean.setCardKey(cardKey);
                payCardBean.setCardToken(cardToken);
                payCardBean.setIsEnabled(true);
                payCardBean.setFilterMode(filterMode);

                // The database stays open for both the insert and the list query and is closed
                // only after the new card's id is read.
                PayDB payDB = new PayDB(PayNewCreditCard.this);
                payDB.open();
                payDB.insertCreditCard(payCardBean);

                //取得新增信用卡ID
                ArrayList<String> cardTypeList = new ArrayList<>();
                cardTypeList.add("creditcard");

                //若目前有綁定信用卡則預設選最後新增的為付款方式
                ArrayList<PayCardBean> payCardList = payDB.getCreditCardListByTypes(cardTypeList, filterMode);
                // The new card's id is taken as the last element of the "creditcard" list for this
                // filterMode, which relies on that list ending with the most recent insert.
                String cardId = payCardList.get(payCardList.size()-1).getId();
                // Filter mode 8 skips storing the card as the default payment choice; any other
                // mode writes its id under "id" in the BankSetting preferences.
                if (payCardList.size() > 0 && filterMode != 8)
                {
                    SharedPreferences.Editor editor = getSharedPreferences("BankSetting", MODE_PRIVATE)
                            .edit();
                    editor.putString("id", cardId);
                    editor.apply();
                }

                payDB.close();

                //將目前選擇結果回傳到上一頁
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putString("card_id", cardId);
                bundle.putSerializable("selectedCard", payCardBean);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);

                //顯示驗證成功訊息
                JDialog.showDialog(
                        PayNewCreditCard.this,
                        app.getString(R.string.note),
                        app.getString(R.string.mpay_new_credit_card_3dcheck_success),
                        app.getString(R.string.ok),
                        null,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                finish();
                            }
                        },
                        false,
                        null,
                        -1);
            }
            catch (Exception e)
            {
                // Any exception while building or saving the card lands here and shows the 3D
                // check error instead of the success dialog; if it happens before setResult, no
                // result is set.
                CrashUtil.logException(e);
                JDialog.showMessage(
                        PayNewCreditCard.this,
                        app.getString(R.string.note),
                        app.getString(R.string.mpay_new_credit_card_3dcheck_error));
            }
        }
    };

    /**
     * Receives the raw JSON string from DoCard3dCheckBind. When Api_ret is 1 it keeps CardKey,
     * CardToken and Ec_id and opens the returned PaymentUrl in MWebView; any other value shows the
     * server's Msg. The loading dialog opened by doVerifycard is closed on each of the three
     * paths.
     */
    public OnTaskCompleted cardTapPay3dCheckHandler = new OnTaskCompleted()
    {
        @Override
        public void onTaskCompleted(Object o)
        {
            try
            {
                JSONObject resJO = new JSONObject((String)o);
                
                "cardTapPay3dCheckHandler: ".concat(resJO.toString()).toString();
                if (resJO.getInt("Api_ret") == 1)
                {
                    JDialog.cancelLoading();
                    
                    // ecId is compared later with the ecId the WebView hands back, so a 3D result
                    // that belongs to another bind session is refused.
                    cardKey = resJO.getString("CardKey");
                    cardToken = resJO.getString("CardToken");
                    ecId = resJO.getString("Ec_id");
                    
                    // Request code 1 here must match case 1 in onActivityResult, which reads the
                    // 3D outcome.
                    MWebView.open(
                            PayNewCreditCard.this,
                            1,
                            "信用卡3D認證",
                            resJO.getString("PaymentUrl"),
                            false);
                }
                else
                {
                    JDialog.cancelLoading();
                    
                    JDialog.showDialog(
                        PayNewCreditCard.this, 
                        app.getString(R.string.note),
                        resJO.getString("Msg"),
                        app.getString(R.string.iknow),
                        null,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        },
                        false,
                        null,
                        -1);
                }
            }
            catch (JSONException e)
            {
                // A reply that is not valid JSON, or lacks Api_ret, Msg or one of the keys read on
                // success, ends here with the no-response message.
                e.printStackTrace();

                JDialog.cancelLoading();

                JDialog.showDialog(
                        PayNewCreditCard.this,
                        app.getString(R.string.note),
                        app.getString(R.string.no_resp),
                        app.getString(R.string.iknow),
                        null,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        },
                        false,
                        null,
                        -1);
            }
        }
    };

    /**
     * Views are looked up before setListener attaches watchers to them; init then reads the intent
     * and sets up TapPay and the Wallet client, which are only needed once the user acts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_new_credit_card);

        setView();
        
        setListener();
        
        init();
    }
    
    /**
     * Handles two request codes, 1 for the 3D verification WebView and 100 for Google Pay card
     * recognition; other codes fall through the switch untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode)
        {
            //3D認證結果
            case 1:
                // The loading dialog is closed whatever the result code; a result other than
                // RESULT_OK shows nothing further.
                JDialog.cancelLoading();

                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        String
                            svc = data.getStringExtra("svc"),
                                apiret = data.getStringExtra("apiRet"),
                                msg = String.format(
                                        "%s\n%s\n%s",
                                        app.getString(R.string.mpay_new_credit_card_3dcheck_fail),
                                        data.getStringExtra("msg"),
                                        data.getStringExtra("status"));
                        
                        // Binding counts as successful only when svc and apiRet are both "1" and
                        // the returned ecId equals the one saved from the bind reply. Then the
                        // bank lookup runs on the thread pool with the first six digits and
                        // getBankNameHandler finishes the save. Otherwise msg combines the fail
                        // text with the returned msg and status.
                        if (svc.equals("1") && apiret.equals("1") && ecId.equals(data.getStringExtra("ecId")))
                        {
                            new BonusValidate(app, getBankNameHandler).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{ cardNo6 });
                        }
                        else
                        {
                            JDialog.showMessage(
                                    PayNewCreditCard.this,
                                    app.getString(R.string.note),
                                    msg);
                        }
                    }
                    catch (Exception e)
                    {
                        // Missing extras make the comparisons above throw, and this branch turns
                        // that into the generic 3D error message.
                        JDialog.showMessage(
                                PayNewCreditCard.this,
                                app.getString(R.string.note),
                                app.getString(R.string.mpay_new_credit_card_3dcheck_error));
                    }
                }

                break;
            //卡片辨識結果
            case 100:
                // A cancelled scan or null data shows the cancel-scan message, while a null parsed
                // result changes nothing.
                if (resultCode == RESULT_OK && data != null)
                {
                    PaymentCardRecognitionResult result = PaymentCardRecognitionResult.getFromIntent(data);
                    if (result != null)
                    {
                        // The scanned PAN gets the spacing the number watcher produces: 16 digits
                        // as 4-4-4-4, 15 as 4-6-5, other lengths unspaced. Setting the text fires
                        // the number watcher, which moves focus just as it does for typed input.
                        switch (result.getPan().length())
                        {
                            case 16:
                                editCardNumber.setText(String.format(
                                    "%s %s %s %s",
                                    result.getPan().substring(0, 4),
                                    result.getPan().substring(4, 8),
                                    result.getPan().substring(8, 12),
                                    result.getPan().substring(12, 16)));
                                break;
                            case 15:
                                editCardNumber.setText(String.format(
                                        "%s %s %s",
                                        result.getPan().substring(0, 4),
                                        result.getPan().substring(4, 10),
                                        result.getPan().substring(10, 15)));
                                break;
                            default:
                                editCardNumber.setText(result.getPan());
                                break;
                        }
                        if (result.getCreditCardExpirationDate() != null)
                        {
                            // The month is zero-padded and the year cut to its last two digits, so
                            // month 3 of 2027 becomes "03/27", which the expiry watcher treats as
                            // a complete five-character entry.
                            String month = String.valueOf(result.getCreditCardExpirationDate().getMonth());
                            if(month.length() < 2)
                            {
                                month = "0" + month;
                            }
                            editExpirationDate.setText(
                                    String.format(
                                            "%s/%s",
                                            month,
                                            String.valueOf(result.getCreditCardExpirationDate().getYear()).substring(2,4)));

                            //將輸入提示指標導向至 CVV 以利使用者輸入
                            editCvv.requestFocus();

                            // The soft keyboard is toggled after a 300 ms delay, after focus has
                            // been requested on the CVV field.
                            new Handler().postDelayed(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                        }
                                    },
                                    300);
                        }
                        else
                        {
                            //將輸入提示指標導向至 Expiration 以利使用者輸入
                            editExpirationDate.requestFocus();

                            // Without a scanned expiry date, focus and the delayed keyboard toggle
                            // go to the expiration field instead.
                            new Handler().postDelayed(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                        }
                                    },
                                    300);
                        }
                    }
                }
                else
                {
                    JDialog.showMessage(this,
                            app.getString(R.string.note),
                            app.getString(R.string.credit_card_cancel_scan));
                }
                break;
        }
    }
    
    /**
     * Reads filterMode, assigns app and initialises the TapPay SDK: the app id string is parsed as
     * an integer, and tappay_test equal to "1" selects the test key and Sandbox server, anything
     * else the production key and server.
     */
    private void init()
    {
        Intent intent = this.getIntent();
        if (intent.hasExtra("filterMode"))
        {
            filterMode = intent.getIntExtra("filterMode", 0);
        }

        app = (TaxiApp) getApplicationContext();

        //初始設定tappay SDK
        TPDSetup.initInstance(
                getApplicationContext(),
                Integer.valueOf(app.getString(R.string.tappay_app_id)),
                ("1".equals(app.getString(R.string.tappay_test))) ? app.getString(R.string.tappay_app_key_test) : app.getString(R.string.tappay_app_key),
                ("1".equals(app.getString(R.string.tappay_test))) ? TPDServerType.Sandbox : TPDServerType.Production);

        //塞入測試用卡片資料
        PayDB payDB = new PayDB(this);
        payDB.open();
        ArrayList<String> cardTypeList = new ArrayList<>();
        cardTypeList.add("creditcard");
        // When no credit card exists for filter mode 0 and the app's phone equals the fixed value,
        // the card from PayCardBean.test() is inserted.
        if (payDB.getCreditCardListByTypes(cardTypeList, 0).size() == 0
            && app.getPhone().equals("0900000000"))
        {
            payDB.insertCreditCard(PayCardBean.test());
        }
        payDB.close();

        //建立Google掃描輔助客戶端
        paymentsClient = Wallet.getPaymentsClient(
                this,
                new Wallet.WalletOptions.Builder()
                        .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                        .build());
    }
    
    /**
     * Binds the layout views to fields; must run before setListener, which attaches listeners to
     * them.
     */
    private void setView()
    {
        btnBack = findViewById(R.id.btn_back);
        btnScanCreditCard = findViewById(R.id.layout_scan_credit_card);
        btnAddCreditCard = findViewById(R.id.btn_complete);
        
        editCardNumber = findViewById(R.id.edit_credit_card_number);
        editExpirationDate = findViewById(R.id.edit_credit_expiration_date);
        editCvv = findViewById(R.id.edit_credit_security_code);
        editComment = findViewById(R.id.edit_credit_comment);
    }
    
    /**
     * Attaches the three field watchers and the button listeners, then calls checkEditComplete
     * once so the submit button starts dimmed while the fields are empty.
     */
    private void setListener()
    {
        //卡號欄位變動
        editCardNumber.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // Keys on s.length() including spaces and on the digit count cardNo. Each setText here
            // re-enters this method with the new text, so every rewrite must reach a length that
            // changes nothing. Typing a fifth digit gives "12345", five characters and five
            // digits, rewritten to "1234 5"; the re-entry sees six characters and leaves it.
            @Override
            public void afterTextChanged(Editable s)
            {
                String cardNo = s.toString().replace(" ", "");

                //卡號超過19位禁止輸入
                if (s.length() > 19)
                {
                    // Text longer than 19 characters, the length of four groups of four with
                    // spaces, is cut to 19; the switch below then matches no case for the old
                    // length.
                    editCardNumber.setText(s.subSequence(0, 19));
                }

                //卡號格式如下
                //非美國運通共16碼順序為0000 0000 0000 0000 
                //美國運通則共15碼順序為0000 000000 00000
                switch (s.length())
                {
                    //16碼卡號輸入完成
                    case 19:
                        //自動將提示指標導向至 Expiration
                        editExpirationDate.requestFocus();
                        // Nineteen characters means 16 grouped digits are complete, so focus moves
                        // to the expiry field.
                        break;
                    // Fifteen characters arise when typing the 13th digit after "1234 5678 9012",
                    // rewritten to "1234 5678 9012 3", or when deleting back to "1234 5678 9012 ",
                    // whose trailing space is dropped. With no break, control continues into the
                    // 18-character checks, which also group a 15-digit number pasted without
                    // spaces.
                    case 15:
                        switch (cardNo.length())
                        {
                            case 13:
                                editCardNumber.setText(String.format(
                                    "%s %s %s %s",
                                    cardNo.subSequence(0, 4),
                                    cardNo.subSequence(4, 8),
                                    cardNo.subSequence(8, 12),
                                    cardNo.subSequence(12, 13)));
                                break;
                            case 12:
                                editCardNumber.setText(String.format(
                                        "%s %s %s",
                                        cardNo.subSequence(0, 4),
                                        cardNo.subSequence(4, 8),
                                        cardNo.subSequence(8, 12)));
                                break;
                        }
                        //接著檢查15、16碼格式
                    case 18:
                        // Eighteen characters with 15 digits are regrouped 4-6-5, so "1234 5678
                        // 9012 345" becomes "1234 567890 12345". With 16 digits, as when a 4-6-5
                        // number gains a digit, they are regrouped 4-4-4-4.
                        switch (cardNo.length())
                        {
                            case 16:
                                editCardNumber.setText(String.format(
                                    "%s %s %s %s",
                                    cardNo.subSequence(0, 4),
                                    cardNo.subSequence(4, 8),
                                    cardNo.subSequence(8, 12),
                                    cardNo.subSequence(12, 16)));
                                break;
                            case 15:
                                editCardNumber.setText(String.format(
                                        "%s %s %s",
                                        cardNo.subSequence(0, 4),
                                        cardNo.subSequence(4, 10),
                                        cardNo.subSequence(10, 15)));
                                break;
                        }
                        break;
                    // At ten characters, "1234 56789" (nine digits) gains a space to become "1234
                    // 5678 9", and "1234 5678 " (eight digits, after a delete) loses its trailing
                    // space.
                    case 10:
                        switch (cardNo.length())
                        {
                            case 9:
                                editCardNumber.setText(String.format(
                                    "%s %s %s",
                                    cardNo.subSequence(0, 4),
                                    cardNo.subSequence(4, 8),
                                    cardNo.substring(8, 9)));
                                break;
                            case 8:
                                editCardNumber.setText(String.format(
                                        "%s %s",
                                        cardNo.subSequence(0, 4),
                                        cardNo.subSequence(4, 8)));
                                break;
                        }
                        break;
                    // At five characters the same rule covers the first group: "12345" becomes
                    // "1234 5" and "1234 " becomes "1234".
                    case 5:
                        switch (cardNo.length())
                        {
                            case 5:
                                editCardNumber.setText(String.format(
                                        "%s %s",
                                        cardNo.subSequence(0, 4),
                                        cardNo.subSequence(4, 5)));
                                break;
                            case 4:
                                editCardNumber.setText(String.format(
                                        "%s",
                                        cardNo.subSequence(0, 4)));
                                break;
                        }
                        break;
                }

                //設定游標於卡號最後一碼
                editCardNumber.setSelection(editCardNumber.length());

                //檢查各欄位完整性
                checkEditComplete();
            }
        });
        //有效期限欄位變動
        editExpirationDate.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // Builds MM/YY one character at a time; each setText re-enters this method, and the
            // length after the rewrite decides what the next pass does.
            @Override
            public void afterTextChanged(Editable s)
            {
                //字元超過5個禁止輸入
                if (s.length() > 5)
                {
                    editExpirationDate.setText(s.toString().substring(0, 5));

                    // Returning skips the cursor and completeness steps, which the re-entry with
                    // five characters then runs.
                    return;
                }

                //逐碼檢查，並補上"/"
                //第1碼 只能為0或1，否則刪除
                //第2碼 月份只能為1~12，否則刪除第2碼
                //第3碼 若非"/"則自動加上"/"，若為"/"則刪除
                switch (s.length())
                {
                    // The first month digit must be 0 or 1; any other digit or a non-number clears
                    // the field.
                    case 1:
                        int month2;
                        try
                        {
                            month2 = Integer.valueOf(s.toString());
                            if (month2 < 0 || month2 > 1)
                            {
                                editExpirationDate.setText("");
                            }
                        }
                        catch (Exception e)
                        {
                            editExpirationDate.setText("");
                        }
                        break;
                    // Two characters must parse to a month from 1 to 12, so "13" or "00" falls
                    // back to its first digit.
                    case 2:
                        int month;
                        try
                        {
                            month = Integer.valueOf(s.toString());
                            if (month <= 0 || month > 12)
                            {
                                editExpirationDate.setText(s.toString().substring(0, 1));
                            }
                        }
                        catch (Exception e)
                        {
                            editExpirationDate.setText(s.toString().substring(0, 1));
                        }
                        break;
                    // A third character other than "/" is placed behind an inserted slash, so
                    // "123" becomes "12/3". A slash in third place, as after deleting "12/3" down
                    // to "12/", is removed too, leaving "12".
                    case 3:
                        if (s.charAt(2) != '/')
                        {
                            editExpirationDate.setText(String.format(
                                    "%s/%s",
                                    s.toString().substring(0, 2),
                                    s.toString().substring(2, 3)));
                        }
                        else
                        {
                            editExpirationDate.setText(s.toString().substring(0, 2));
                        }
                        break;
                    // Five characters is a full MM/YY, so focus moves to the CVV.
                    case 5:
                        //自動將提示指標導向至 CVV
                        editCvv.requestFocus();
                        break;
                }

                //設定游標於最後一碼
                editExpirationDate.setSelection(editExpirationDate.getText().length());

                //檢查各欄位完整性
                checkEditComplete();
            }
        });
        //驗證碼欄位變動
        editCvv.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // A 15-digit card number takes a four-digit CVV and any other number a three-digit
            // one. The one extra character is dropped, checkEditComplete runs, and reaching the
            // full length moves focus to the comment field.
            @Override
            public void afterTextChanged(Editable s)
            {
                //美國運通，驗證碼為4碼
                //其他，驗證碼為3碼
                //超過長度時刪除最後一碼
                if (editCardNumber.getText().toString().replace(" ", "").length() == 15)
                {
                    if (s.length() == 5)
                    {
                        editCvv.setText(s.toString().substring(0, 4));
                    }

                    //檢查各欄位完整性
                    checkEditComplete();
                    
                    //自動將輸入提示指標導向至 comment
                    if (s.length() == 4)
                    {
                        editComment.requestFocus();
                    }
                }
                else
                {
                    if (s.length() == 4)
                    {
                        editCvv.setText(s.toString().substring(0, 3));
                    }

                    //檢查各欄位完整性
                    checkEditComplete();
                    
                    //自動將輸入提示指標導向至 comment
                    if (s.length() == 3)
                    {
                        editComment.requestFocus();
                    }
                }
            }
        });

        //返回
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        //卡片辨識
        btnScanCreditCard.setOnClickListener(new View.OnClickListener()
        {
            // Asks the Wallet client for a card recognition intent and starts it with request code
            // 100; failing to obtain the intent is only logged.
            @Override
            public void onClick(View v)
            {
                PaymentCardRecognitionIntentRequest request = PaymentCardRecognitionIntentRequest.getDefaultInstance();
                paymentsClient.getPaymentCardRecognitionIntent(request)
                        .addOnSuccessListener(task -> {
                            cardRecognitionPendingIntent = task.getPaymentCardRecognitionPendingIntent();
                            try
                            {
                                //卡片辨識執行結束後透過onActivityResult接收辨識結果
                                ActivityCompat.startIntentSenderForResult(
                                        PayNewCreditCard.this, 
                                        cardRecognitionPendingIntent.getIntentSender(),
                                        100,
                                        null,
                                        0,
                                        0,
                                        0,
                                        null);
                            }
                            catch (IntentSender.SendIntentException ignore)
                            {
                                
                            }})
                        .addOnFailureListener(e -> Log.i("checkLog", String.valueOf(e)));
            }
        });
        //新增信用卡
        btnAddCreditCard.setOnClickListener(new View.OnClickListener()
        {
            // Checks run in a fixed order, and each failure shows its own message and stops:
            // number present, expiry present, expiry exactly four digits after removing the slash,
            // the Luhn check on the number, then the card not being expired.
            @Override
            public void onClick(View v)
            {
                //取得輸入資料
                String
                        cardNumber,
                        cardExpiration,
                        cardNo4 = "",
                        cardNo6,
                        cardCvv;

                //取出各欄位資料，並移除空格與斜線
                cardNumber = editCardNumber.getText().toString();
                cardNumber = cardNumber.replace(" ", "");
                cardExpiration = editExpirationDate.getText().toString();
                cardExpiration = cardExpiration.replace("/", "");
                cardCvv = editCvv.getText().toString();

                //檢查所有資料是否在有效範圍內，若否則提出訊息並中斷執行
                if (checkField(
                        editCardNumber,
                        app.getString(R.string.credit_card_enter_card_num)))
                {
                    //有效期限
                    if (checkField(
                            editExpirationDate,
                            app.getString(R.string.credit_card_verify_exp)))
                    {
                        if (checkExpirationDate(
                                cardExpiration,
                                app.getString(R.string.credit_card_verify_exp)))
                        {
                            if (checkCardNumber(
                                    cardNumber,
                                    app.getString(R.string.credit_card_verify_num)))
                            {
                                //符合要求時，資料轉換並塞入必要的參數中
                                String
                                        cardExpMonth = cardExpiration.substring(0, 2),
                                        cardExpYear = "20" + cardExpiration.substring(2, 4);

                                // "08/27" becomes "0827", giving month "08", year "2027" and
                                // cardExp "202708", the yyyyMM form that isCardExpired parses.
                                cardExp = cardExpYear + cardExpMonth;
                                //檢查卡片是否過期
                                if(isCardExpired(
                                        cardExp,
                                        app.getString(R.string.credit_card_verify_exp)))
                                {
                                    //若卡號非16、15碼則不取卡號末碼
                                    if (cardNumber.length() == 16)
                                    {
                                        // cardNo4 takes the last four digits of a 16-digit number
                                        // and the last five of a 15-digit one; other lengths leave
                                        // it empty.
                                        cardNo4 = cardNumber.substring(cardNumber.length() - 4);
                                    }
                                    else if (cardNumber.length() == 15)
                                    {
                                        cardNo4 = cardNumber.substring(cardNumber.length() - 5);
                                    }
                                    cardNo6 = cardNumber.substring(0, 6);
                                    
                                    //重新整理卡號與有效期限組成字串
                                    cardExpiration = "";
                                    // cardExpiration is rebuilt as year, month and a trailing
                                    // slash, so for "08/27" it reads "202708/" and the encoded
                                    // input becomes the number, "/", then that value.
                                    cardExpiration += cardExpYear;
                                    cardExpiration += cardExpMonth;
                                    cardExpiration += "/";

                                    PayNewCreditCard.this.cardExp = cardExpYear + cardExpMonth;
                                    PayNewCreditCard.this.cardNo4 = cardNo4;
                                    PayNewCreditCard.this.cardNo6 = cardNo6;
                                    PayNewCreditCard.this.cardNo = cardNumber;
                                    // Coder2.Encode receives the app's phone as the first
                                    // argument; its output is what getBankNameHandler later stores
                                    // as the card's encoded number.
                                    PayNewCreditCard.this.cardNoEncoded = Coder2.Encode(app.getPhone(), cardNumber + "/" + cardExpiration);
                                    PayNewCreditCard.this.cardCvv = cardCvv;

                                    //使用TapPay SDK取得Token並進3D驗證
                                    doVerifycard();
                                }
                            }
                        }
                    }
                }
            }
        });
        
        //初始化按鈕狀態
        checkEditComplete();
    }
    
    /**
     * Submit is enabled for 16 digits with a three-digit CVV or 15 digits with a four-digit CVV,
     * each with a five-character expiry; otherwise the button is made unclickable and dimmed to
     * 30% alpha. All three watchers call this, so the state follows each edit.
     */
    private void checkEditComplete()
    {
        int
            cardNoLength = editCardNumber.getText().toString().replace(" ", "").length(),
            cardCvvLength = editCvv.length(),
            cardExpLength = editExpirationDate.length();
        
        //判斷信用卡各欄位資料是否最低資料量要求，以啟用"提交"按鈕
        //一般信用卡 需滿16碼卡號、3位數驗證碼
        //美國運通 需15碼卡號、4位數驗證碼
        //不分以上則需有效期限完整5碼
        if (((cardNoLength == 16 && cardCvvLength == 3) ||
                (cardNoLength == 15 && cardCvvLength == 4)) &&
                cardExpLength == 5)
        {
            //新增信用卡
            btnAddCreditCard.setClickable(true);
            btnAddCreditCard.setAlpha(1.0f);
        }
        else
        {
            //無法新增信用卡
            btnAddCreditCard.setClickable(false);
            btnAddCreditCard.setAlpha(0.3f);
        }
    }
    
    /* ===================================================================================
     資料確認
     =================================================================================== */
    //檢查資料是否為空
    private boolean checkField(EditText editField, String dialogMessage)
    {
        //若資料為空的則會顯示警告(dialogMessage)並阻止後續動作
        boolean isValid = true;
        
        // Only emptiness is checked; an empty field gets focus and shows the given message.
        if (editField.getText().toString().length() == 0)
        {
            editField.requestFocus();
            JDialog.showMessage(this, app.getString(R.string.note), dialogMessage);

            isValid = false;
            
        }
        
        return isValid;
    }
    
    //檢查有效期限
    private boolean checkExpirationDate(String cardExp,String dialogMessage)
    {
        //若有效期限非4碼則會顯示警告(dialogMessage)並阻止後續動作
        boolean isValid = true;
        
        // With the slash removed, a complete MM/YY has four digits, so a partial entry such as
        // "08/2" fails here.
        if (cardExp.length() != 4)
        {
            editExpirationDate.requestFocus();
            JDialog.showMessage(this, app.getString(R.string.note), dialogMessage);

            isValid = false;
        }
        
        return isValid;
    }
    
    //檢查卡片號碼
    private boolean checkCardNumber(String cardNumber, String dialogMessage)
    {
        //若卡號檢查碼不符則會顯示警告(dialogMessage)並阻止後續動作
        boolean isValid = true;
        
        // The number goes through the Luhn check; unlike the other checks, this one moves no
        // focus.
        if(!isValid(cardNumber))
        {
            JDialog.showMessage(this, app.getString(R.string.note), dialogMessage);
            
            isValid = false;
        }
        
        return isValid;
    }
    
    //Luhn檢查碼驗證
    private boolean isValid(String cardNumber){ 
        // Walking from the rightmost digit, every second digit is doubled, less 9 when the double
        // exceeds 9, and the total must be a multiple of 10. For 79927398713 the sum is 70, so it
        // passes. An empty string sums to 0 and passes, but checkField has already rejected an
        // empty number.
        String digitsOnly = getDigitsOnly(cardNumber);
        int sum = 0;
        int digit = 0;
        int addend = 0;
        boolean timesTwo = false;
        for (int i = digitsOnly.length() - 1; i >= 0; i--){ 
            digit = Integer.parseInt(digitsOnly.substring(i, i + 1));
            if (timesTwo){ 
                addend = digit * 2; 
                if (addend > 9){
                    addend -= 9; 
                }
            }else{ 
                addend = digit; 
            }
            sum += addend; 
            timesTwo = !timesTwo;
        }
        
        int modulus = sum % 10;
        return modulus == 0;
    }

    //檢查卡片過期，未過期時回傳true
    private boolean isCardExpired(String expiryyyyMM, String dialogMessage)
    {
        // The yyyyMM value is parsed as the first of that month and moved one month on, so
        // "202708" gives 1 September 2027 and the card passes at any moment before then. A string
        // that does not parse returns false without showing a message.
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();

        boolean isValid = true;
        
        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
        Date expiryDate;
        try
        {
            expiryDate = format.parse(expiryyyyMM);
            calendar.setTime(expiryDate);
            calendar.add(Calendar.MONTH, 1);
            expiryDate = calendar.getTime();
        }
        catch (ParseException e)
        {
            return false;
        }
        
        if (!now.before(expiryDate))
        {
            //讓使用者知道卡片已過期
            JDialog.showMessage(this, app.getString(R.string.note), dialogMessage);

            isValid = false;
        }
        
        return isValid;
    }
    
    private String getDigitsOnly(String s)
    {  
        // Keeps only characters that Character.isDigit accepts; the caller has already removed the
        // spaces.
        StringBuffer digitsOnly = new StringBuffer();
        char c;
        for (int i = 0; i < s.length(); i++)
        {
            c = s.charAt(i);
            if (Character.isDigit(c))
            {   
                digitsOnly.append(c);
            }
        }
        
        return digitsOnly.toString();
    }   
    
    private void doVerifycard()
    {
        // The loading dialog opened here is closed by the failure callback below or by
        // cardTapPay3dCheckHandler.
        JDialog.showLoading(
                this,
                app.getString(R.string.waiting));

        // The number is read again from the field without spaces, and month and two-digit year are
        // cut from cardExp, so "202708" gives "08" and "27".
        tpdCard = new TPDCard(
                this,
                new StringBuffer(editCardNumber.getText().toString().replace(" ", "")),
                new StringBuffer(cardExp.substring(4, 6)),
                new StringBuffer(cardExp.substring(2, 4)),
                new StringBuffer(cardCvv));

        // The SDK's numeric card type becomes the name stored on the card, and the prime with that
        // numeric type goes to DoCard3dCheckBind, whose JSON reply reaches
        // cardTapPay3dCheckHandler. A type outside 1 to 5 leaves cardType unchanged.
        tpdCard.onSuccessCallback((prime, cardInfo, merchantReferenceInfo, merchantReferenceInfoDto) -> {
            switch (cardInfo.getCardType())
            {
                case 1:
                    cardType = "VISA";
                    break;
                case 2:
                    cardType = "MASTER";
                    break;
                case 3:
                    cardType = "JCB";
                    break;
                case 4:
                    cardType = "UNION";
                    break;
                case 5:
                    cardType = "AE";
                    break;
                default:
                    break;
            }

            new DoCard3dCheckBind(app, cardTapPay3dCheckHandler).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] { prime, String.valueOf(cardInfo.getCardType()) });
        });

        // On failure the loading dialog is closed, the code and message are logged, and the SDK's
        // message is shown to the user.
        tpdCard.onFailureCallback((i, s) -> {
            JDialog.cancelLoading();

            Log.i("TPDCard", "Failed");
            Log.i("TPDCard", String.valueOf(i));
            Log.i("TPDCard", s);

            JDialog.showDialog(
                    this,
                    app.getString(R.string.note),
                    s,
                    app.getString(R.string.iknow),
                    null,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    },
                    false,
                    null,
                    -1);
        });

        // Starts token creation, after which one of the two callbacks above runs.
        tpdCard.createToken("UNKNOW");
    }
}
