/*
 * Shows friends and groups as checkable rows with a name and a picture, loading remote pictures
 * through the Universal Image Loader singleton. Each FriendItem keeps its checked flag, so the
 * row's checkbox can be restored from it on every bind. With any other fragment type, a tap still
 * flips the flag but reports nothing.
 */
package com.obtevex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtevex.act.R;
import com.obtevex.beans.FriendItem;
import com.obtevex.frags.InvitationFrag;
import com.obtevex.frags.ObteVexFrag;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Tapping a row toggles the friend's checked flag and reports the id to the hosting fragment. Only
 * InvitationFrag and ObteVexFrag are notified.
 */
public class FriendsAdapter extends BaseAdapter {

	Context mContext;

	ArrayList<FriendItem> friends;
	Fragment frag;
	ImageLoader imageLoader;

	public FriendsAdapter(Context mContext, Fragment frag,
			ArrayList<FriendItem> friends) {
		this.mContext = mContext;
		this.friends = friends;
		this.frag = frag;

		// ImageLoader is a process-wide singleton, and init runs with a default configuration each
		// time an adapter is constructed.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
	}

	@Override
	public int getCount() {
		return friends.size();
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
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.friends_item, null);
			holder = new ViewHolder();

			holder.nameTv = (TextView) view.findViewById(R.id.name_tv);
			holder.picIv = (ImageView) view.findViewById(R.id.pic_iv);
			holder.chkBox = (CheckBox) view.findViewById(R.id.chk);
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}
		final FriendItem friend = friends.get(position);
		final String id = friend.getId();
		holder.nameTv.setText(friend.getName());
		// The placeholder is set first so a recycled row drops the previous friend's picture
		// before the new one loads.
		holder.picIv.setImageResource(R.drawable.dummy_profile_pic);

		// Groups always get the group icon; a friend with a null or empty image URL keeps the
		// placeholder.
		if (!friend.isGroup()) {
			if (friend.getImage() != null && !friend.getImage().equals("")) {
				imageLoader.displayImage(friend.getImage(), holder.picIv);
			} else {
				holder.picIv.setImageResource(R.drawable.dummy_profile_pic);
			}
		} else {
			holder.picIv.setImageResource(R.drawable.group);
		}
		// A final copy lets the anonymous listener reach this row's holder.
		final ViewHolder holder1 = holder;
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// The toggle reads the checkbox, not friend.isChecked. The two agree because the
				// checkbox is set from the flag at the end of each bind.
				if (holder1.chkBox.isChecked()) {
					holder1.chkBox.setChecked(false);

					friend.setChecked(false);

					if (frag instanceof InvitationFrag) {
						((InvitationFrag) frag).removeId(id);
					} else if (frag instanceof ObteVexFrag) {
						((ObteVexFrag) frag).removeId(id);
					}
				} else {
					holder1.chkBox.setChecked(true);
					friend.setChecked(true);

					if (frag instanceof InvitationFrag) {
						((InvitationFrag) frag).addId(id);
					} else if (frag instanceof ObteVexFrag) {
						((ObteVexFrag) frag).addId(id);
					}
				}

			}
		});
		// Restoring the checkbox from the model keeps a recycled row from showing the previous
		// friend's check.
		if (friend.isChecked()) {
			holder.chkBox.setChecked(true);

		} else {
			holder.chkBox.setChecked(false);
		}

		return view;
	}

	private static class ViewHolder {
		public TextView nameTv;
		public ImageView picIv;
		public CheckBox chkBox;

	}

}
