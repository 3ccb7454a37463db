/*
 * Shows a list of questions and answers, using a local database table as the cache. The cached
 * rows are shown as soon as the view is built. A "faqs" request then runs, and a successful reply
 * replaces the table and the list. The back action pops the back stack.
 */
package com.obtevex.frags;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.adapters.FaqAdapter;
import com.obtevex.beans.FAQ;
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

public class FAQFrag extends Fragment implements View.OnClickListener {

    /**
     * Kept between onCreateView calls; only the first call inflates it and runs initViews, so the
     * request runs once per inflation.
     */
    private View rootView;
    FragmentActivity act;
    FragmentManager manager;
    FragmentTransaction transaction;
    DatabaseHandler db;

    TextView headerTv, backTv;

    ListView faqLv;
    ArrayList<FAQ> faqsList;

    @Override
    public void onStart() {
        super.onStart();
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
        try {
            InputMethodManager imm = (InputMethodManager) act
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        act = getActivity();
        db = new DatabaseHandler(act);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.faqlist, container,
                    false);
            initViews();
        } else {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                // The reused root must leave its old container before it can be returned again.
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        manager = act.getSupportFragmentManager();
        InputMethodManager inputManager = (InputMethodManager) act
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus() may be null; the exception is caught and printed.
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((HomeAct) act).showFooter();
        UtilFunction.hideSoftKeyboard(act, this);
        return rootView;
    }

    void initViews() {
        backTv = (TextView) rootView.findViewById(R.id.back_tv);
        UtilFunction.backTypeFace(backTv, act.getAssets());
        backTv.setOnClickListener(this);

        headerTv = (TextView) rootView.findViewById(R.id.header_tv);
        UtilFunction.titleTypeFace(headerTv, act.getAssets());

        faqLv = (ListView) rootView.findViewById(R.id.faq_lv);
        // The empty list is replaced at once by the stored rows, so an empty table shows an empty
        // list until the reply arrives.
        faqsList = new ArrayList<FAQ>();
        faqsList = db.getAllFaqs();
        faqLv.setAdapter(new FaqAdapter(act, faqsList));
        // Runs after the cached adapter is set, so stored answers are visible while the request
        // runs.
        getFAQs();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_tv:
                // hide keyboard
                UtilFunction.hideSoftKeyboard(act, this);
                try {
                    manager.popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Sends only the token under method "faqs", with no loader, so the cached list stays usable
     * meanwhile.
     */
    void getFAQs() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            RequestBean rBean = new RequestBean();
            reqEntity.addPart("token", new StringBody(SharedPreferenceWriter.getInstance(act).getString(
                    "token")));
            rBean.setFragment(this);
            rBean.setActivity(act);
            rBean.setMethodName("faqs");
            rBean.setLoader(false);
            NetworkHandler networkHandler = new NetworkHandler(rBean);
            networkHandler.execute(reqEntity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only a successful reply with requestKey "faqs" is parsed. Failures show the server message,
     * or a network toast for a null reply, only while attached.
     */
    public void getServerResponse(JSONObject jsonResponseData) {
        try {
            if (jsonResponseData != null && jsonResponseData.getString("status").equalsIgnoreCase(
                    "SUCCESS")) {
                if (!jsonResponseData.isNull("requestKey")
                        && jsonResponseData.getString("requestKey").equalsIgnoreCase("faqs")) {
                    parseFAQContent(jsonResponseData);

                }
            } else {
                if (jsonResponseData != null && isAdded()) {
                    NetworkConnect.showFailureDialog(act, jsonResponseData.getString("message"), "Error");
                } else {
                    if (isAdded())
                        Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void parseFAQContent(JSONObject jsonData) throws JSONException {
        // A reply without "Faq" throws here, before the table is cleared, so the cached rows stay.
        JSONArray arr = jsonData.getJSONArray("Faq");
        faqsList = new ArrayList<FAQ>();
        // The table is emptied before the rows are inserted, so the stored set becomes exactly the
        // reply. A row missing a key throws partway through, leaving only the earlier rows stored
        // and the list on screen unchanged.
        db.deleteFaqTable();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            String id = obj.getString("id");
            String ques = obj.getString("question");
            String ans = obj.getString("answer");
            FAQ faq = new FAQ(id, ques, ans);
            db.addFAQ(faq);
        }
        // The list is read back from the database rather than built from the reply, so the screen
        // shows exactly what was stored.
        faqsList = db.getAllFaqs();
        faqLv.setAdapter(new FaqAdapter(act, faqsList));
    }

}
