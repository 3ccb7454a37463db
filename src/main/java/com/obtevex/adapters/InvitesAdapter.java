/*
 * Binds a list of Event objects to rows of invites_list_item, showing name, date, a lowercased
 * am/pm time, a draft marker, an unread marker and an expandable delete control. Tapping delete
 * opens a confirmation dialog. Confirming either hands removal to the owning InviteFrag or, for a
 * logged-in user's non-draft event, posts a multipart deleteEvent request through NetworkHandler.
 * The adapter keeps the caller's list by reference, so the position captured for the dialog is
 * looked up in that list only when Yes is tapped.
 */
package com.obtevex.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtevex.act.R;
import com.obtevex.beans.Event;
import com.obtevex.frags.InviteFrag;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.MyAnim;
import com.obtevex.utils.UtilFunction;

import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class InvitesAdapter extends BaseAdapter {

	/**
	 * getView casts this to Activity to get a layout inflater, so it must be an Activity context.
	 */
	Context mContext;

	/**
	 * Same list object the caller passed in; getCount, getView and the Yes handler all index into
	 * it directly.
	 */
	ArrayList<Event> events;

	int count;

	/**
	 * Receives deleteDraft, deleteEvent and setRemovedPos calls when it is an InviteFrag, and
	 * supplies the fragment and activity for the network request.
	 */
	Fragment frag;

	public InvitesAdapter(Context context, Fragment frag,
			ArrayList<Event> events) {
		this.mContext = context;
		this.events = events;
		this.frag = frag;
	}

	@Override
	public int getCount() {
		return events.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A new row is inflated only when there is no recycled view, so view lookups and typefaces
		// are done once per row and cached in the holder.
		if (convertView == null) {

			convertView = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.invites_list_item, null);

			holder = new ViewHolder();
			holder.parentLayout = (RelativeLayout) convertView
					.findViewById(R.id.parent_ll);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			holder.dateTv = (TextView) convertView.findViewById(R.id.date_tv);
			holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
			holder.draftTv = (TextView) convertView.findViewById(R.id.draft_tv);
			holder.deleteTv = (TextView) convertView
					.findViewById(R.id.btn_delete);
			holder.unreadTv = (TextView) convertView
					.findViewById(R.id.unread_tv);

			UtilFunction.labelTypeFace(holder.nameTv, mContext.getAssets());
			UtilFunction.labelTypeFace(holder.dateTv, mContext.getAssets());
			UtilFunction.labelTypeFace(holder.timeTv, mContext.getAssets());
			UtilFunction.labelTypeFace(holder.draftTv, mContext.getAssets());

			// The tag carries the holder, so a recycled row reaches its views through getTag
			// instead of calling findViewById again.
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every view below is set in both branches of its check, so a recycled row never keeps the
		// previous event's unread, delete or draft state.
		final Event e = events.get(position);

		if (e.isUnread()) {
			holder.unreadTv.setVisibility(View.VISIBLE);
		} else {
			holder.unreadTv.setVisibility(View.GONE);
		}

		// An open delete option is shown with an animation, while a closed one is hidden at once
		// with no animation.
		if (e.isDeleteOpen()) {
			MyAnim.expand(holder.deleteTv);
		} else {
			holder.deleteTv.setVisibility(View.GONE);
		}

		holder.nameTv.setText(e.getName());
		holder.dateTv.setText(e.getDate());

		// For example, "7:30 AM" is shown as "7:30 am" and "7:30 PM" as "7:30 pm"; a time with
		// neither marker is shown unchanged.
		if (e.getTime().contains("AM")) {
			holder.timeTv.setText(e.getTime().replace("AM", "am"));
		} else {
			holder.timeTv.setText(e.getTime().replace("PM", "pm"));
		}

		// Only a type of exactly "draft" shows the marker.
		if (e.getType().equals("draft")) {
			holder.draftTv.setVisibility(View.VISIBLE);
		} else {
			holder.draftTv.setVisibility(View.GONE);
		}

		// The listener is replaced on every bind, so a recycled row deletes the event now at its
		// position, not the one it first showed.
		holder.deleteTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showConfirmDialog(position);

			}
		});

		return convertView;
	}

	/**
	 * Shows a dialog with no title and a transparent window background, so only the layout's own
	 * content is visible; pos is an index into events that is read again when Yes is tapped.
	 */
	void showConfirmDialog(final int pos) {
		final Dialog deleteDialog = new Dialog(mContext);
		deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleteDialog.setContentView(R.layout.delete_confirmation_dialog);

		deleteDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		TextView titleTv = (TextView) deleteDialog.findViewById(R.id.tv);
		UtilFunction.labelTypeFace(titleTv, mContext.getAssets());

		Button yesBtn = (Button) deleteDialog.findViewById(R.id.yes_btn);
		UtilFunction.ButtonTypeFace(yesBtn, mContext.getAssets());

		Button noBtn = (Button) deleteDialog.findViewById(R.id.no_btn);
		UtilFunction.ButtonTypeFace(noBtn, mContext.getAssets());

		yesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Not logged in: removal is local, drafts by InviteFrag.deleteDraft and stored
				// events by InviteFrag.deleteEvent. Logged in: drafts go to deleteDraft, and other
				// events get a server request, then setRemovedPos. If frag is not an InviteFrag,
				// only that server request can happen.
				if (!SharedPreferenceWriter.getInstance(mContext).getBoolean(
						"logged_in")) {

					if (frag instanceof InviteFrag) {

						if (events.get(pos).getType().equals("draft"))
							((InviteFrag) frag).deleteDraft(pos, events.get(pos));
						else
							((InviteFrag) frag).deleteEvent(pos, events.get(pos));

					}

				} else {

					if (events.get(pos).getType().equals("draft")) {

						if (frag instanceof InviteFrag) {

							((InviteFrag) frag).deleteDraft(pos, events.get(pos));

						}

					} else {
						deleteEvent(events.get(pos).getEventId());
						if (frag instanceof InviteFrag) {

							((InviteFrag) frag).setRemovedPos(pos,
									events.get(pos));
						}
					}

				}

				// Closes the dialog on every path, including when frag is not an InviteFrag and
				// nothing else happened.
				deleteDialog.cancel();

			}
		});

		noBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				deleteDialog.cancel();

			}
		});

		deleteDialog.show();

	}

	/**
	 * Builds a browser-compatible multipart form with the stored token and user_id plus the event
	 * id, and hands it to NetworkHandler. The RequestBean carries the fragment, its activity, the
	 * method name "deleteEvent" and a loader flag. Any exception, such as one thrown by a
	 * StringBody constructor, is only printed, and then no request is sent.
	 */
	void deleteEvent(String eventId) {
		String userId = SharedPreferenceWriter.getInstance(mContext).getString(
				"user_id");

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {

			RequestBean rBean = new RequestBean();
			reqEntity.addPart(
					"token",
					new StringBody(SharedPreferenceWriter.getInstance(mContext)
							.getString("token")));
			reqEntity.addPart("userId", new StringBody(userId));
			reqEntity.addPart("eventId", new StringBody(eventId));

			rBean.setFragment(frag);
			rBean.setActivity(frag.getActivity());
			rBean.setMethodName("deleteEvent");
			rBean.setLoader(true);

			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches the row's views so a recycled row is rebound without new lookups.
	 */
	private static class ViewHolder {
		public TextView nameTv;
		public TextView dateTv;
		public TextView timeTv;
		public TextView draftTv;
		public TextView deleteTv;
		public TextView unreadTv;
		public RelativeLayout parentLayout;
	}

}
