/*
 * Turns a product list into one row per distinct partner, showing the partner's name and
 * thumbnail. The partner list is built once in the constructor, so rows follow the order in which
 * each partner first appears among the products. getItem returns the partner title, which
 * ExchangePartnersList casts to String and matches against product partner titles.
 */
package com.galvovio.kmv.exchange;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.Partner;
import com.galvovio.kmv.ws.Product;

import java.util.ArrayList;

public class ExchangePartnersListAdapter extends BaseAdapter {
	private Context ctx;
	private ArrayList<Product> products;
	private ArrayList<Partner> partners;

	public ExchangePartnersListAdapter(Context ctx, ArrayList<Product> products) {
		this.products = products;
		this.ctx = ctx;

		partners = new ArrayList<Partner>();
		
		// products must be non-null here. Duplicates are found with ArrayList.contains, so two
		// Partner objects count as one only if Partner.equals treats them as equal.
		for (Product prod : this.products) {
			if (!partners.contains(prod.getPartner())) {
				partners.add(prod.getPartner());
			}
		}
	}

	@Override
	public int getCount() {
		return partners !=null ? partners.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the title rather than the Partner, so callers receive a String.
		return  partners !=null ? partners.get(position).getTitle() : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Both values come from the same partner entry, so the name and thumbnail in a row always
		// belong together.
		String name = partners.get(position).getTitle();
		Bitmap bmp = partners.get(position).getThumbnail();
		
		LayoutInflater inflater = LayoutInflater.from(ctx);
		LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.partner_list_item, parent, false);

		TextView txtPartner = (TextView)itemLayout.findViewById(R.id.txtPartnerName);
		txtPartner.setText(name);
		
		ImageView imgPartner = (ImageView)itemLayout.findViewById(R.id.imgExchangeThumbnail);
		if (bmp != null)
			imgPartner.setImageBitmap(bmp);

		return itemLayout;
	}
}
