/*
 * Lists FAQ entries, each row showing a question in plain text and its answer rendered from HTML,
 * with a view holder reused across recycled rows.
 */
package com.obtevex.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtevex.act.R;
import com.obtevex.beans.FAQ;
import com.obtevex.utils.UtilFunction;

import java.util.ArrayList;

public class FaqAdapter extends BaseAdapter {

	Context mContext;

	ArrayList<FAQ> FaqsList;

	public FaqAdapter(Context mContext, ArrayList<FAQ> FaqsList) {

		this.mContext = mContext;

		this.FaqsList = FaqsList;
	}

	@Override
	public int getCount() {
		return FaqsList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder;
		// Lookup of the two text views happens only for a fresh row.
		if (view == null) {
			view = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.faq_list_item, null);
			holder = new ViewHolder();
			holder.quesTv = (TextView) view.findViewById(R.id.ques_tv);
			holder.ansTv = (TextView) view.findViewById(R.id.ans_tv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		FAQ faq = FaqsList.get(position);
		holder.quesTv.setText(faq.getQues());
		// Only the answer goes through Html.fromHtml, so markup in it renders while the question
		// shows as typed.
		holder.ansTv.setText(Html.fromHtml(faq.getAns()));
		// Typefaces are applied on every bind, for new and recycled rows alike, so both text views
		// always carry them.
		UtilFunction.TypeFace(holder.quesTv, mContext.getAssets());
		UtilFunction.labelTypeFace(holder.ansTv, mContext.getAssets());
		return view;
	}

	private static class ViewHolder {

		public TextView quesTv, ansTv;

	}
}
