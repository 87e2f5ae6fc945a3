/*
 * Shows one partner's products as list rows, each with a thumbnail, headline and description taken
 * from the Product at that position. ExchangeKm builds it with the products already filtered to
 * one partner and casts getItem back to Product when a row is tapped.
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
import com.galvovio.kmv.ws.Product;

import java.util.ArrayList;

public class ExchangeAdapter extends BaseAdapter {
	private Context ctx;
	private ArrayList<Product> products;
	
	public ExchangeAdapter(Context ctx, ArrayList<Product> products) {
		this.products = products;
		this.ctx = ctx;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty here, but getItem and getView still expect a non-null list.
		return products !=null ? products.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return products.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers tell rows apart by position only.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Product product = products.get(position);
		
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// A fresh row is inflated on each call and convertView is not reused; parent supplies
		// layout params, and false keeps the row unattached until the ListView adds it.
		LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.exchange_list_item, parent, false);
		
		ImageView img = (ImageView)itemLayout.findViewById(R.id.imgExchangeThumbnail);
		Bitmap bmp = product.getThumbnail();
		// Without a bitmap the ImageView keeps whatever image the layout gives it.
		if (bmp != null)
			img.setImageBitmap(bmp);
		
		TextView txtHeadline = (TextView)itemLayout.findViewById(R.id.txtHeadline);
		txtHeadline.setText(product.getHeadline());
		
		TextView txtDescription = (TextView)itemLayout.findViewById(R.id.txtDescription);
		txtDescription.setText(product.getDescription());
		
		
		return itemLayout;
	}
}
