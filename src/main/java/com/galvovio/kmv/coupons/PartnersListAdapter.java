/*
 * Turns a coupon list into a list of unique partner names, one plain text row per partner.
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

import java.util.ArrayList;

public class PartnersListAdapter extends BaseAdapter {

	private ArrayList<Coupon> coupons;
	private Context ctx;
	private ArrayList<String> partners;

	public PartnersListAdapter(Context ctx, ArrayList<Coupon> coupons)
	{
		this.coupons = coupons;
		this.ctx = ctx;
		
		this.partners = new ArrayList<String>();
		
		// Partners keep their first-seen order and duplicates are dropped: coupons for A, B, A
		// give the rows A and B, so getCount returns 2.
		for (Coupon cp : this.coupons)
		{
			if (!partners.contains(cp.getPartner()))
				partners.add(cp.getPartner());
		}
	}
	
	@Override
	public int getCount() {
		return partners != null ? partners.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return partners != null ? partners.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so positions, not ids, identify rows.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String name = partners.get(position);

		// A new row is inflated on each call; convertView is not reused.
		LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.partner_list_item_no_image, parent, false);
		
		TextView txtPartner = (TextView) itemLayout.findViewById(R.id.txtPartnerName);
		txtPartner.setText(name);
    
		return itemLayout;
	}

}
