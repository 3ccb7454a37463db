/*
 * Edits an existing group: its name and a set of friends shown as removable chips. The arguments
 * supply the group and the pool of friends, and initViews fills in the name and one chip per
 * current contact. Typing in the contact field runs a GetNumbers name-prefix search, and tapping a
 * result adds a chip; selectedFriends and the chip views are always added and removed together.
 * Save requires a non-empty name and at least one friend, then updateGroup stores each friend as a
 * contact and updates the group under its existing id. groupLv lists every other stored group.
 */
package com.obtevex.frags;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.adapters.GroupListAdapter;
import com.obtevex.adapters.InvitesListAdapter;
import com.obtevex.beans.Contact;
import com.obtevex.beans.Friend;
import com.obtevex.beans.Group;
import com.obtevex.utils.DatabaseHandler;
import com.obtevex.utils.UtilFunction;

import java.util.ArrayList;

public class ManageGroupsFrag extends Fragment implements View.OnClickListener {
	Button saveBtn;
	EditText groupNameEt, contactEt;
	TextView backTv, headerTv;
	FragmentManager manager;
	FragmentActivity act;
	FragmentTransaction transaction;
	/**
	 * friends is the pool searched by GetNumbers. tempFriends holds the latest search result, and
	 * its indexes line up with the rows of contactsLv.
	 */
	ArrayList<Friend> friends, tempFriends;
	/**
	 * The data behind the chips, with one entry per chip view. It is what updateGroup saves.
	 */
	ArrayList<Friend> selectedFriends;
	LinearLayout chipsLayout;
	HorizontalScrollView parent;
	DatabaseHandler db;
	Group group;
	/**
	 * A comma-joined list of the ids of each friend added as a chip. For example, adding ids "7"
	 * and then "9" gives "7,9".
	 */
	String idsStr;
	ListView contactsLv, groupLv; 
	private View rootView;

	@Override
	public void onStart() {
		super.onStart();
		 FlurryAgent.onStartSession(getActivity());
	}
	
	@Override
	public void onStop(){
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try{
			InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		manager = act.getSupportFragmentManager();
		// The view is inflated once and reused, just as in the language screen. A reused view is
		// detached from its old parent before being returned.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.manage_group_frag, container,
					false);
			initViews();
		} else {
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}  
		
		// getCurrentFocus() can be null when nothing has focus. The exception is caught so the
		// view is still returned.
		InputMethodManager inputManager = (InputMethodManager) act
	            .getSystemService(Context.INPUT_METHOD_SERVICE);
		try{
				inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
	            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}catch(Exception e){
				e.printStackTrace();
			}
		
