package com.obtevex.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtevex.network.NetworkConnect;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.UtilFunction;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in with a name and either a mobile number or an e-mail address (an entry holding "@" counts
 * as e-mail). On success the user is stored and HomeAct opens afresh.
 */
public class LoginAct extends Activity implements OnClickListener {
	TextView headerTv;
	EditText nameEt, mobileEt;
	Button loginBtn;
	SharedPreferenceWriter writer;
	boolean emailLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen);
		writer = SharedPreferenceWriter.getInstance(this);
		headerTv = (TextView) findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, getAssets());
		nameEt = (EditText) findViewById(R.id.name_et);
		UtilFunction.TypeFace(nameEt, getAssets());
		mobileEt = (EditText) findViewById(R.id.mobile_et);
		UtilFunction.TypeFace(mobileEt, getAssets());
		loginBtn = (Button) findViewById(R.id.login_btn);
		UtilFunction.ButtonTypeFace(loginBtn, getAssets());
		loginBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			String name = nameEt.getText().toString().trim();
			String mobile = mobileEt.getText().toString().trim();
			if (name.length() == 0) {
				Toast.makeText(this, getString(R.string.toast_no_name), Toast.LENGTH_LONG).show();
			} else if (mobile.length() == 0) {
				Toast.makeText(this, getString(R.string.toast_no_login_id), Toast.LENGTH_LONG).show();
			} else {
				login(name, mobile);
			}
			break;
		}
	}

	void login(String name, String mobile) {
		emailLogin = mobile.contains("@");
		// As in EditProfileFrag, a leading "+" of a number is not sent.
		if (!emailLogin && mobile.startsWith("+"))
			mobile = mobile.substring(1);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("name", new StringBody(name, Charset.forName("UTF-8")));
			reqEntity.addPart(emailLogin ? "email" : "phone", new StringBody(mobile));
			// The push registration id is sent only once GCMIntentService has stored one.
			String regKey = writer.getString("reg_key");
			if (regKey != null && !regKey.equals(""))
				reqEntity.addPart("deviceToken", new StringBody(regKey));
			reqEntity.addPart("deviceType", new StringBody("android"));
			rBean.setActivity(this);
			rBean.setMethodName("login");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getServerResponse(JSONObject jsonResponseData) {
		try {
			if (jsonResponseData != null && jsonResponseData.getString("status").equalsIgnoreCase("SUCCESS")) {
				if (!jsonResponseData.isNull("requestKey") && jsonResponseData.getString("requestKey").equalsIgnoreCase("login")) {
					JSONObject jsonObj = jsonResponseData.getJSONObject("userInfo");
					writer.writeStringValue("user_id", jsonObj.getString("userId"));
					writer.writeStringValue("user_name", jsonObj.getString("Name"));
					writer.writeStringValue("user_mobile", jsonObj.getString("Phone"));
					writer.writeStringValue("user_img_url", jsonObj.getString("image"));
					writer.writeStringValue("token", jsonObj.getString("Token"));
					writer.writeBooleanValue("email_login", emailLogin);
					writer.writeBooleanValue("logged_in", true);
					// CLEAR_TOP finishes the HomeAct below and starts a new one, so its screens
					// are built again for the logged-in user.
					Intent intent = new Intent(this, HomeAct.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			} else {
				// A null response means no reply arrived.
				if (jsonResponseData != null) {
					NetworkConnect.showFailureDialog(this, jsonResponseData.getString("message"), "Error");
				} else {
					Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
