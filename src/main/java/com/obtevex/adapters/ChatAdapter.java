/*
 * Backs a chat list in which each Chat becomes a row. The row's layout, background, time text and
 * name label depend on the message's sender and its position. The adapter keeps the caller's list,
 * and addChatItem appends to it and redraws.
 */
package com.obtevex.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevex.act.R;
import com.obtevex.beans.Chat;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {

	ArrayList<Chat> chatList;
	Context mContext;

	public ChatAdapter(Context mContext, ArrayList<Chat> chatList) {
		this.mContext = mContext;
		this.chatList = chatList;
	}

	/**
	 * Mutates the list passed to the constructor, so the caller's list grows too, then triggers a
	 * redraw.
	 */
	public void addChatItem(Chat chat) {
		chatList.add(chat);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chatList.size();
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
		// A row is inflated on every call. A non-empty sender name picks the left layout, while an
		// empty one marks the user's own message and picks the right layout. getFromName must not
		// return null.
		Chat chat = chatList.get(position);
		View rowView=null;
		if(!chat.getFromName().equals("")){
			rowView = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.left_chat_list_item, null);
		}else{
			rowView = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.right_chat_list_item, null);
			
		}
		holder = new ViewHolder();
		holder.chatBg = (LinearLayout) rowView.findViewById(R.id.chat_parent);
		holder.nameTv = (TextView) rowView.findViewById(R.id.name_tv);
		holder.timeTv = (TextView) rowView.findViewById(R.id.time_tv);
		holder.msgTv = (TextView) rowView.findViewById(R.id.msg_tv);
		rowView.setTag(holder);
		
		// Rows alternate by position: 0 and 2 are white, 1 and 3 light grey.
		if (position % 2 == 0) {
			holder.chatBg.setBackgroundColor(Color.parseColor("#FFFFFF"));
		} else {
			holder.chatBg.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}
		holder.msgTv.setText(chat.getMessage());
		// Only one marker is lowercased, with AM tried first, so "9:05 PM" becomes "9:05 pm".
		if(chat.getDate().contains("AM")){
			holder.timeTv.setText(chat.getDate().replace("AM", "am"));	
		}else{
			holder.timeTv.setText(chat.getDate().replace("PM", "pm"));	
		}
		
		if(!chat.getFromName().equals("")){
			holder.nameTv.setText(chat.getFromName());
		}else{
			holder.nameTv.setText("me");
		}
		
		
		return rowView;
	}

	private static class ViewHolder {
		public LinearLayout chatBg;
		public TextView timeTv, msgTv, nameTv;
		

	}

}