		((HomeAct) act).showFooter();
		((HomeAct) act).setSettingIconSelected();
		UtilFunction.hideSoftKeyboard(act, this);
		return rootView;
	}

	void initViews() {
		selectedFriends = new ArrayList<Friend>();
		final View activityRootView = rootView.findViewById(R.id.main);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// As in InviteFrag: the listener outlives this screen and must not show the footer over another.
						if (!isVisible())
							return;
						try{
							Rect r = new Rect();
							activityRootView.getWindowVisibleDisplayFrame(r);

							// Compares the root height with the visible window frame. For example,
							// 1920 - (1000 - 0) = 920, which is over 100, so the footer is hidden.
							// A difference of 100 or less shows it again.
							int heightDiff = activityRootView.getRootView().getHeight()
									- (r.bottom - r.top);
							if (heightDiff > 100) {
								((HomeAct)act).hideFooter();
							}else{
								((HomeAct)act).showFooter();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
		backTv = (TextView) rootView.findViewById(R.id.back_tv);
		UtilFunction.backTypeFace(backTv, act.getAssets());
		backTv.setOnClickListener(this);
		headerTv = (TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());
		saveBtn = (Button) rootView.findViewById(R.id.save_btn);
		UtilFunction.ButtonTypeFace(saveBtn, act.getAssets());
		saveBtn.setOnClickListener(this);

		groupNameEt = (EditText) rootView.findViewById(R.id.group_name_et);
		groupNameEt.setCursorVisible(true);
		groupNameEt.setFocusable(true);
		UtilFunction.TypeFace(groupNameEt, act.getAssets());

		parent = (HorizontalScrollView) rootView
				.findViewById(R.id.et_scrollview);

		contactsLv = (ListView) rootView.findViewById(R.id.contact_list);
		contactsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long arg3) {
				try {
					// pos indexes tempFriends because the list adapter is built from that list. If
					// no search has finished yet, the exception is caught and printed.
					if (tempFriends.size() > 0) {
						addChips(tempFriends.get(pos));
					}
					// Clearing the text fires onTextChanged with an empty string, which hides the
					// result list.
					contactEt.setText("");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		chipsLayout = (LinearLayout) rootView.findViewById(R.id.chips_ll);
		chipsLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View arg0, int arg1, int arg2, int arg3,
					int arg4, int arg5, int arg6, int arg7, int arg8) {
				// The hint is shown only when there are no chips, so it never overlaps them.
				if (chipsLayout.getChildCount() > 0) {
					contactEt.setHint("");
				} else {
					contactEt.setHint(getString(R.string.add_contacts_hint));
				}
			}
		});
		
		contactEt = (EditText) rootView.findViewById(R.id.contact_et);
		UtilFunction.TypeFace(contactEt, act.getAssets());
		contactEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				// only search on the text after the comma
				if (s.toString().contains(",")) {
					// For example, "ann,jo" becomes "jo". Only the first comma is used, so "a,b,c"
					// becomes "b,c".
					s = s.toString().substring(s.toString().indexOf(",") + 1);
				}

				// Searching starts at two characters: "j" hides the list, and "jo" starts a
				// search.
				if (s.length() > 1) {
					new GetNumbers(act.getContentResolver()).execute(s
							.toString());
				} else {
					contactsLv.setAdapter(null);
					contactsLv.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		groupLv = (ListView) rootView.findViewById(R.id.groups_lv);
		db = new DatabaseHandler(act);
		// Both arguments are needed. Each existing contact becomes a Friend chip through addChips,
		// which also fills selectedFriends, so saving without changes keeps the group's members.
		if(getArguments() != null){
			group = getArguments().getParcelable("group");
			friends = getArguments().getParcelableArrayList("friends");
			groupNameEt.setText(group.getName());
			ArrayList<Contact> contacts = group.getContacts();
			for(int i=0; i<contacts.size(); i++){
				Contact contact = contacts.get(i);
				Friend friend = new Friend(contact.getUserId(), contact.getName(), contact.getNumber(), "", contact.getEmail(), contact.getImg());
				addChips(friend);
			}
		}
		getGroups();
	}

	void addChips(Friend frnd) {
		final View view = act.getLayoutInflater().inflate(
				R.layout.chips_layout, null);
		// The tag records the chip's index when it was added and is not updated when earlier chips
		// are removed.
		view.setTag(chipsLayout.getChildCount());
		TextView tv = (TextView) view.findViewById(R.id.name_tv);
		tv.setText(frnd.getName());
		if(idsStr != null && idsStr.trim().length() > 0){
			idsStr = idsStr+","+frnd.getId();
		}else{
			idsStr = frnd.getId();
		}
		selectedFriends.add(frnd);
		ImageView deleteIv = (ImageView) view.findViewById(R.id.delete_iv);
		deleteIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the same Friend object from the list and its own view from the layout,
				// so the two stay in step.
				selectedFriends.remove(frnd);
				chipsLayout.removeView(view);
			}
		});
		chipsLayout.addView(view);
		// Posted so the scroll happens after layout, when chipsLayout's width includes the new
		// chip, which keeps the newest chip in view.
		parent.post(new Runnable() {
			@Override
			public void run() {
				parent.scrollTo(chipsLayout.getWidth(), 0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_tv:
			UtilFunction.hideSoftKeyboard(act, this);
			
			try {
				manager.popBackStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.save_btn:
			UtilFunction.hideSoftKeyboard(act, this);
			
			// The name is checked first, so an empty name shows its own toast even when no friends
			// are chosen.
			if (groupNameEt.getText().toString().trim().length() > 0) {
				if (selectedFriends.size() > 0) {
					updateGroup();
				} else {
					Toast.makeText(act, getString(R.string.toast_no_number), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(act, getString(R.string.toast_empty_group), Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	void updateGroup() {
		String name = groupNameEt.getText().toString().trim();
		// A new Group carries the old id, so db.updateGroup applies the new name and contacts to
		// the existing record.
		Group group = new Group(name);
		group.setId(this.group.getId());
		for (int i = 0; i < selectedFriends.size(); i++) {
			Friend friend = selectedFriends.get(i);
			Contact contact = new Contact(friend.getName(), friend.getPhone(), friend.getEmail(), "", false, friend.getId());
			// Each friend is inserted as a contact, and the id returned by the database is set on
			// the contact before it is attached to the group.
			long id = db.addContact(contact);
			contact.setId(id);
			group.addContact(contact);
		}
		// for saving in local db
		db.updateGroup(group);

		// Clears the name, the selection and the chips before leaving. Because rootView is cached,
		// it would otherwise show the old input when reused.
		groupNameEt.setText("");
		selectedFriends.clear();
		chipsLayout.removeAllViews();
		
		try {
			manager.popBackStack();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void getGroups() {
		ArrayList<Group> groups = db.getAllGroups();

		for (int i = 0; i < groups.size(); i++) {
			Group group = groups.get(i);
			// Removes the group being edited so it is not listed among the other groups.
			if (group.getId() == this.group.getId()) {
				groups.remove(i);
			}
		}
		groupLv.setAdapter(new GroupListAdapter(act, db, groups, friends, manager, true));
	}

	/**
	 * Filters friends by a case-insensitive name prefix off the UI thread. For example, "jo"
	 * matches "John" and "Joanna". Each keystroke starts a new task; its onPostExecute makes its
	 * matches tempFriends and displays them.
	 */
	class GetNumbers extends AsyncTask<String, Void, Void> {
		ContentResolver cr;
		ArrayList<Friend> found;

		public GetNumbers(ContentResolver cr) {
			this.cr = cr;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so tempFriends is replaced in the same step as the adapter
			// and the two stay aligned.
			tempFriends = found;
			contactsLv.setAdapter(new InvitesListAdapter(act, tempFriends));

			if (tempFriends.size() > 0) {
				contactsLv.setVisibility(View.VISIBLE);
			} else {
				contactsLv.setVisibility(View.GONE);
			}

			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {
			found = new ArrayList<Friend>();
			// The match list is built in a new list, found, rather than in tempFriends, which the
			// UI reads. An empty query matches nothing.
			for (int i = 0; i < friends.size(); i++) {
				if (!params[0].equals("")) {
					if (friends.get(i).getName().toLowerCase()
							.startsWith(params[0].toLowerCase())) {
						found.add(friends.get(i));
					}
				}
			}
			return null;
		}
	}
}
