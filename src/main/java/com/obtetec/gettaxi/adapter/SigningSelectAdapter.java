/*
 * RecyclerView adapter for choosing a QR signing item. Each row shows the company name and ppId, a
 * task line when there is a task, a fixed-price route line when both addresses exist, and a check
 * mark. selectedPpeId holds the chosen id, and setSelectedIndex replaces it and rebinds all rows.
 * The row whose ppId equals it gets the red check and every other row the gray one. When
 * selectedPpeId is null, all check marks are hidden.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.QRSigningItem;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class SigningSelectAdapter extends ArrayListRecyclerAdapter<QRSigningItem, SigningSelectAdapter.VH> {
    // 選中的簽單編號
    public String selectedPpeId;

    public SigningSelectAdapter(Context context, ArrayList<QRSigningItem> signingList, String selectedPpeId) {
        super(context, signingList);
        this.selectedPpeId = selectedPpeId;
    }

    public class VH extends RecyclerView.ViewHolder {
        public TextView textCompany;
        public TextView textSigning;
        public TextView textTask;
        public MtaxiButton btnSelected;
        public View viewTask;
        public TextView textNego;

        public VH(View itemView) {
            super(itemView);
            textCompany = itemView.findViewById(R.id.text_company);
            textSigning = itemView.findViewById(R.id.text_signing);
            textTask = itemView.findViewById(R.id.text_task);
            btnSelected = itemView.findViewById(R.id.btn_selected);
            viewTask = itemView.findViewById(R.id.view);
            textNego = itemView.findViewById(R.id.text_nego);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with the parent's context. The template text and drawables in
        // onBindViewHolder come from the adapter's context.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_signing_select, parent, false);
        return new VH(itemView);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        QRSigningItem item = getItem(position);

        holder.textCompany.setText(item.getPpeName());
        holder.textSigning.setText(item.getPpId());

        // The task text and its view are shown or hidden together. GONE removes both from the
        // layout when the task name is empty.
        if (item.getTaskName().length() > 0) {
            holder.textTask.setText(String.valueOf(item.getTaskName()));
            holder.viewTask.setVisibility(View.VISIBLE);
            holder.textTask.setVisibility(View.VISIBLE);
        } else {
            holder.viewTask.setVisibility(View.GONE);
            holder.textTask.setVisibility(View.GONE);
        }

        // The fixed-price line needs both the boarding and drop-off addresses. The template's
        // @start, @end and @price are replaced, and the price is grouped with commas.
        if (item.getNegoOnAddr().length() > 0 && item.getNegoOFAddr().length() > 0) {
            holder.textNego.setVisibility(View.VISIBLE);
            String tpl = context.getString(R.string.esigning_bill_pricing_method_fixed_text);
            tpl = tpl.replace("@start", item.getNegoOnAddr());
            tpl = tpl.replace("@end", item.getNegoOFAddr());
            tpl = tpl.replace("@price", formatterPrice(item.getNegoPrice()));
            holder.textNego.setText(tpl);
        } else {
            holder.textNego.setVisibility(View.GONE);
        }

        if (selectedPpeId != null) {
            holder.btnSelected.setVisibility(View.VISIBLE);
            // The chosen id is compared with the item's ppId, the same value shown in textSigning.
            holder.btnSelected.setBackground(selectedPpeId.equals(item.getPpId()) ?
                    context.getResources().getDrawable(R.drawable.ic_check_small_red)
                    : context.getResources().getDrawable(R.drawable.ic_check_small_gray));
        } else {
            holder.btnSelected.setVisibility(View.GONE);
        }
    }

    /**
     * Takes an id rather than an index, and null hides every check mark. notifyDataSetChanged
     * rebinds every row so the old and new selections both redraw.
     */
    public void setSelectedIndex(String selectedPpeId) {
        this.selectedPpeId = selectedPpeId;
        notifyDataSetChanged();
    }

    /**
     * Removes all whitespace, then inserts a comma every three characters counting from the right.
     * For "1234567" the loop inserts at 4, giving "1234,567", then at 1, giving "1,234,567".
     * Working right to left keeps the earlier indexes valid. Strings of three characters or fewer
     * are unchanged because i starts at 0 or below.
     */
    private String formatterPrice(String value) {
        String stripped = value.replaceAll("\\s+", "");
        StringBuilder builder = new StringBuilder(stripped);
        for (int i = stripped.length() - 3; i > 0; i -= 3) {
            builder.insert(i, ",");
        }
        return builder.toString();
    }
}
