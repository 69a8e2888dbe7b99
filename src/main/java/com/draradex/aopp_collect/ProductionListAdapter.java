/*
 * Supplies the rows of the production list, one per entry in the list handed to the constructor,
 * which it keeps and reads directly. Each row shows the variety name followed by the total amount
 * in kilograms; e.g. a variety X with amount 50 reads "X ( 50 Kg )". A row view is inflated only
 * when the ListView offers none to recycle, and its TextView is kept in a ViewHolder stored as the
 * view's tag, so recycled rows skip the lookup.
 */
package com.draradex.aopp_collect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ProductionListAdapter extends BaseAdapter {
    ArrayList<Production> allprods = null;
    Context mycontext = null;

    public ProductionListAdapter(ArrayList<Production> allprods, Context mycontext) {
        this.allprods = allprods;
        this.mycontext = mycontext;
    }
    @Override
    public int getCount()  {
        return allprods.size();
    }

    @Override
    public Object getItem(int position) {
        return  allprods.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id given to click listeners carries nothing; the fragment
        // works from the position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.production_list_layout, null, false);

            holder.pll_basicInfo = convertView.findViewById(R.id.pll_basicInfo);

            convertView.setTag(holder);
        } else {
            // A recycled view already carries the holder set when it was first inflated, so the
            // new holder made above is replaced.
            holder = (ViewHolder) convertView.getTag();
        }

        Production production = allprods.get(position);
        holder.pll_basicInfo.setText(production.getVarietyName() + " ( " + production.getTotalAmount() + " Kg )");

        return convertView;
    }

    static class ViewHolder {
        public TextView pll_basicInfo;
    }
}
