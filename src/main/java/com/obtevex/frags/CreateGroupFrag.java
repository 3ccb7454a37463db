/*
 * Screen for building a contact group: the user names it, picks friends as removable chips from a
 * suggestion list, and saves it to the local database. The friend list comes from a server
 * "friendlist" request sent from initViews, whose reply arrives in getServerResponse and fills
 * friends. Text typed in contactEt is matched against that list on a background task, GetNumbers,
 * whose result becomes tempFriends and the suggestion rows. Chips in chipsLayout and entries in
 * selectedFriends are added and removed together. onCreateView must run before onResume, since
 * getGroups needs groupLv, and onResume creates db just before calling it.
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
import android.view.KeyEvent;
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
import com.obtevex.network.NetworkConnect;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.DatabaseHandler;
import com.obtevex.utils.UtilFunction;

import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupFrag extends Fragment implements View.OnClickListener {
	FragmentActivity act;
	FragmentManager manager;
	private View rootView;
	TextView headerTv, backTv;
	Button saveBtn;
	EditText groupNameEt, contactEt;
	LinearLayout chipsLayout;
	SharedPreferenceWriter writer;
	ListView groupLv, contactsLv;
	/**
	 * friends is null until the server reply is parsed; tempFriends holds the current suggestions
	 * in the same order as the contactsLv rows; selectedFriends follows the chips.
	 */
	ArrayList<Friend> friends, selectedFriends, tempFriends;
	FragmentTransaction transaction;
	/**
	 * Comma-joined ids of every friend added as a chip, in the order they were added.
	 */
	String idsStr;
	HorizontalScrollView parent;
	DatabaseHandler db;

	@Override
	public void onResume() {
		// A new handler is made on each resume, and getGroups below reads from it.
		db = new DatabaseHandler(act);
		getGroups();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The Flurry session spans from onStart to onStop.
		FlurryAgent.onStartSession(getActivity());
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hides the keyboard as the screen appears; failures, such as there being no view yet, are
		// only logged.
		try {
			InputMethodManager imm = (InputMethodManager) act
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		manager = act.getSupportFragmentManager();
		writer = SharedPreferenceWriter.getInstance(act);
		// The view is kept across re-creation, so the typed name and the chips survive a return
		// from the back stack, and initViews runs only once.
		if (rootView == null) {
			// Inflate the layout for this fragment
			rootView = inflater.inflate(R.layout.create_group, container, false);

			initViews();
		} else {
			// A reused view still attached to its old container must be detached before it is
			// returned, because a view can have only one parent.
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		((HomeAct) act).showFooter();
		((HomeAct) act).setSettingIconSelected();
		UtilFunction.hideSoftKeyboard(act, CreateGroupFrag.this);
		return rootView;
	}

	void initViews() {
		selectedFriends = new ArrayList<Friend>();
		// 100 is visibility check of keyboard
		final View activityRootView = rootView.findViewById(R.id.main);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// As in InviteFrag: the listener outlives this screen and must not show the footer over another.
						if (!isVisible())
							return;
						try {
							Rect r = new Rect();
							activityRootView.getWindowVisibleDisplayFrame(r);

							// Height hidden from the visible frame: with a 1920-pixel root and a
							// visible frame of 1100, the difference is 820, which means the
							// keyboard is up and the footer is hidden.
							int heightDiff = activityRootView.getRootView()
									.getHeight()
									- (r.bottom - r.top);
							if (heightDiff > 100) {
								((HomeAct) act).hideFooter();
							} else {
								((HomeAct) act).showFooter();
							}
						} catch (Exception e) {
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

		parent = (HorizontalScrollView) rootView
				.findViewById(R.id.et_scrollview);
		chipsLayout = (LinearLayout) rootView.findViewById(R.id.chips_ll);

		chipsLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View arg0, int arg1, int arg2,
					int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
				// The hint shows only while there are no chips.
				if (chipsLayout.getChildCount() > 0) {
					contactEt.setHint("");
				} else {
					contactEt.setHint(getString(R.string.add_contacts_hint));
				}
			}
		});
		contactsLv = (ListView) rootView.findViewById(R.id.contact_list);

		contactsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long arg3) {
				try {
					// pos indexes tempFriends because the adapter was built from that same list;
					// clearing the field afterwards hides the suggestions through the text
					// watcher.
					if (tempFriends.size() > 0)
						addChips(tempFriends.get(pos));
				} catch (Exception e) {
					e.printStackTrace();
				}
				contactEt.setText("");
			}
		});

		groupNameEt = (EditText) rootView.findViewById(R.id.group_name_et);
		UtilFunction.TypeFace(groupNameEt, act.getAssets());

		contactEt = (EditText) rootView.findViewById(R.id.contact_et);
		UtilFunction.TypeFace(contactEt, act.getAssets());
		groupNameEt.setCursorVisible(true);
		groupNameEt.setFocusable(true);
		contactEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				try {
					// Only the text after the first comma is searched, so "ab,jo" becomes "jo".
					// Two or more characters start a background search; shorter text empties and
					// hides the list.
					if (s.toString().contains(",")) {
						s = s.toString()
								.substring(s.toString().indexOf(",") + 1);
					}
					if (s.length() > 1) {

						new GetNumbers(act.getContentResolver())
								.execute(s.toString());
					} else {
						contactsLv.setAdapter(null);
						contactsLv.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					e.printStackTrace();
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

		contactEt.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int arg1, KeyEvent event) {
				// delete on an empty field removes the last chip
				if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					// Removing the last child and the last selectedFriends entry together keeps
					// the two lists in the same order.
					if (contactEt.getText().toString().trim().length() == 0) {
						if (chipsLayout.getChildCount() > 0) {
							chipsLayout.removeViewAt(chipsLayout
									.getChildCount() - 1);
							if (selectedFriends.size() > 0) {
								selectedFriends.remove(selectedFriends.size() - 1);
							}
						}
					}
				}
				// Returning false lets the delete key still reach the EditText.
				return false;
			}
		});

		groupLv = (ListView) rootView.findViewById(R.id.groups_lv);
		// The friend request is sent once, when the views are first built.
		getFriendList();
	}

	void addChips(Friend frnd) {
		View view = act.getLayoutInflater()
				.inflate(R.layout.chips_layout, null);
		view.setTag(chipsLayout.getChildCount());
		TextView tv = (TextView) view.findViewById(R.id.name_tv);
		tv.setText(frnd.getName());
		// The first id starts the string and later ones are appended after a comma, so adding ids
		// 4 and then 9 gives "4,9".
		if (idsStr != null && idsStr.trim().length() > 0) {
			idsStr = idsStr + "," + frnd.getId();
		} else {
			idsStr = frnd.getId();
		}

		selectedFriends.add(frnd);
		ImageView deleteIv = (ImageView) view.findViewById(R.id.delete_iv);
		// Removes this exact friend and this chip, whatever their position.
		deleteIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedFriends.remove(frnd);
				chipsLayout.removeView(view);
			}
		});
		chipsLayout.addView(view);
		// Scrolls after layout so that the new chip, now the rightmost, comes into view.
		parent.post(new Runnable() {
			public void run() {
				parent.scrollTo(chipsLayout.getWidth(), 0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_tv:
			UtilFunction.hideSoftKeyboard(act, CreateGroupFrag.this);
			try {
				manager.popBackStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.save_btn:
			UtilFunction.hideSoftKeyboard(act, CreateGroupFrag.this);
			// The name is checked before the contacts, so an empty name is reported even when no
			// friends are picked.
			if (groupNameEt.getText().toString().trim().length() > 0) {
				if (selectedFriends.size() > 0) {
					createGroup();
				} else {
					if (isAdded())
						Toast.makeText(act, getString(R.string.toast_no_number),
								Toast.LENGTH_LONG).show();
				}
			} else {
				if (isAdded())
					Toast.makeText(act, getString(R.string.toast_empty_group),
							Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}
	}

	void createGroup() {
		String name = groupNameEt.getText().toString().trim();
		Group group = new Group(name);
		// Each friend becomes a new Contact row; the row id from addContact is set on the contact
		// before it joins the group, and the group is saved only after all its contacts are added.
		for (int i = 0; i < selectedFriends.size(); i++) {
			Friend friend = selectedFriends.get(i);
			Contact contact = new Contact(friend.getName(), friend.getPhone(),
					friend.getEmail(), "", false, friend.getId());
			long id = db.addContact(contact);
			contact.setId(id);
			group.addContact(contact);
		}
		db.addGroup(group);
		// Clearing the form and rebuilding the list shows the new group.
		groupNameEt.setText("");
		selectedFriends.clear();
		chipsLayout.removeAllViews();
		getGroups();
	}

	void getGroups() {
		ArrayList<Group> groups = db.getAllGroups();
		// friends may still be null here if the server reply has not arrived; getServerResponse
		// calls this again after filling it.
		groupLv.setAdapter(new GroupListAdapter(act, db, groups, friends,
				manager, false));
	}

	void getFriendList() {
		// The stored session token is the only form part sent.
		String token = SharedPreferenceWriter.getInstance(act).getString(
				"token");
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("token", new StringBody(token));
			rBean.setActivity(act);
			rBean.setFragment(CreateGroupFrag.this);
			rBean.setMethodName("friendlist");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute((reqEntity));
		} catch (Exception e) {
		}
	}

	public void getServerResponse(JSONObject jsonResponseData) {
		try {
			// Only a SUCCESS status with requestKey "friendlist" is parsed. A failure reply shows
			// its message, and a null reply shows a network error, each only while the fragment is
			// attached.
			if (jsonResponseData != null
					&& jsonResponseData.getString("status").equalsIgnoreCase(
							"SUCCESS")) {
				if (!jsonResponseData.isNull("requestKey")
						&& jsonResponseData.getString("requestKey")
								.equalsIgnoreCase("friendlist")) {
					JSONArray jsonArr = jsonResponseData
							.getJSONArray("Friend");
					// The list is replaced, not merged. A missing id, name, phone, type or email
					// is left null, but a missing image key throws JSONException, which ends the
					// parse with only the entries read so far.
					friends = new ArrayList<Friend>();
					for (int i = 0; i < jsonArr.length(); i++) {
						String id = null, name = null, phone = null, type = null, email = null, image = null;
						JSONObject obj = jsonArr.getJSONObject(i);
						if (obj.has("id")) {
							id = obj.getString("id");
						}
						if (obj.has("name")) {
							name = obj.getString("name");
						}
						if (obj.has("phone")) {
							phone = obj.getString("phone");
						}
						if (obj.has("type")) {
							type = obj.getString("type");
						}
						if (obj.has("email")) {
							email = obj.getString("email");
						}

						// The image key depends on type: phone entries use imageUrl, and all
						// others, also those with no type, use image.
						if ("phone".equals(type)) {
							image = obj.getString("imageUrl");
						} else {
							image = obj.getString("image");
						}

						Friend friend = new Friend(id, name, phone, type,
								email, image);

						friends.add(friend);
					}
					getGroups();
					if (friends.size() == 0)
						Toast.makeText(act, "Friends List not found.",
								Toast.LENGTH_SHORT).show();
				}
			} else {
				if (jsonResponseData != null && isAdded()) {
					NetworkConnect.showFailureDialog(act,
							jsonResponseData.getString("message"), "Error");
				} else if (isAdded()) {
					Toast.makeText(act, getString(R.string.network_error),
							Toast.LENGTH_SHORT).show();
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Filters friends off the UI thread, then makes them tempFriends and shows them in the
	 * suggestion list, on the UI thread.
	 */
	class GetNumbers extends AsyncTask<String, Void, Void> {
		ContentResolver cr;
		ArrayList<Friend> found;

		public GetNumbers(ContentResolver cr) {
			super();
			this.cr = cr;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so tempFriends and the adapter are swapped together; an empty
			// result hides the list.
			tempFriends = found;
			contactsLv.setAdapter(new InvitesListAdapter(act, tempFriends));
			if (tempFriends.size() > 0)
				contactsLv.setVisibility(View.VISIBLE);
			else
				contactsLv.setVisibility(View.GONE);
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {
			// filter the loaded friends by name prefix

			found = new ArrayList<Friend>();
			// Case-insensitive prefix match on the name: "jo" matches "John" but not "Major".
			// Nothing is found before the friend list has loaded.
			if (friends != null) {
				for (int i = 0; i < friends.size(); i++) {
					if (!params[0].equals("")
							&& friends.get(i).getName().toLowerCase()
									.startsWith(params[0].toLowerCase())) {
						found.add(friends.get(i));
					}
				}
			}
			return null;
		}
	}

}
