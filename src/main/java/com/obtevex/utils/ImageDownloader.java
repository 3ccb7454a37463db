/*
 * Downloads one image over HTTP on a background thread, decodes it into a Bitmap and hands it to
 * the fragment that started the task. The constructor can build a progress dialog, onPreExecute
 * shows it, doInBackground fetches and decodes, and onPostExecute closes the dialog and passes the
 * result to a setter picked by the fragment's concrete type. As with any AsyncTask, it is started
 * with execute from the UI thread, so the dialog and fragment calls run there.
 */
package com.obtevex.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.obtevex.frags.EditProfileFrag;
import com.obtevex.frags.EventDetailsFrag;
import com.obtevex.frags.GuestEventDetailFrag;
import com.obtevex.frags.InvitationFrag;
import com.obtevex.frags.NavigationFrag;
import com.obtevex.frags.ProfileSettingsFrag;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader extends AsyncTask<Void, Void, Bitmap> {

	Context mContext;
	String url;
	Fragment frag;
	/**
	 * Stays null when the request or the decode fails, so the fragment then receives null.
	 */
	Bitmap bitmap;
	boolean showLoader;
	/**
	 * Only created when showLoader is true; onPreExecute calls show on it only under that same
	 * flag.
	 */
	ProgressDialog pDialog;

	public ImageDownloader(Context mContext, Fragment frag, String url,
			boolean showLoader) {
		this.mContext = mContext;
		this.url = url;
		this.frag = frag;
		this.showLoader = showLoader;
		if(showLoader)
		{
			pDialog = new ProgressDialog(mContext);
			pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setMessage("Please wait...");
		}

	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if(showLoader)
		{
			if (pDialog!=null && pDialog.isShowing()) {
				pDialog.cancel();

			}
		}
		// Each instanceof check is separate: a fragment matching none of them is ignored, and a
		// matching one may be given a null bitmap.
		if (frag!=null) {
			if (frag instanceof ProfileSettingsFrag) {
				((ProfileSettingsFrag)frag).setProfilePic(result);
			}

			if (frag instanceof EditProfileFrag) {
				((EditProfileFrag)frag).setProfilePic(result);

				
				
				}
			if (frag instanceof NavigationFrag) {
				((NavigationFrag)frag).setEventPic(result);

				
				
				}
			if (frag instanceof EventDetailsFrag) {
				((EventDetailsFrag)frag).setEventPic(result);

				
				
				}
			if (frag instanceof GuestEventDetailFrag) {
				((GuestEventDetailFrag)frag).setEventPic(result);

				
				
				}
			if (frag instanceof InvitationFrag) {
				((InvitationFrag)frag).setEventPic(result);

				
				
				}
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		if(showLoader)
		{
			pDialog.show();

		}
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();
		try

		{

			// A malformed url makes URI.create throw, which the catch below absorbs, leaving the
			// result null.
			HttpGet httpRequest = new HttpGet(URI.create(url));

			HttpResponse response = (HttpResponse) httpclient.execute(httpRequest);

			HttpEntity entity = response.getEntity();

			// Reads the whole body into memory first, so the decoder gets a complete stream rather
			// than a live connection.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

			bitmap = BitmapFactory.decodeStream(bufHttpEntity.getContent());
			httpRequest.abort();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		// Runs after both success and a caught exception, so the client's connections are released
		// either way.
		httpclient.getConnectionManager().shutdown();

		return bitmap;
	}

}
