// Stand-in for the QuickAction popup library: a PopupWindow below the anchor holding a row of the
// items' icons (title under the icon when set). Child i of the row is item i; clicking it calls
// OnActionItemClickListener.onItemClick(this, i, actionId), then dismisses the popup.
package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {
	private final Context context;
	private final PopupWindow window;
	private final LinearLayout row;
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	public QuickAction(Context context) {
		this.context = context;
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);

		window = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xEE333333));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(ActionItem action) {
		final int pos = row.getChildCount();
		final int actionId = action.getActionId();

		ImageView icon = new ImageView(context);
		icon.setImageDrawable(action.getIcon());
		View item = icon;
		if (action.getTitle() != null) {
			LinearLayout box = new LinearLayout(context);
			box.setOrientation(LinearLayout.VERTICAL);
			box.addView(icon);
			TextView title = new TextView(context);
			title.setText(action.getTitle());
			box.addView(title);
			item = box;
		}
		item.setClickable(true);
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}
				dismiss();
			}
		});
		row.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	public void show(View anchor) {
		// Always drops below the anchor, whereas the library places the popup above or below by
		// the room on screen, with an arrow at the anchor.
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
