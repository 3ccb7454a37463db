/*
 * Shows event contacts as rows with a name, a number, a profile picture, a delete button, and a
 * checkbox that appears only when show is true. The inner Downloader fetches each picture over
 * HTTP and applies it only if the ImageView's tag still names its URL. Tapping delete asks for
 * confirmation in a dialog, after which removePerson posts a multipart removeUserfromevent request
 * through NetworkHandler. setEventId must be called before any removal.
 */
package com.obtevex.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtevex.act.R;
import com.obtevex.beans.Contact;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.MLRoundedImageView;
import com.obtevex.utils.MyAnim;
import com.obtevex.utils.UtilFunction;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ContactsListAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<Contact> allContacts;
	boolean show;
	SharedPreferenceWriter writer;

	/**
	 * A shared scratch field overwritten on each getView call; it holds the contact of the most
	 * recently bound row, not of any particular row.
	 */
	Contact contact;

	Fragment frag;

	String eventId;

	public ContactsListAdapter(Context mContext, Fragment frag,
			ArrayList<Contact> allContacts, boolean show) {
		this.mContext = mContext;
		this.frag = frag;
		this.allContacts = allContacts;
		this.show = show;
		writer = SharedPreferenceWriter.getInstance(mContext);
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	@Override
	public int getCount() {
		return allContacts.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder holder;
		// Inflation and view lookup happen only for a fresh row; a recycled row reuses the holder
		// stored in its tag.
		if (view == null) {
			view = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.contact_list_item, null);

			holder = new ViewHolder();

			holder.nameTv = (TextView) view.findViewById(R.id.name_tv);
			holder.numberTv = (TextView) view.findViewById(R.id.number_tv);
			holder.img = (MLRoundedImageView) view.findViewById(R.id.pic_iv);
			holder.chkBox = (CheckBox) view.findViewById(R.id.chk);
			holder.deleteTv = (TextView) view.findViewById(R.id.btn_delete);

			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}
		contact = allContacts.get(position);
		holder.nameTv.setText(contact.getName());
		holder.numberTv.setText(contact.getNumber());

		// The placeholder goes in first so a recycled row stops showing the previous contact's
		// picture. The tag then records which URL this view now waits for.
		holder.img.setImageResource(R.drawable.profile);
		holder.img.setTag(contact.getImg());
		// Anything but the literal "group", null included, starts a new download on every bind.
		// For null, URI.create throws inside doInBackground, the exception is caught, and the
		// placeholder stays.
		if (contact.getImg() == null || !contact.getImg().equals("group")) {
			new Downloader(contact.getImg(), false, holder.img).execute();
		} else {
			Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.group);
			if (bmp != null) {
				holder.img.setImageBitmap(bmp);

			}
		}
		// Checkbox state and visibility are set from the model and from show on every bind,
		// because a recycled row carries its old state.
		if (contact.isChecked()) {
			holder.chkBox.setChecked(true);
		} else {
			holder.chkBox.setChecked(false);
		}

		if (!show) {
			holder.chkBox.setVisibility(View.GONE);
		} else {
			holder.chkBox.setVisibility(View.VISIBLE);
		}

		// A row flagged deleteOpen is passed to MyAnim.expand on each bind; any other row has its
		// delete button hidden.
		if (contact.isDeleteOpen()) {
			MyAnim.expand(holder.deleteTv);
		} else {
			holder.deleteTv.setVisibility(View.GONE);
		}

		// The listener is replaced on every bind so it captures this row's position and not that
		// of a recycled row's earlier item.
		holder.deleteTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				showConfirmDialog(position);

			}
		});
		return view;
	}

	/**
	 * Reads a bitmap through the content resolver from a URI string. Returns null when image is
	 * null, or when reading fails after the stack trace is printed.
	 */
	public Bitmap getImage(String image) {
		Bitmap bitmap = null;
		if (image != null) {
			System.out.println(Uri.parse(image));
			try {
				bitmap = MediaStore.Images.Media.getBitmap(
						mContext.getContentResolver(), Uri.parse(image));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	static class ViewHolder {
		MLRoundedImageView img;
		TextView numberTv, nameTv, deleteTv;
		CheckBox chkBox;

	}

	/**
	 * Fetches one image off the main thread. The adapter creates it with showLoader false, so no
	 * progress dialog is built or shown for list rows.
	 */
	class Downloader extends AsyncTask<Void, Void, Bitmap> {

		String url;
		boolean showLoader;
		ImageView view;
		ProgressDialog pDialog;
		Bitmap bitmap;

		public Downloader(String url, boolean showLoader, ImageView view) {
			this.url = url;
			this.showLoader = showLoader;
			this.view = view;
			// pDialog exists only when showLoader is true, and onPreExecute and onPostExecute
			// check the same flag before touching it.
			if (showLoader) {
				pDialog = new ProgressDialog(mContext);

				pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				pDialog.setCanceledOnTouchOutside(false);
				pDialog.setMessage("Please wait...");
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (showLoader && (pDialog != null && pDialog.isShowing())) {
				pDialog.cancel();
			}

			// A failed download gives null, and the view keeps whatever image it already had. A
			// row recycled for another contact meanwhile keeps that contact's picture.
			if (result != null && url.equals(view.getTag())) {
				view.setImageBitmap(result);
			}
			super.onPostExecute(result);

		}

		@Override
		protected void onPreExecute() {
			if (showLoader) {
				pDialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {

			HttpClient httpclient = new DefaultHttpClient();
			try {

				HttpGet httpRequest = new HttpGet(java.net.URI.create(this.url));
				HttpResponse response = (HttpResponse) httpclient
						.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				// The whole body is buffered before decoding; a network error or an undecodable
				// body leaves bitmap null.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				bitmap = BitmapFactory.decodeStream(bufHttpEntity.getContent());
				httpRequest.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after both success and a caught exception, so the client's connections are shut
			// down either way.
			httpclient.getConnectionManager().shutdown();
			return bitmap;
		}

	}

	/**
	 * Builds a title-less dialog with a transparent window background. Yes sends the removal
	 * request and closes, No only closes, and neither changes allContacts here.
	 */
	void showConfirmDialog(final int pos) {
		final Dialog deleteDialog = new Dialog(mContext);
		deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleteDialog.setContentView(R.layout.delete_confirmation_dialog);
		deleteDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		TextView titleTv = (TextView) deleteDialog.findViewById(R.id.tv);
		titleTv.setText("Are you sure you want to remove this person from this event?");
		UtilFunction.labelTypeFace(titleTv, mContext.getAssets());
		Button yesBtn = (Button) deleteDialog.findViewById(R.id.yes_btn);
		UtilFunction.ButtonTypeFace(yesBtn, mContext.getAssets());
		Button noBtn = (Button) deleteDialog.findViewById(R.id.no_btn);
		UtilFunction.ButtonTypeFace(noBtn, mContext.getAssets());
		yesBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				removePerson(pos);
				deleteDialog.cancel();
			}
		});

		noBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteDialog.cancel();
			}
		});
		deleteDialog.show();
	}

	void removePerson(int pos) {
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		try {

			// The token comes from shared preferences and the friend id from the contact at pos,
			// so pos must still index the same contact as when the dialog opened.
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("token",
					new StringBody(writer.getString("token")));
			reqEntity.addPart("friendId", new StringBody(allContacts.get(pos)
					.getUserId()));
			reqEntity.addPart("eventId", new StringBody(eventId));

			rBean.setActivity((Activity) mContext);
			rBean.setFragment(frag);
			// Hands the request to NetworkHandler with this method name and the loader flag set.
			// The activity and fragment ride along on the RequestBean, and allContacts is left
			// unchanged.
			rBean.setMethodName("removeUserfromevent");
			rBean.setLoader(true);

			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
