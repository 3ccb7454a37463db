package com.obtevex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtevex.act.R;
import com.obtevex.beans.Friend;
import com.obtevex.utils.UtilFunction;

import java.util.ArrayList;

/**
 * Suggestion rows of the group screens: the friend's name, and the phone number or else the
 * e-mail under it.
 */
public class InvitesListAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<Friend> friends;

	public InvitesListAdapter(Context mContext, ArrayList<Friend> friends) {
		this.mContext = mContext;
		this.friends = friends;
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.invite_suggestion_item, null);
			holder = new ViewHolder();
			holder.nameTv = (TextView) view.findViewById(R.id.name_tv);
			holder.detailTv = (TextView) view.findViewById(R.id.detail_tv);
			UtilFunction.TypeFace(holder.nameTv, mContext.getAssets());
			UtilFunction.labelTypeFace(holder.detailTv, mContext.getAssets());
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		Friend friend = friends.get(position);
		holder.nameTv.setText(friend.getName());
		if (friend.getPhone() != null && friend.getPhone().trim().length() > 0)
			holder.detailTv.setText(friend.getPhone());
		else if (friend.getEmail() != null)
			holder.detailTv.setText(friend.getEmail());
		else
			holder.detailTv.setText("");
		return view;
	}

	private static class ViewHolder {
		public TextView nameTv, detailTv;
	}
}
