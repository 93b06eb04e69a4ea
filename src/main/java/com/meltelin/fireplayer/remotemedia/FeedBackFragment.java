/*
 * Builds a form from feedback_fragment. On a submit click it posts the trimmed content and
 * contact, with the app version and device model, through AsyncHttplLoader. The button stays
 * disabled from the post until one of the loader callbacks re-enables it. Both callbacks return
 * early once the fragment has no activity.
 */
package com.meltelin.fireplayer.remotemedia;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.util.AsyncHttplLoader;
import com.meltelin.fireplayer.util.Utils;

import java.util.HashMap;

/**
 * 设置中的意见反馈页：填写内容（和可选的联系方式）后提交到服务器。
 */
public class FeedBackFragment extends Fragment implements View.OnClickListener, AsyncHttplLoader.onLoadFinishListener {
	private static final String FEEDBACK_URL = "http://203.0.113.10/feedback";

	private EditText mContentText;
	private EditText mContactText;
	private Button mSubmitButton;

	public FeedBackFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.feedback_fragment, container, false);
		mContentText = (EditText) view.findViewById(R.id.feedback_content);
		mContactText = (EditText) view.findViewById(R.id.feedback_contact);
		mSubmitButton = (Button) view.findViewById(R.id.feedback_submit);
		mSubmitButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		String content = mContentText.getText().toString().trim();
		// Content that is only whitespace trims to empty, so no request is made.
		if (content.length() == 0) {
			Toast.makeText(getActivity(), R.string.feedback_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		// Contact is optional and may be sent as an empty string.
		params.put("contact", mContactText.getText().toString().trim());
		params.put("version", Utils.getVersionName(getActivity()));
		params.put("model", Build.MODEL);
		// 提交过程中禁用按钮，避免重复提交
		mSubmitButton.setEnabled(false);
		AsyncHttplLoader loader = new AsyncHttplLoader();
		loader.setLoadFinishListener(this);
		loader.post(FEEDBACK_URL, params);
	}

	@Override
	public void onDataLoadFinish(boolean sucess, String data) {
		// The reply may arrive after the fragment is detached. getActivity is then null, and
		// making a Toast with it would throw.
		if (getActivity() == null) {
			return;
		}
		mSubmitButton.setEnabled(true);
		// Only the content is cleared; the contact stays filled for another submission.
		mContentText.setText("");
		Toast.makeText(getActivity(), R.string.feedback_success, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPostExecute(boolean sucess) {
	}

	@Override
	public void onNetworkError(String message) {
		if (getActivity() == null) {
			return;
		}
		// Both fields keep their text so the user can submit again.
		mSubmitButton.setEnabled(true);
		Toast.makeText(getActivity(), R.string.feedback_fail, Toast.LENGTH_SHORT).show();
	}
}
