/*
 * Feeds stock search results to a ListView, showing each result's name with its contact in
 * parentheses. Rows are inflated once and then recycled, with the TextView cached in a ViewHolder
 * kept in the row's tag.
 */
package com.draradex.aopp_collect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StockListAdapter extends BaseAdapter {

	ArrayList<StockSearchResult> allresults = null;
	Context mycontext = null;

	
	public StockListAdapter(ArrayList<StockSearchResult> allresults, Context mycontext){
		this.allresults = allresults;
		this.mycontext = mycontext;
	}
	
	@Override
	public int getCount() {
		return allresults.size();
	}

	@Override
	public Object getItem(int position) {
		return allresults.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id 0; callers must go by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder myViewHolder = new ViewHolder();
		StockSearchResult currentSearchResult;
		
		LayoutInflater minflater= (LayoutInflater) mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Only a fresh row is inflated, with no parent, and then tagged with its holder; a
		// recycled row returns the holder cached earlier.
		if(convertView == null){
			convertView = minflater.inflate(R.layout.stocksearch_list_layout, null, false);
			
			myViewHolder.op_basicInfo = convertView.findViewById(R.id.ssll_basicInfo);
			convertView.setTag(myViewHolder);
		} else {
			myViewHolder = (ViewHolder) convertView.getTag();
		}
		
		currentSearchResult = allresults.get(position);
		
		//setting basic informations
		myViewHolder.op_basicInfo.setText(currentSearchResult.getOpName() + " ( " + currentSearchResult.getContact() + " )");
		
		
		return convertView;
	}

	static class ViewHolder{
		public TextView op_basicInfo;
	}
}
