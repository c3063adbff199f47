/*
 * Backs a ListView of CreditLogBean payment records. Each row shows a date, a time, the fare, the
 * number labelled mvpn, the car licence and the status. Date and time come from a labelled
 * timestamp inside the trade-date text when one is found, and otherwise from the create date. The
 * other fields are filled by replacing tokens in string-resource templates.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.CreditLogBean;
import com.obtetec.util.ArrayListAdapter;
import com.obtetec.util.CrashUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayRecentAdapter extends ArrayListAdapter<CreditLogBean> {

	public PayRecentAdapter(Context context) {
		super(context);
	}
	
	public PayRecentAdapter(Context context, ArrayList<CreditLogBean> recentList) {
		super(context, recentList);
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewTag tag = null;
		if(view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_recent_record, viewGroup, false);
			tag = new ViewTag((TextView) view.findViewById(R.id.text_date),
					(TextView) view.findViewById(R.id.text_time),
					(TextView) view.findViewById(R.id.text_fare),
					(TextView) view.findViewById(R.id.text_mvpn),
					(TextView) view.findViewById(R.id.text_car_no),
					(TextView) view.findViewById(R.id.text_status));
			view.setTag(tag);
		}else {
			tag = (ViewTag) view.getTag();
		}

		final CreditLogBean item = getItem(i);

		// Any failure while parsing is caught and logged through CrashUtil together with the trade
		// date, for example when the fallback create date does not fit the pattern. In that case
		// the date and time views are left unchanged and the rest of the row is still bound.
		try {
			// Captures the yyyy-MM-dd HH:mm:ss timestamp that directly follows the label. find()
			// accepts it anywhere in the trade-date text, not only at the start.
			Pattern pattern = Pattern.compile("扣款:(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})");
			Matcher matcher = pattern.matcher(item.getTradeDate());
			if(matcher.find()) {
				String dateStr = matcher.group(1);
				SimpleDateFormat dateParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
				Date date = dateParse.parse(dateStr);
				// The date is reformatted as yyyy/MM/dd and placed into the mpay_record_date
				// template at @date. The time keeps only HH:mm, so "14:05:09" shows as "14:05".
				tag.textDate.setText(context.getString(R.string.mpay_record_date).replace("@date", new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN).format(date)));
				tag.textTime.setText(new SimpleDateFormat("HH:mm", Locale.TAIWAN).format(date));
			}else {
				// Fallback when no labelled timestamp is found: the create date must use the same
				// yyyy-MM-dd HH:mm:ss layout, and it is parsed once for the date and once for the
				// time.
				tag.textDate.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN)
						.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).parse(item.getCreateDate())));
				tag.textTime.setText(new SimpleDateFormat("HH:mm", Locale.TAIWAN)
						.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).parse(item.getCreateDate())));
			}
		}catch (Exception e) {
			CrashUtil.logException(e, "PayRecentRecordAdapter", item.getTradeDate());
		}

		// Each template's token is replaced with a bean field, and these fields must be non-null
		// for String.replace.
		tag.textFare.setText(context.getString(R.string.mpay_record_fare).replace("@fare", item.getAmt()));
		tag.textMvpn.setText(context.getString(R.string.mpay_record_mvpn).replace("@mvpn", item.getCarNo()));
		tag.textCarNo.setText(context.getString(R.string.mpay_record_car_no).replace("@carno", item.getCarLicenseNum()));
		// Line breaks are removed from the trade state so the status text stays on one line.
		tag.textStatus.setText(context.getString(R.string.mpay_record_status).replace("@status", item.getTradeState().replace("\n", "")));

		return view;
	}
	
	/**
	 * Caches the six row TextViews for reuse when rows are recycled.
	 */
	private class ViewTag {
		
		private TextView textDate;
		private TextView textTime;
		private TextView textFare;
		private TextView textMvpn;
		private TextView textCarNo;
		private TextView textStatus;

		private ViewTag(TextView textDate,
						TextView textTime,
						TextView textFare,
						TextView textMvpn,
						TextView textCarNo,
						TextView textStatus) {
			this.textDate = textDate;
			this.textTime = textTime;
			this.textFare = textFare;
			this.textMvpn = textMvpn;
			this.textCarNo = textCarNo;
			this.textStatus = textStatus;
		}
	}
}
