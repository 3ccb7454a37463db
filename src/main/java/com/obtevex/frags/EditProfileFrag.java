/*
 * Lets the signed-in user change their name, mobile number and profile picture, and sends the
 * changes as a multipart "editProfile" request through NetworkHandler. Stored values from
 * SharedPreferenceWriter fill the fields each time the view is built. The picture comes from a
 * chooser dialog that starts TakeImage for camera or gallery. setProfilePic(String) re-encodes a
 * chosen file to JPEG and records it in imagePath, while the remove button sets noImage and sends
 * at once. getServerResponse stores the returned user fields and token, then pops the back stack,
 * and HomeAct's footer is hidden while the soft keyboard looks open.
 */
package com.obtevex.frags;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.act.TakeImage;
import com.obtevex.network.NetworkConnect;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.ImageDownloader;
import com.obtevex.utils.MLRoundedImageView;
import com.obtevex.utils.UtilFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFrag extends Fragment implements OnClickListener {
	TextView backTv,headerTv,editTv;
	Button saveBtn;
	EditText nameEt,mobileEt;
	MLRoundedImageView profilePicIv;
	FragmentActivity act;
	SharedPreferenceWriter writer;
	FragmentManager manager;
	FragmentTransaction transaction;
	/**
	 * Request code passed to startActivityForResult for both camera and gallery picks.
	 */
	public static final int REQUEST_CODE_IMAGEPIC=100;
	/**
	 * Path of the re-encoded JPEG to upload; null or empty means the request carries no file part.
	 */
	String imagePath;
	/**
	 * Kept across onCreateView calls, so the inflated view and its listeners are built only once
	 * per fragment instance.
	 */
	private View rootView;
	/**
	 * Set by the remove button and cleared when a new picture is set, so it stays true for later
	 * saves until then.
	 */
	boolean noImage = false;

	@Override
	public void onStart()
	{
		super.onStart();
		// The analytics session runs from this fragment's start to its stop.
		FlurryAgent.onStartSession(getActivity());
	}
	@Override
	public void onStop()
	{
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is non-null here because onCreateView always returns rootView.
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act=getActivity();
		// On a later call the old view is detached from its previous parent, since a view may have
		// only one parent and adding it to the new container would otherwise throw.
		if(rootView==null)
		{ 
			rootView = inflater.inflate(R.layout.profile_setting, container,false);
			initViews();
		}else{
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();  
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}                               
		}
		manager = act.getSupportFragmentManager();	
		((HomeAct)act).showFooter();
		((HomeAct)act).setSettingIconSelected();
		// Runs on every creation, so returning to this screen refills the fields from stored
		// values and drops unsaved edits.
		updateUI();
		UtilFunction.hideSoftKeyboard(act, this);
		return rootView;



	}
	void initViews()
	{
		final View activityRootView = rootView.findViewById(R.id.main);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	// As in InviteFrag: the listener outlives this screen and must not show the footer over another.
		    	if (!isVisible())
		    		return;
		    	try {
		    		Rect r = new Rect();
				    activityRootView.getWindowVisibleDisplayFrame(r);

				    // Example: root height 1920 and visible frame 0 to 1100 give 820, above 100,
				    // so the footer is hidden.
				    int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
				    if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
				    	((HomeAct)act).hideFooter();
				    }else{
				    	((HomeAct)act).showFooter();
				    }
				} catch (Exception e) {
					e.printStackTrace();
				}
		       
		    }
		 });
		writer=SharedPreferenceWriter.getInstance(act);
		backTv=(TextView) rootView.findViewById(R.id.back_tv);
		UtilFunction.backTypeFace(backTv, act.getAssets());
		backTv.setOnClickListener(this);
		headerTv=(TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());
		editTv=(TextView) rootView.findViewById(R.id.edit_tv);
		UtilFunction.TypeFace(editTv, act.getAssets());
		editTv.setOnClickListener(this);
		saveBtn=(Button) rootView.findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(this);
		UtilFunction.ButtonTypeFace(saveBtn, act.getAssets());
		nameEt=(EditText) rootView.findViewById(R.id.user_name_et);
	    UtilFunction.TypeFace(nameEt, act.getAssets());
		mobileEt=(EditText) rootView.findViewById(R.id.mobile_et);
		UtilFunction.TypeFace(mobileEt, act.getAssets());
		profilePicIv=(MLRoundedImageView) rootView.findViewById(R.id.profile_pic_iv);
		profilePicIv.setOnClickListener(this);
		// Only email logins can focus the mobile field; otherwise it shows the number but can't be
		// typed into.
		if(SharedPreferenceWriter.getInstance(act).getBoolean("email_login"))
		{
			mobileEt.setFocusable(true);
		}else{
			mobileEt.setFocusable(false);
		}
	}
	void updateUI()
	{
		nameEt.setText(writer.getString("user_name"));
		mobileEt.setText(writer.getString("user_mobile"));
		// Only a non-empty stored URL starts a download.
		if (writer.getString("user_img_url")!=null && !writer.getString("user_img_url").equals("")) {
						
			new ImageDownloader(act, this,writer.getString("user_img_url"), true).execute();
			
		}
		
		
	}
	public void setProfilePic(Bitmap bmp)
	{
		// A null bitmap leaves the current picture unchanged.
		if(bmp!=null)
		{
			try {
				profilePicIv.setImageBitmap(bmp);
		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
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
			// An empty name, or one of only spaces, blocks the save.
			if(nameEt.getText().toString().trim().length()>0){	
				updateProfile();	
			}else{
				if (isAdded()) {					
					Toast.makeText(act, getString(R.string.toast_no_name), Toast.LENGTH_LONG).show();
				}
				

			}
			break;
		case R.id.edit_tv:	
			UtilFunction.hideSoftKeyboard(act, this);
			// act is passed as the dialog context and later cast to Activity, so the pick result
			// goes to the activity's onActivityResult, not to this fragment.
			getImagePickerDialog(act, REQUEST_CODE_IMAGEPIC);

			break;


		}
	}
	void updateProfile()
	{
		// Both values are trimmed, so the name check in onClick and the sent name agree.
		String name=nameEt.getText().toString().trim();
		String mobile=mobileEt.getText().toString().trim();
		String token=writer.getString("token");
		// Only one leading plus is removed, so "+441234" is sent as "441234".
		if(mobile.startsWith("+"))
		{
			mobile=mobile.substring(1);
		}
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean=new RequestBean();

			// Only the name is encoded as UTF-8; the other text parts use StringBody's default
			// charset.
			reqEntity.addPart("name", new StringBody(name, Charset.forName("UTF-8")));
			reqEntity.addPart("phone", new StringBody(mobile));
		
			
			// Remove clears imagePath and setProfilePic(String) clears noImage, so at most one of
			// the two imageUrl parts is added.
			if(imagePath!=null && !imagePath.equals(""))
			{
				reqEntity.addPart("imageUrl", new FileBody(new File(imagePath)));
			}
			if (noImage) {
				
				reqEntity.addPart("imageUrl", new StringBody(""));
				reqEntity.addPart("type", new StringBody("remove"));
			}
			reqEntity.addPart("token", new StringBody(token));
			rBean.setFragment(this);
			rBean.setActivity(act);
			// getServerResponse acts only when the response's requestKey equals this same name.
			rBean.setMethodName("editProfile");			
			rBean.setLoader(true);
			rBean.setLoaderCancelable(true);			
			NetworkHandler networkHandler=new NetworkHandler(rBean);
			// Runs asynchronously; if building a part throws, the exception is printed and nothing
			// is sent.
			networkHandler.execute(reqEntity);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void getServerResponse(JSONObject jsonResponseData) {
		try {
			// A null response or a status other than SUCCESS goes to the error branch; a missing
			// status key throws and is only printed.
			if(jsonResponseData!=null && jsonResponseData.getString("status").equalsIgnoreCase("SUCCESS"))
			{
				if(!jsonResponseData.isNull("requestKey") && jsonResponseData.getString("requestKey").equalsIgnoreCase("editProfile"))
				{
					JSONObject jsonObj=jsonResponseData.getJSONObject("userInfo");

					// All five fields are read before any is written, so a missing key throws
					// before stored data changes.
					String userId=jsonObj.getString("userId");
					String name=jsonObj.getString("Name");
					String phone=jsonObj.getString("Phone");
					String token=jsonObj.getString("Token");
					String image=jsonObj.getString("image");
					writer.writeStringValue("user_id", userId);
					writer.writeStringValue("user_name", name);
				    writer.writeStringValue("user_mobile", phone);
					writer.writeStringValue("user_img_url", image);
					writer.writeStringValue("token", token);
					// The fields are cleared before leaving, and updateUI refills them from the
					// new stored values if the screen is built again.
					nameEt.setText("");
					mobileEt.setText("");
					if (isAdded()) {						
						Toast.makeText(act, jsonResponseData.getString("message"), Toast.LENGTH_LONG).show();
					}
					try {
						manager.popBackStack();
					} catch (Exception e) {
						e.printStackTrace();
					}



				}


			}else{
				// A null response means no server reply and gets the generic network toast;
				// otherwise the server's own message is shown.
				if (jsonResponseData!=null && isAdded()) {
					NetworkConnect.showFailureDialog(act, jsonResponseData.getString("message"), "Error" );	
				}else if (isAdded()){
					Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();						
				}
			}

		}catch(JSONException e)
		{
			e.printStackTrace();
		}

	}
	public void getImagePickerDialog(final Context mContext, final int requestCode) {		
		// The dialog has no title bar and a transparent window background, so only its layout's
		// own drawing shows.
		final Dialog imagepickerDialog = new Dialog(mContext);
		imagepickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imagepickerDialog.setContentView(R.layout.imagepicker_dialog);
		imagepickerDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));		

		TextView titleTv = (TextView) imagepickerDialog.findViewById(R.id.tv);
		UtilFunction.labelTypeFace(titleTv, mContext.getAssets());

		Button cameraBtn = (Button) imagepickerDialog.findViewById(R.id.camera_btn);
		UtilFunction.ButtonTypeFace(cameraBtn, mContext.getAssets());
		Button galleryBtn = (Button) imagepickerDialog.findViewById(R.id.gallery_btn);
		UtilFunction.ButtonTypeFace(galleryBtn, mContext.getAssets());
		Button removeBtn = (Button) imagepickerDialog.findViewById(R.id.remove_btn);
		UtilFunction.ButtonTypeFace(removeBtn, mContext.getAssets());
		
		
		cameraBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imagepickerDialog.cancel();
				// The old path is kept while picking, so a cancelled pick still saves the picture
				// shown.
				Intent intent = new Intent(mContext,TakeImage.class);
				intent.putExtra("from", "camera");
				((Activity) mContext).startActivityForResult(intent, requestCode);
			}
		});
		galleryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imagepickerDialog.cancel();
				Intent intent = new Intent(mContext,TakeImage.class);
				intent.putExtra("from", "gallery");
				((Activity) mContext).startActivityForResult(intent, requestCode);
			}
		});
		
		removeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imagepickerDialog.cancel();
				// Removing sends immediately, with the same non-empty name rule as the save
				// button.
				noImage = true;
				imagePath = null;
				UtilFunction.hideSoftKeyboard(act, EditProfileFrag.this);
				if(nameEt.getText().toString().trim().length()>0){	
					updateProfile();	
				}else{
					if (isAdded()) {					
						Toast.makeText(act, getString(R.string.toast_no_name), Toast.LENGTH_LONG).show();
					}
					

				}
			}
		});
		
		imagepickerDialog.show();
	}
	public void setProfilePic(String path) throws IOException
	{
		if(path!=null)
		{
			// A file that can't be decoded leaves imagePath, noImage and the picture unchanged.
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap == null)
				return;
			// The app-named folder under external storage must already exist, or FileOutputStream
			// throws and the IOException reaches the caller.
			File file= new File(Environment.getExternalStorageDirectory() + "/" +
					getString(R.string.app_name), "mmm_" + System.currentTimeMillis() + ".jpeg");  
			OutputStream fOut = new FileOutputStream(file);							

			// JPEG quality 85 on the 0 to 100 scale.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close(); // do not forget to close the stream

			// Also adds a copy of the new file to the device's image gallery.
			MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),file.getAbsolutePath(),file.getName(),file.getName());		
			// From here on a save uploads this file.
			imagePath= file.getAbsolutePath();
			noImage = false;
			if(bitmap!=null)
			{
				profilePicIv.setImageBitmap(bitmap);
			}
		}
	}
}
