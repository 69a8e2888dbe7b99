/*
 * Feeds sales to a ListView, one row per sale, showing the variety name and the total quantity
 * sold. The adapter keeps the list it is given by reference. getView reuses recycled row views
 * through a ViewHolder kept in each view's tag.
 */
package com.draradex.aopp_collect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SellingListAdapter extends BaseAdapter {

	ArrayList<Selling> allsellings = null;
	Context mycontext = null;

	public SellingListAdapter(ArrayList<Selling> allsellings, Context mycontext){
		this.allsellings = allsellings;
		this.mycontext = mycontext;
	}

	@Override
	public int getCount() {
		return allsellings.size();
	}

	@Override
	public Object getItem(int position) {
		return allsellings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; the fragment's click handlers work from the position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder myViewHolder = new ViewHolder();
		Selling currentSelling;
		
		LayoutInflater minflater= (LayoutInflater) mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Only a fresh row is inflated and looked up; a recycled row brings back its holder from
		// the tag, and the holder made above is dropped.
		if(convertView == null){
			convertView = minflater.inflate(R.layout.selling_list_layout, null, false);
			
			myViewHolder.sll_basicInfo = convertView.findViewById(R.id.sll_basicInfo);
			
			convertView.setTag(myViewHolder);
		} else {
			myViewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The inner parentheses below add the three amounts before string joining, so local 10,
		// national 5 and international 2 show a total of 17 Kg instead of the digits joined as
		// text.
		currentSelling = allsellings.get(position);
		
		//setting basic informations
		myViewHolder.sll_basicInfo.setText(currentSelling.getVarietyName() + " ( " + (currentSelling.getAmountSoldLocal() + currentSelling.getAmountSoldNational() + currentSelling.getAmountSoldInternational()) + " Kg )");
		
		return convertView;
	}
	
	static class ViewHolder{
		public TextView sll_basicInfo;
	}
}
