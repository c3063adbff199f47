/*
 * List adapter for rows of a name, a number and a checkbox, read from maps with the keys "title"
 * and "text", that records which rows are checked. The checked state lives in a static map from
 * row position to Boolean, shared by all instances and read through getIsSelected. Building a new
 * adapter therefore resets that map to all false for the new item count. getView reuses rows
 * through a ViewCache holder and reapplies the stored check state each time a row is bound.
 */
package com.obtetec.gettaxi.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtetec.gettaxi.R;

import java.util.HashMap;
import java.util.List;

public class PhoneNumberAdapter extends ArrayAdapter<HashMap<String,String>> {
    public TextView name,num;
    public CheckBox cb;
    /**
     * Static, so getIsSelected returns the state of the most recently built adapter; keys are item
     * positions from 0 to size minus 1.
     */
    public static HashMap<Integer,Boolean> isSelected;
    public int mLayoutRsc,mBackgroundRscId;
    public List<HashMap<String,String>> mItems ;
    public LayoutInflater mInflater;
    public PhoneNumberAdapter(Context context, int resource,
                 List<HashMap<String,String>> objects, int bckrscid) {
       super(context, resource, objects);
       mInflater   = (LayoutInflater)context.getApplicationContext()
                .getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
       mLayoutRsc  = resource;
       mBackgroundRscId= bckrscid;
       mItems      = objects;

        // Replaces any map left by an earlier adapter before initDate fills it.
        isSelected = new HashMap<Integer, Boolean>();
        // 初始化 isSelected，全部為 false
        initDate();
   }

//初始化isSelected的数据
    public final void initDate(){
        // One false entry per item; getView reads the entry for each position it binds, so every
        // position gets one here.
        for(int i=0;i<mItems.size();i++) {
            getIsSelected().put(i,false);
        }
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }
    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        PhoneNumberAdapter.isSelected = isSelected;
    }

   @Override
   public int getCount() {
       return mItems.size();
   }

   @Override
   public HashMap<String,String> getItem(int position) {
       return mItems.get(position);
   }

   @Override
   public long getItemId(int position) {
       // Item IDs are simply the positions.
       return position;
   }

   @Override
   public View getView(final int pos, View convertView, ViewGroup parent) {

       if (convertView == null) {
           convertView = mInflater.inflate(R.layout.numlist, null);
           ViewCache viewCache=new ViewCache();
            // name, num and cb are adapter fields that hold whichever row was bound last; the
            // click listener below captures pos, not these fields.
            name = (TextView)convertView.findViewById(R.id.numname);
            num = (TextView)convertView.findViewById(R.id.num);
            cb=(CheckBox)convertView.findViewById(R.id.ImOk);
            viewCache.name=name;
            viewCache.num=num;
            viewCache.cb=cb;
            convertView.setTag(viewCache);
       }else {
            ViewCache mViewCache = (ViewCache) convertView.getTag();
            name = mViewCache.name;
            num = mViewCache.num;
            cb=mViewCache.cb;
        }
        name.setText(mItems.get(pos).get("title"));
        num.setText(mItems.get(pos).get("text"));
        // Each bind sets a new listener for this row's position, so a recycled checkbox toggles
        // the entry of the row it now shows.
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag for pos; setIsSelected reassigns the same map, so only
                // this entry changes.
                if (isSelected.get(pos)) {
                    isSelected.put(pos, false);
                    setIsSelected(isSelected);
                } else {
                    isSelected.put(pos, true);
                    setIsSelected(isSelected);
                }
            }
        });
        // Setting the checked state from the map on every bind keeps a recycled view from showing
        // another row's checkmark.
        cb.setChecked(getIsSelected().get(pos));
        return convertView;
   }

    /**
     * Holder stored as the row's tag, so findViewById runs only when a row is first inflated.
     */
    public class ViewCache{
        public TextView name,num;
        public CheckBox cb;
    }
}
