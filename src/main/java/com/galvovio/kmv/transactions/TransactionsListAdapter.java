/*
 * Backs the transaction list and shows only as many rows as there are transactions dated within
 * the last period days. getCount counts the transactions whose date is after now minus the period.
 * getView builds row n from the nth transaction of the full list, with the date turned into
 * day/month and " km" added to the quantity. The activity changes the period through setPeriod and
 * then asks the list to refresh.
 */
package com.galvovio.kmv.transactions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TransactionsListAdapter extends BaseAdapter {
	
	private ArrayList<Transaction> transactions;
	private Context ctx;
	private int period;
	
	public TransactionsListAdapter(Context ctx, ArrayList<Transaction> transactions, int period) {
		this.transactions = transactions;
		this.ctx = ctx;
		this.period = period;
	}
	@Override
	public int getCount() {
		// only transactions newer than the selected period are counted
		Calendar cal = Calendar.getInstance();
		// For example, with period 7 the limit is seven days before the current moment, time of
		// day included. A transaction counts only if its date is strictly after that limit.
		cal.add(Calendar.DATE, -this.period);
		Date limitDate = cal.getTime();
		
		
		if (transactions != null)
		{
			int i = 0;
			for (Transaction t : transactions) {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
				// Each date string is read as midnight UTC.
				fmt .setTimeZone(TimeZone.getTimeZone("UTC"));
				Date myDate = new Date();
				try
				{
					myDate = fmt.parse(t.getDate());
				}
				catch (Exception e) { return 0; }
				
				if (myDate.after(limitDate))
					++i;
			}
			return i;
		}
		else
			return 0;
				
	}
	
	@Override
	public Object getItem(int position) {
		return (transactions != null) ? transactions.get(position) : null;
	}
	@Override
	public long getItemId(int position) {
		// Every row has id 0.
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String km = transactions.get(position).getQuantity();
		String address = transactions.get(position).getAddress();
		String date = transactions.get(position).getDate();
		
		if ((date != null) && (date.length() != 0))
		{
			// The date is parsed in the default time zone, not UTC as in getCount, and printed as
			// day/month.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat fmtOut = new SimpleDateFormat("dd/MM");
			Date myDate = new Date();
			
			try {
				myDate = fmt.parse(date);
				date = fmtOut.format(myDate);
			}
			catch (Exception e) { return null; }
		}
		
		// A new row is inflated on every call.
		LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.transactions_list_item, parent, false);
		
		TextView txtDescription = (TextView) itemLayout.findViewById(R.id.txtTransactionDescription);
		txtDescription.setText(address);
		
		TextView txtDate = (TextView) itemLayout.findViewById(R.id.txtTransactionDate);
		txtDate.setText(date);
		
		TextView txtQuantity = (TextView) itemLayout.findViewById(R.id.txtTransactionValue);
		// A null or empty quantity is shown as "0 km".
		if ((km == null) || (km.length() == 0))
			km = "0";
		txtQuantity.setText(new StringBuilder(km).append(" km").toString());
		
		return itemLayout;
	}
	public int getPeriod() {
		return period;
	}
	public void setPeriod(int period) {
		this.period = period;
	}
	
}
