/*
 * Runs one POST request off the main thread for a screen and hands the reply back to that screen.
 * The constructor takes everything from a RequestBean: the context, the URL and an optional
 * progress dialog. The caller then calls execute with the request body. The background step sends
 * that body and parses the reply as JSON. The main-thread step closes the dialog and passes the
 * result to the bean's fragment or activity through its getServerResponse method.
 */
package com.obtevex.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.obtevex.act.HomeAct;
import com.obtevex.act.LoginAct;
import com.obtevex.act.R;
import com.obtevex.frags.CreateGroupFrag;
import com.obtevex.frags.EditProfileFrag;
import com.obtevex.frags.EventDetailsFrag;
import com.obtevex.frags.FAQFrag;
import com.obtevex.frags.GuestEventDetailFrag;
import com.obtevex.frags.InvitationFrag;
import com.obtevex.frags.InviteFrag;
import com.obtevex.frags.NavigationFrag;
import com.obtevex.frags.ObteVexFrag;
import com.obtevex.frags.ReportFrag;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts the entity to base_url + the bean's method name and hands the JSON reply, tagged with
 * "requestKey" = method name, to the bean's fragment, or to its activity when no fragment is set.
 * No reply, or one that is not JSON, is handed on as null.
 */
public class NetworkHandler extends AsyncTask<MultipartEntity, Void, JSONObject> {

	/**
	 * Read in every phase. It sets the context, URL, loader and reply target.
	 */
	RequestBean bean;
	/**
	 * Fixed when the task is built. base_url and the method name are joined with no separator, so
	 * base_url must already end where the method name begins.
	 */
	String url;
	/**
	 * Stays null unless the bean asks for a loader. The later phases check for null before
	 * touching it.
	 */
	ProgressDialog pDialog;

	public NetworkHandler(RequestBean bean) {
		this.bean = bean;
		// The activity is preferred as the context. Without one, the fragment must be set and
		// attached, or the constructor throws a NullPointerException.
		Context context = bean.getActivity() != null ? bean.getActivity()
				: bean.getFragment().getActivity();
		url = context.getString(R.string.base_url) + bean.getMethodName();
		if (bean.isLoader()) {
			pDialog = new ProgressDialog(context);
			pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pDialog.setCanceledOnTouchOutside(false);
			// A cancelable loader only closes the dialog. Nothing here cancels the request when
			// the dialog is closed.
			pDialog.setCancelable(bean.isLoaderCancelable());
			pDialog.setMessage("Please wait...");
		}
	}

	@Override
	protected void onPreExecute() {
		if (pDialog != null) {
			// A failure to show the dialog is printed and ignored, so the request still goes out.
			try {
				pDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(MultipartEntity... params) {
		try {
			// Only the first entity is sent. Calling execute with no argument throws inside the
			// try and ends as a null result.
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(params[0]);
			HttpClient httpclient = new DefaultHttpClient();
			// A new client is made for each call. The HTTP status is not checked, so an error page
			// that happens to be JSON is still delivered as a reply.
			HttpResponse response = httpclient.execute(httpPost);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			JSONObject json = new JSONObject(body);
			// Overwrites any requestKey field the server sent. This lets a screen that makes
			// several calls tell the replies apart.
			json.put("requestKey", bean.getMethodName());
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// Only a dialog that is still showing is dismissed. A failed dismiss is ignored, so the
		// reply is still delivered.
		if (pDialog != null && pDialog.isShowing()) {
			try {
				pDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Fragment frag = bean.getFragment();
		Activity act = bean.getActivity();
		// A set fragment takes the reply even when an activity is also set. Each type is tested on
		// its own, and a fragment of none of these types gets nothing.
		if (frag != null) {
			if (frag instanceof EditProfileFrag) {
				((EditProfileFrag) frag).getServerResponse(result);
			}
			if (frag instanceof ReportFrag) {
				((ReportFrag) frag).getServerResponse(result);
			}
			if (frag instanceof CreateGroupFrag) {
				((CreateGroupFrag) frag).getServerResponse(result);
			}
			if (frag instanceof InvitationFrag) {
				((InvitationFrag) frag).getServerResponse(result);
			}
			if (frag instanceof FAQFrag) {
				((FAQFrag) frag).getServerResponse(result);
			}
			if (frag instanceof InviteFrag) {
				((InviteFrag) frag).getServerResponse(result);
			}
			if (frag instanceof GuestEventDetailFrag) {
				((GuestEventDetailFrag) frag).getServerResponse(result);
			}
			if (frag instanceof EventDetailsFrag) {
				((EventDetailsFrag) frag).getServerResponse(result);
			}
			if (frag instanceof ObteVexFrag) {
				((ObteVexFrag) frag).getServerResponse(result);
			}
			if (frag instanceof NavigationFrag) {
				((NavigationFrag) frag).getServerResponse(result);
			}
		} else if (act != null) {
			if (act instanceof HomeAct) {
				((HomeAct) act).getServerResponse(result);
			}
			if (act instanceof LoginAct) {
				((LoginAct) act).getServerResponse(result);
			}
		}
		super.onPostExecute(result);
	}
}
