/*
 * Lists saved groups with delete and edit icons. Delete asks for confirmation, then removes the
 * group from DatabaseHandler and from the list. Edit opens ManageGroupsFrag in frame_container,
 * passing the group and the full friends list as arguments. isEditScreen decides whether that new
 * editor is pushed onto the back stack or replaces the current top entry.
 */
package com.obtevex.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtevex.act.R;
import com.obtevex.beans.Friend;
import com.obtevex.beans.Group;
import com.obtevex.frags.ManageGroupsFrag;
import com.obtevex.utils.DatabaseHandler;

import java.util.ArrayList;

public class GroupListAdapter extends BaseAdapter {

	Context mContext;

	ArrayList<Group> groupsList;
	ArrayList<Friend> friends;
	FragmentManager manager;
	DatabaseHandler db;
	FragmentTransaction transaction;
	boolean isEditScreen;

	public GroupListAdapter(Context mContext, DatabaseHandler db,
			ArrayList<Group> groupsList, ArrayList<Friend> friends,
			FragmentManager manager, boolean isEditScreen) {

		this.mContext = mContext;

		this.groupsList = groupsList;
		this.friends = friends;
		this.manager = manager;
		this.db = db;
		// isEditScreen picks the navigation branch in the edit handler: push a new editor, or pop
		// the current entry and replace it.
		this.isEditScreen = isEditScreen;

	}

	@Override
	public int getCount() {
		return groupsList.size();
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
					R.layout.group_list_item, null);
			holder = new ViewHolder();
			holder.nameTv = (TextView) view.findViewById(R.id.name_tv);
			holder.deleteIv = (ImageView) view.findViewById(R.id.delete_iv);
			holder.editIv = (ImageView) view.findViewById(R.id.edit_iv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final Group group = groupsList.get(position);
		holder.nameTv.setText(group.getName());

		// Both listeners are replaced on every bind so they capture this row's position and group
		// rather than those of a recycled row's earlier item.
		holder.deleteIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showConfirmationDialog(position);
			}
		});

		holder.editIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				if (!isEditScreen) {
					Fragment frag = new ManageGroupsFrag();

					Bundle bundle = new Bundle();
					bundle.putParcelable("group", group);
					bundle.putParcelableArrayList("friends", friends);

					frag.setArguments(bundle);

					// Adds a back-stack entry, so Back returns from the editor to this list.
					transaction = manager.beginTransaction().replace(
							R.id.frame_container, frag);

					transaction.addToBackStack(null);
					transaction.commit();
				} else {
					// From the edit screen, the current back-stack entry is popped before
					// committing. The new editor then takes its place instead of stacking on top.
					Fragment frag = new ManageGroupsFrag();

					Bundle bundle = new Bundle();
					bundle.putParcelable("group", group);
					bundle.putParcelableArrayList("friends", friends);

					frag.setArguments(bundle);

					// Any exception from building, popping or committing the transaction is
					// printed and swallowed.
					try {

						transaction = manager.beginTransaction().replace(
								R.id.frame_container, frag);
						transaction.addToBackStack(null);
						manager.popBackStack();
						transaction.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

		});

		return view;
	}

	/**
	 * The dialog captures pos as it was at bind time; Yes deletes by that index, and No only
	 * dismisses.
	 */
	void showConfirmationDialog(final int pos) {
		AlertDialog.Builder alertDialogBuilder;
		alertDialogBuilder = new AlertDialog.Builder(mContext)
				.setMessage("Are you sure you want to delete this group?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The group is read at pos before removal and deleted from the database
						// first. It is then removed from groupsList, which is the caller's own
						// list, so the caller sees the shorter list too.
						db.deleteGroup(groupsList.get(pos));

						groupsList.remove(pos);

						// Redraws so the deleted row disappears and later rows shift up one
						// position. Their listeners get the new positions when they are rebound.
						notifyDataSetChanged();

						dialog.dismiss();
					}
				})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									int which) {

								dialog.dismiss();
							}

						});

		alertDialogBuilder.show();

	}

	private static class ViewHolder {
		public ImageView deleteIv, editIv;
		public TextView nameTv;

	}

}
