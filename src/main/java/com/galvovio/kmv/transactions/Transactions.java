/*
 * Shows the user's transactions, loaded on a background thread and filtered by the period picked
 * in a spinner. On a fresh start onCreate sets up the views and runs LoadTransactionsTask. Its
 * onPostExecute builds a TransactionsListAdapter with a 7-day period, fills in the expiry line and
 * only then attaches PeriodItemSelectedListener, which changes the adapter's period and refreshes
 * the list. The adapter is handed over through onRetainNonConfigurationInstance, so a
 * configuration change reuses it instead of loading again. An analytics session is open between
 * onStart and onStop.
 */
package com.galvovio.kmv.transactions;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.Transaction;
import com.galvovio.kmv.ws.TransactionResponse;
import com.galvovio.kmv.ws.User;

public class Transactions extends ListActivity {
	
	/**
	 * Set only on a fresh start. After a configuration change it stays null, and onDestroy relies
	 * on that null check.
	 */
	LoadTransactionsTask myTask;
	private TransactionsListAdapter adapter;
	private TextView txtBalance;
	private TextView txtExpire;
	private Spinner spnPeriod;
	private PeriodItemSelectedListener listener;
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	    // Opens the analytics session that onStop closes with onEndSession.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    FlurryAgent.onEvent("Extrato");
	}
	@Override
	protected void onStop()
	{
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	
	
	/////////////////////////////////////////////////////////////////
	/// override methods
	/////////////////////////////////////////////////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.transactions);
		
		this.txtBalance = (TextView) findViewById(R.id.txtTransactionBalance);		
		this.txtExpire = (TextView) findViewById(R.id.txtTransactionKmToExpire);
		this.spnPeriod = (Spinner) findViewById(R.id.spnPeriod);
		
		ArrayAdapter<CharSequence> adpPeriod = ArrayAdapter.createFromResource(this, R.array.period_array, android.R.layout.simple_spinner_item);
		adpPeriod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPeriod.setAdapter(adpPeriod);
		
		// The balance line shows only a non-empty balance string, filled into the
		// transaction_km_balance format. Otherwise the line is removed from the layout.
		String currentBalance = User.getInstanceOf().getKmBalance();
		if ((currentBalance != null) && (currentBalance.length() > 0))
		{
			txtBalance.setText(String.format(getString(R.string.transaction_km_balance), currentBalance));
		}
		else
		{
			txtBalance.setVisibility(View.GONE);
		}
		
		// The expiry line stays hidden until a load succeeds and fills it in. Its text is kept
		// across a configuration change (freezesText), like the adapter below.
		txtExpire.setVisibility(View.GONE);
		adapter = null;
		
		// try to recover the adapter if it was stored!
		final Object data = this.getLastNonConfigurationInstance();
		// Only a fresh start, with no retained adapter, loads from the network. After a
		// configuration change the retained adapter is reused as is, with the expiry line and
		// the period listener that its load had set up.
		if (data == null) {
			this.myTask = new LoadTransactionsTask();
			myTask.execute();
		}
		else {
			adapter = (TransactionsListAdapter)data;
			this.getListView().setAdapter(adapter);
			txtExpire.setVisibility(View.VISIBLE);
			listener = new PeriodItemSelectedListener();
			spnPeriod.setOnItemSelectedListener(listener);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// This is null while the load is still running or after it failed, and a null here makes
		// the next onCreate load again.
		return adapter;
	}	
	
	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask does not run onPostExecute, so the finished load never touches the
		// views of a destroyed activity; its progress dialog is dismissed here instead.
		if (myTask != null) {
			myTask.cancel(true);
			// The dialog is created in the task's onPreExecute, which runs when execute is called
			// in onCreate, so it is set by the time onDestroy runs.
			myTask.dialog.dismiss();
		}
		super.onDestroy();
	}
	
	
	
	/////////////////////////////////////////////////////////////////
	/// async transactions loader
	/////////////////////////////////////////////////////////////////
	
	private class LoadTransactionsTask extends AsyncTask<Void, Void, TransactionResponse> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled. Cancelling it cancels the task and closes the whole
			// activity, so there is no screen left with an empty list.
			dialog = ProgressDialog.show(Transactions.this, null,
					getString(R.string.wait), true, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
							finish();
						}
					});
		}

		@Override
		protected TransactionResponse doInBackground(Void... params) {
			// load data
			return Transaction.loadTransactions(getApplicationContext());
		}

		@Override
		protected void onPostExecute(TransactionResponse myTransactions) {
			if (dialog.isShowing())
				dialog.dismiss();

			if ((myTransactions != null) && (myTransactions.getTransactions() != null))
			{
				// The starting 7 days matches the spinner's first entry, which is position 0 in
				// PeriodItemSelectedListener.
				adapter = new TransactionsListAdapter(getApplicationContext(), myTransactions.getTransactions(), 7);
				getListView().setAdapter(adapter);
				
				// display expire info
				String endOfMonth = myTransactions.getEndOfMonth();
				if (endOfMonth != null)
				{
					// This needs at least three dash-separated parts. Parts 2 and 1 are joined as
					// "part2/part1", so a year-month-day string becomes day/month.
					String[] partsOfEndOfMonth = endOfMonth.split("-");
					endOfMonth = new StringBuilder(partsOfEndOfMonth[2]).append("/").append(partsOfEndOfMonth[1]).toString();
				}
				
				if (myTransactions.getKmsToExpire() != null)
				{
					txtExpire.setText(String.format(getString(R.string.transaction_km_to_expire), endOfMonth, myTransactions.getKmsToExpire()));
				}
				else
				{
					// A missing km amount is filled in as an empty string, so the expiry text
					// still shows the date.
					txtExpire.setText(String.format(getString(R.string.transaction_km_to_expire), endOfMonth, ""));
				}
				txtExpire.setVisibility(View.VISIBLE);
				
				// The listener is attached only once the adapter exists, because onItemSelected
				// dereferences adapter without a null check.
				listener = new PeriodItemSelectedListener();
				spnPeriod.setOnItemSelectedListener(listener);
			}
			else
			{
				// On failure only a toast is shown. No adapter or listener is set, so the period
				// spinner has no effect until the screen is opened again.
				Toast.makeText(getApplicationContext(),
						getString(R.string.network_error_try_again),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Maps spinner positions to days: 0 gives 7, 1 gives 15 and 2 gives 30. Any other position
	 * keeps the current period. notifyDataSetChanged then makes the list ask getCount again, which
	 * is where the period takes effect.
	 */
	public class PeriodItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			switch(pos)
			{
			case (0):
				adapter.setPeriod(7);
				break;
			case (1):
				adapter.setPeriod(15);
				break;
			case  (2):
				adapter.setPeriod(30);
				break;
			}
			
			adapter.notifyDataSetChanged();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
