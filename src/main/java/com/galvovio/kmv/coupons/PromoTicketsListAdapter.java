/*
 * Shows each promotion coupon as a row with its description and a count line built from its
 * quantity string.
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
import com.galvovio.kmv.ws.PromoTicket;

import java.util.ArrayList;

public class PromoTicketsListAdapter extends BaseAdapter 
{
	private ArrayList<PromoTicket> coupons;
	private Context ctx;
	
	public PromoTicketsListAdapter(Context ctx, ArrayList<PromoTicket> coupons)
	{
		this.coupons = coupons;
		this.ctx = ctx;
	}
	
	@Override
	public int getCount() 
	{
		return coupons != null ? coupons.size() : 0;
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns the PromoTicket itself, not a display string.
		return coupons != null ? coupons.get(position) : null;
	}

	@Override
	public long getItemId(int position) 
	{
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		String descr = coupons.get(position).getDescription();
		String number;
		// Quantity is compared as a string: exactly "1" gives "1 cupom.", and any other value,
		// such as "3", gives "3 cupons.".
		if (coupons.get(position).getQuantity().compareTo("1") == 0)
		{
			number = coupons.get(position).getQuantity() + " cupom.";
		} else {
			number = coupons.get(position).getQuantity() + " cupons.";
		}

		// A fresh row is inflated on each call, and the count goes into the same field that
		// TicketsListAdapter uses for the date.
		LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.ticket_list_item, parent, false);
		
		TextView txtDescription = (TextView) itemLayout.findViewById(R.id.txtTicketDescription);
		txtDescription.setText(descr);
        
		TextView txtDate = (TextView) itemLayout.findViewById(R.id.txtTicketDate);
		txtDate.setText(number);  
    
		return itemLayout;
	}

}
