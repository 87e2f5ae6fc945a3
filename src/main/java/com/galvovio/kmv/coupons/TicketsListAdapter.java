/*
 * Shows each coupon as a row with its description and its creation date.
 */
package com.galvovio.kmv.coupons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.Coupon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TicketsListAdapter extends BaseAdapter {

	private ArrayList<Coupon> coupons;
	private Context ctx;
	
	public TicketsListAdapter(Context ctx, ArrayList<Coupon> coupons)
	{
		this.coupons = coupons;
		this.ctx = ctx;
	}
	
	@Override
	public int getCount() {
		return coupons != null ? coupons.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the Coupon itself, which TicketsList casts to read its code.
		return coupons != null ? coupons.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so list positions are what identify a coupon.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String descr = coupons.get(position).getDescription();
		
		// The pattern prints a two-digit day, a two-digit month and a four-digit year separated by
		// slashes, day first; a new formatter is built for each row.
		SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy");
		String date;
		date = output.format(coupons.get(position).getCreatedAt());

		// A new row is inflated on every call; convertView is ignored.
		LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.ticket_list_item, parent, false);
		
		TextView txtDescription = (TextView) itemLayout.findViewById(R.id.txtTicketDescription);
		txtDescription.setText(descr);
        
		TextView txtDate = (TextView) itemLayout.findViewById(R.id.txtTicketDate);
		txtDate.setText(date);  
    
		return itemLayout;
	}

}
