/*
 * Binds the ride conditions on the call-car screen, one row per Condition, and inflates the row
 * whose code equals selectCode from a separate selected layout. Each bind stores its holder in the
 * shared holder field and then runs setListener, setLocale, setDetail and setEstimate, so those
 * helpers write into the row being bound. Fare data arrives through the two setEstimate overloads,
 * as estimates keyed by dynamic flag and pre-fares keyed by car class, and is read back when a row
 * is bound. Selection, focus and hide state set by the public setters decide which rows collapse,
 * and the selected row's measured height is passed on to CallCarActivity.
 */
package com.obtetec.gettaxi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.EstimateFare;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.data.Condition;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.StrikeThroughSpanTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ConditionAdapter extends ArrayListRecyclerAdapter<Condition, ConditionAdapter.VH> {
    public Context                 context;
    public TaxiApp                 app;

    /**
     * Code of the selected condition, compared with Condition.getCode to choose the view type,
     * background, text size and tip button of each row.
     */
    public String                  selectCode;
    public ArrayList<Condition>    list;
    public HashMap<String, String> descMap;

    /**
     * Estimates keyed by a condition's dynamic flag and replaced as a whole by
     * setEstimate(HashMap); while it is null, non-pre-fare rows fall through to the destination
     * prompt.
     */
    public HashMap<String, EstimateFare> newEstimateFareList;
    /**
     * Pre-fares keyed by car class; setEstimate(PreFare) adds or replaces one entry at a time.
     */
    public HashMap<String, PreFare>      preFareList       = new HashMap<>();

    public String                  tip;

    public boolean                 isFocusItem;
    public boolean                 isHideTopItems;
    public boolean                 hasDestination;

    /**
     * Screen state passed in by setSelectIndex and hideTopItems; the value 4 hides the selected
     * row's description and info button, and through hideTopItems it collapses the rows above the
     * selection.
     */
    public int                     state;
    /**
     * Position of the selected row; onBindViewHolder also sets it when it binds the row whose code
     * equals selectCode.
     */
    public int                     selectIndex;
    /**
     * Cached measured height of the selected row; zero means it has not been measured yet.
     */
    public int                     itemViewHeight;

    /**
     * Holder of the most recently bound row; setListener, setDetail and setEstimate read it
     * instead of taking a holder parameter, and getItemViewHeight measures it.
     */
    public VH                      holder;

    /**
     * Busy flags for which a selected condition with tip key B shows the tip button; must be set
     * before such a row is bound.
     */
    public ArrayList<String>       busyBusiness;

    public ConditionAdapter(Context context, TaxiApp app, String selectCode,
                            ArrayList<Condition> list, HashMap<String, String> descMap) {
        super(context, list);
        this.context = context;
        this.app = app;
        this.selectCode = selectCode;
        this.list = list;
        this.descMap = descMap;
    }

    @Override
    public int getItemViewType(int position) {
        String selectCode = this.selectCode;
        // Type 0 for the row matching selectCode and 1 for every other row; a null selectCode
        // gives every row type 1.
        boolean isSelectedItem = selectCode != null && selectCode.equals(list.get(position).getCode());
        return isSelectedItem ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;

        // setSelectCode calls notifyDataSetChanged, so view types are recomputed and a row moves
        // between the two layouts when the selection changes.
        if(viewType == 0) {
            view = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.item_callcar_condition_selected, parent, false);
        }
        else {// not selected
            view = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.item_callcar_condition, parent, false);
        }

        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, @SuppressLint("RecyclerView") int position) {

        Condition condition = getItem(position);

        // Records the selected position during binding, so this and later binds compare against
        // it.
        if(condition.getCode().equals(selectCode)) {
            selectIndex = position;
        }

        // Collapses the rows above the selection while top items are hidden, and every other row
        // while one row is focused.
        if((selectIndex > position && isHideTopItems) || (isFocusItem && selectIndex != position)) {
            // Example: with 5 rows and the last one (index 4) selected while top items are hidden,
            // rows 0 to 2 collapse and row 3 stays visible just above it.
            if(!(selectIndex == getItemCount()-1 && position == getItemCount()-2)) {
                // collapse the item, except the one right above a selected last item
                holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_top));
                // Zero width and height keep the row in the adapter but give it no space.
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            }
        }
        else {
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; this restores a recycled
            // holder that was collapsed in an earlier bind.
            ViewGroup.MarginLayoutParams param = new RecyclerView.LayoutParams(-1, -2);
            // 10 dp in pixels: at density 2.0 this is 20 px on the left, right and bottom and 10
            // px on top.
            int margin = (int) ((10 * context.getResources().getDisplayMetrics().density));
            param.setMargins(margin,margin/2,margin,margin);
            holder.itemView.setLayoutParams(param);
        }

        // Must be assigned before the helper calls below, which all write into this.holder.
        this.holder = holder;

        setListener(condition);

        // Runs before setDetail so that a renamed condition name is the one written to the row.
        setLocale(condition);

        setDetail(condition);

        // Runs after setDetail because its promotion text is prepended to the description that
        // setDetail wrote.
        setEstimate(condition);

        // A measure spec of 0 is UNSPECIFIED, so this measures the row at its natural size, once,
        // or on every bind while focused.
        if(selectIndex == position && (itemViewHeight == 0 || isFocusItem)) {
            holder.itemView.measure(0, 0);
            itemViewHeight = holder.itemView.getMeasuredHeight();
            // A 50 ms countdown with a 1000 ms interval never ticks; onFinish calls setConstraints
            // shortly after this bind, so the context must be a CallCarActivity.
            new CountDownTimer(50,1000){
                @Override
                public void onTick(long millis) { }

                @Override
                public void onFinish() {
                    ((CallCarActivity)(context)).setConstraints();
                }
            }.start();
        }
    }
    public final void setDetail(Condition condition) {

        holder.layoutCondition.setBackground(selectCode != null && selectCode.equals(condition.getCode()) ?
                context.getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner_50) :
                context.getResources().getDrawable(R.drawable.background_gray_canvas_stroke_round_corner));

        // show disable condition (gray out)
        holder.layoutCondition.setAlpha(isConditionEnable(condition) ? 1.0f : 0.3f);

        Glide.with(context).load(condition.getIconUrl()).into(holder.imgCondition);

        holder.textCondition.setText(condition.getName());
        // The description is looked up in descMap by the condition's desc id; a null map, a
        // missing key or an empty value leaves it blank.
        holder.textDesc.setText(
                (descMap != null && descMap.containsKey(condition.getDescId())) && descMap.get(condition.getDescId()).length() > 0 ?
                        descMap.get(condition.getDescId()) : "");

        // The focused selected row gets 17 sp text and up to 15 lines; every other row gets 14 sp
        // and 2 lines.
        holder.textDesc.setTextSize(isFocusItem && selectCode != null && selectCode.equals(condition.getCode()) ? 17 : 14);
        // Hidden for the selected row when state is 4, and for any disabled condition.
        holder.textDesc.setVisibility((state == 4 && selectCode != null && selectCode.equals(condition.getCode())
                || !isConditionEnable(condition)) ? View.GONE : View.VISIBLE);

        holder.textDesc.setMaxLines(isFocusItem && selectCode != null && selectCode.equals(condition.getCode()) ? 15 : 2);

        // Shown only on the selected row when the tip key is Y, or when it is B and either its
        // busy flag is in busyBusiness or the last_no_car time in PickTeam is under 1,800,000 ms
        // old; && binds tighter than ||, so the busy test applies only to B. Example: a time
        // stored 10 minutes ago gives 600,000 and shows the button, while a missing time defaults
        // to 0 and fails.
        holder.btnTip.setVisibility(selectCode != null && selectCode.equals(condition.getCode())
                && ("Y".equals(condition.getTipKey()) || "B".equals(condition.getTipKey()) &&
                (busyBusiness.contains(condition.getBusyFlag())
                        || (System.currentTimeMillis() -
                        context.getSharedPreferences("PickTeam", 0).getLong("last_no_car", 0)) < 30*60*1000)) ?
                View.VISIBLE : View.GONE);

        // Falls back to the default tip title while no tip text is set or it is empty.
        holder.btnTip.setText(tip != null && !tip.isEmpty() ? tip : app.getString(R.string.call_car_tip_title_new));

        // Also hidden when the condition has no description URL, since the info listener opens
        // that URL.
        holder.btnInfo.setVisibility((state == 4 && selectCode != null && selectCode.equals(condition.getCode())
                || !isConditionEnable(condition)) || condition.getDescriptionUrl().isEmpty() ? View.GONE : View.VISIBLE);

    }
    public final void setEstimate(Condition condition) {

        // A non-pre-fare condition with an empty dynamic flag is changed to 0_ so it can match a
        // key in newEstimateFareList; this changes the Condition object in the list itself.
        if(!condition.isPreFare() && condition.getDynamicFlag() != null && condition.getDynamicFlag().equals("")) {
            condition.setDynamicFlag("0_");
        }

        // Regular estimate, looked up by dynamic flag.
        if(newEstimateFareList != null && !condition.isPreFare()
                && newEstimateFareList.get(condition.getDynamicFlag()) != null) {
            EstimateFare newEstimateFare = newEstimateFareList.get(condition.getDynamicFlag());

            holder.btnEstimate.setTextColor(app.getResources().getColor(R.color.text_normal));

            String msg = app.getString(R.string.call_car_estimate_fare).replace("@price",
                    String.valueOf(newEstimateFare.getMinFare()));

            // When the bounds differ the range text replaces the single price, e.g. min 200 and
            // max 250 fill @min_fare and @max_fare; equal bounds keep the @price text.
            if(newEstimateFare.getMinFare() != newEstimateFare.getMaxFare()) {
                msg = app.getString(R.string.call_car_estimate_fare_range)
                        .replace("@min_fare", String.valueOf(newEstimateFare.getMinFare()))
                        .replace("@max_fare", String.valueOf(newEstimateFare.getMaxFare()));
            }

            holder.btnEstimate.setText(msg);
            holder.btnEstimate.setSelected(true);
            holder.btnEstimate.setVisibility(isConditionEnable(condition) ? View.VISIBLE : View.GONE);

            holder.textOldFare.setVisibility(View.GONE);

            holder.btnEstimate.setTextSize(16);

            // meter message below the estimate
            holder.textOldFare.setText(app.getString(R.string.call_car_estimate_fare_meter_msg));
            // The meter message uses a transparent paint color, whereas a changed pre-fare below
            // uses the comment color.
            holder.textOldFare.setPaintColor(context.getColor(R.color.transparent));
            holder.textOldFare.setVisibility(isConditionEnable(condition) ? View.VISIBLE : View.GONE);

            // Get base miles & duration from fare msg
            String estimateFareMsg = newEstimateFare.getFareMsg();
            // Splitting on ")," turns A(x),B into A(x and B; the part after the first ")," becomes
            // the duration line.
            String [] meterMsg = estimateFareMsg.split("\\),");

            if(meterMsg.length > 1) {
                holder.textDuration.setText(meterMsg[1]);
                holder.textDuration.setVisibility(isConditionEnable(condition) ? View.VISIBLE : View.GONE);

                holder.btnEstimate.setClickable(false);
            }

            // Show promotion info if exist
            if(meterMsg[0].contains("春節")) {
                // The part after ")(" in the first segment is taken as promotion text and joined
                // to the description with a 。 separator.
                String[] promotionMsgs = meterMsg[0].split("\\)\\(");

                if(promotionMsgs.length > 1 && promotionMsgs[1].length() > 0) {
                    String promotionInfo = promotionMsgs[1];
                    holder.textDesc.setText(promotionInfo + "。" + holder.textDesc.getText());
                    holder.textDesc.setVisibility(isConditionEnable(condition) ? View.VISIBLE : View.GONE);
                }
            }
        }
        else if(preFareList != null && condition.isPreFare()
                && preFareList.get(condition.getCarClass()) != null) {
            // Pre-fare, looked up by car class.
            PreFare preFare = preFareList.get(condition.getCarClass());

            holder.textDuration.setVisibility(isConditionEnable(condition) ? View.VISIBLE : View.GONE);

            holder.btnEstimate.setTextColor(app.getResources().getColor(R.color.text_normal));
            holder.btnEstimate.setTextSize(16);

            // Get meter info & base mile & duration from fare msg
            String[] fareMsgs = preFare.getFareMsg().contains(")") ? preFare.getFareMsg().split("\\)") : preFare.getFareMsg().split("元");

            // The fare message splits on ")" when it has one and otherwise on 元; the last piece,
            // with any ")" removed, is the duration. Example: X(a)Y splits into X(a and Y, which
            // gives Y.
            holder.textDuration.setText(fareMsgs[fareMsgs.length - 1].replace(")", ""));
            holder.btnEstimate.setVisibility(isConditionEnable(condition) ? View.VISIBLE : View.GONE);

            // The old price goes in textOldFare with the comment paint color, and the button shows
            // the new price, as it also does when the fare is unchanged.
            if(preFare.getFare() != preFare.getOldFare()) { // fare changed, show old fare msg
                holder.textOldFare.setText(app.getString(R.string.mpay_confirm_pay_info_price_msg)
                        .replace("@price", String.valueOf(preFare.getOldFare())));
                holder.textOldFare.setVisibility(isConditionEnable(condition) ? View.VISIBLE : View.GONE);
                holder.textOldFare.setPaintColor(context.getColor(R.color.text_comment));
                holder.btnEstimate.setText(app.getString(R.string.mpay_confirm_pay_info_price_msg)
                        .replace("@price", String.valueOf(preFare.getFare())));
            }
            else {
                holder.btnEstimate.setText(app.getString(R.string.mpay_confirm_pay_info_price_msg)
                        .replace("@price", String.valueOf(preFare.getFare())));
                holder.textOldFare.setVisibility(View.GONE);
            }

            // show promotion info if exist
            if(fareMsgs.length > 0 && fareMsgs[0].contains("春節")) {
                // With X(promo)Y the first piece is X(promo, and splitting it on "(" gives promo
                // as the promotion text.
                String[] promotionMsgs = fareMsgs[0].split("\\(");

                if(promotionMsgs.length > 1 && promotionMsgs[1].length() > 0) {
                    String promotionInfo = promotionMsgs[1];
                    holder.textDesc.setText(promotionInfo + "。" + holder.textDesc.getText());
                    holder.textDesc.setVisibility(isConditionEnable(condition) ? View.VISIBLE : View.GONE);
                }
            }

            // Runs after setListener, whose setOnClickListener turns clickable back on, so the
            // button of a pre-fare row stays non-clickable.
            holder.btnEstimate.setClickable(false);
        }
        // when no estimate fare information, ask for a destination
        else {
            holder.btnEstimate.setText(app.getString(R.string.call_car_edit_destination));
            // The prompt color depends on the app type string: 173 uses text_btn and any other
            // value uses Light_Red.
            holder.btnEstimate.setTextColor(app.getString(R.string.appTypeNew).equals("173") ?
                    app.getResources().getColor(R.color.text_btn) :
                    app.getResources().getColor(R.color.Light_Red));
            holder.btnEstimate.setTextSize(14);
            // Hidden once a destination is set, and for disabled conditions.
            holder.btnEstimate.setVisibility(!isConditionEnable(condition) || isHasDestination() ? View.GONE : View.VISIBLE); // 尚未設定目的地
            holder.textOldFare.setVisibility(View.GONE);
            // INVISIBLE keeps the duration's space in the layout while it has no text.
            holder.textDuration.setVisibility(View.INVISIBLE);
            holder.btnEstimate.setClickable(true); // 開啟設定目的地視窗
        }
    }

    public final void setListener(Condition condition) {

        if(isConditionEnable(condition)) { // only enabled conditions get click listeners

            // Forwards to the activity's btn_dest view, so tapping the estimate opens the same
            // destination entry; all three listeners cast the context to CallCarActivity.
            holder.btnEstimate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CallCarActivity) context).findViewById(R.id.btn_dest).performClick();
                }
            });

            holder.btnTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CallCarActivity)context).showTipChooser();
                }
            });

            holder.btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the condition's description URL through MWebView.
                    MWebView.open((CallCarActivity) context, "", condition.getDescriptionUrl());
                }
            });
        }


    }

    public final void setLocale(Condition condition) {

        // Names are replaced only when the locale string lacks zh; the new name is written into
        // the Condition, so it stays for later binds.
        if(!app.getLocaleStr().contains("zh")) {
            // App type 173 has its own strings for three of the codes and no voucher_mtaxi case;
            // codes not listed keep their current name.
            if("173".equals(app.getString(R.string.appTypeNew))) {
                switch (condition.getCode()) {
                    case "coupon_AG_drvPay_vip":
                        condition.setName(app.getString(R.string.call_car_condition_coupon_AG_drvPay_vip_173));
                        break;
                    case "coupon_B_compPay_Mtaxi":
                        condition.setName(app.getString(R.string.call_car_condition_coupon_B_compPay_Mtaxi));
                        break;
                    case "coupon_F70_drvPay_Super":
                        condition.setName(app.getString(R.string.call_car_condition_coupon_F70_drvPay_Super_173));
                        break;
                    case "coupon_I80_drvPay_Diamond":
                    case "coupon_I80_drvPay_Diamond_taichung":
                        condition.setName(app.getString(R.string.call_car_condition_coupon_I80_drvPay_Diamond_173));
                        break;
                    default:
                        break;
                }
            } else {
                switch (condition.getCode()) {
                    case "coupon_AG_drvPay_vip":
                        condition.setName(app.getString(R.string.call_car_condition_coupon_AG_drvPay_vip));
                        break;
                    case "coupon_B_compPay_Mtaxi":
                        condition.setName(app.getString(R.string.call_car_condition_coupon_B_compPay_Mtaxi));
                        break;
                    case "coupon_F70_drvPay_Super":
                        condition.setName(app.getString(R.string.call_car_condition_coupon_F70_drvPay_Super));
                        break;
                    case "coupon_I80_drvPay_Diamond":
                    case "coupon_I80_drvPay_Diamond_taichung":
                        condition.setName(app.getString(R.string.call_car_condition_coupon_I80_drvPay_Diamond));
                        break;
                    case "voucher_mtaxi":
                        condition.setName(app.getString(R.string.call_car_condition_voucher_mtaxi));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Replaces the whole estimate map, then refreshes the first non-pre-fare row and stops.
     */
    public void setEstimate(HashMap<String, EstimateFare> estimateFareList) {
        this.newEstimateFareList = estimateFareList;

        for(int i = 0; i < list.size(); i++) {

            if(!list.get(i).isPreFare()) {
                notifyItemChanged(i);
                break;
            }
        }
    }
    public void setEstimate(PreFare preFare) {
        // Adds or replaces the entry for this car class, then refreshes the first pre-fare row
        // with that car class.
        preFareList.put(preFare.getCarClass(), preFare);

        for(int i = 0; i < list.size(); i++) {
            Condition condition = list.get(i);

            if(condition.isPreFare() && condition.getCarClass().equals(preFare.getCarClass())) {
                notifyItemChanged(i);
                break;
            }
        }
    }
    public void setTip(String tip) {
        // Only the selected row can show the tip button, so only that row is refreshed.
        this.tip = tip;
        notifyItemChanged(selectIndex);
    }
    public void setSelectCode(String code) {
        // Full refresh, because a new code changes view types, backgrounds and tip visibility
        // across rows.
        this.selectCode = code;
        notifyDataSetChanged();
    }
    public String getSelectCode() {
        return this.selectCode;
    }

    public void setSelectIndex(int index, int state) {
        this.selectIndex = index;
        this.state = state;
        notifyDataSetChanged();
    }
    public int getSelectIndex() {
        return this.selectIndex;
    }
    /**
     * State 4 turns on hiding of the rows above the selection; any other value turns it off.
     */
    public void hideTopItems(int state) {
        this.state = state;
        this.isHideTopItems = state == 4;
        notifyDataSetChanged();
    }
    public void focusItem(boolean focus) {
        this.isFocusItem = focus;
        // Unfocusing also clears hidden top items, so every row is restored on the refresh.
        if(focus == false) {
            isHideTopItems = false;
        }
        notifyDataSetChanged();
    }
    public boolean isFocusItem() {
        return isFocusItem;
    }

    public boolean isHideTopItems() {
        return isHideTopItems;
    }

    public void setBusyBusiness(ArrayList<String> list) {
        this.busyBusiness = list;
    }

    public int getItemViewHeight() {
        // Measures the most recently bound row at its natural size when no height is cached yet.
        if(itemViewHeight == 0 && holder != null && holder.itemView != null) {
            holder.itemView.measure(0 ,0);
            itemViewHeight = holder.itemView.getMeasuredHeight();
        }
        return itemViewHeight;
    }

    public final boolean isConditionEnable(Condition condition) {
        // Enabled only when all seven region, busy, pay, coupon and offset checks pass; disabled
        // rows are dimmed, get no listeners and hide their fare views.
        return condition.isRegionPreFareEnable() && condition.isRegionDflagEnable()
                && condition.isRegionCouponEnable() && condition.isBusyEnable()
                && condition.isPayEnable() && condition.isCouponEnable() && condition.isOffsetEnable();
    }

    public boolean isHasDestination() {
        return hasDestination;
    }

    public void setHasDestination(boolean hasDestination) {
        this.hasDestination = hasDestination;
    }

    /**
     * Both row layouts are read through these same nine ids.
     */
    public static class VH extends RecyclerView.ViewHolder {

        public LinearLayout layoutCondition;
        public ImageView imgCondition;
        public TextView textCondition;
        public MtaxiButton btnTip;
        public TextView textDesc;
        public MtaxiButton btnInfo;

        public MtaxiButton btnEstimate;
        public TextView textDuration;
        public StrikeThroughSpanTextView textOldFare;

        public VH(View view) {
            super(view);
            layoutCondition = view.findViewById(R.id.layout_condition);
            imgCondition = view.findViewById(R.id.img_condition);
            textCondition = view.findViewById(R.id.text_condition);
            btnEstimate = view.findViewById(R.id.btn_estimate);
            textDuration = view.findViewById(R.id.text_duration);
            btnTip = view.findViewById(R.id.btn_tip);
            textOldFare = view.findViewById(R.id.text_old_fare);
            textDesc = view.findViewById(R.id.text_desc);
            btnInfo = view.findViewById(R.id.btn_info);
        }
    }
}
