/*
 * Collects a feedback text and a contact and sends them to the server with FeedbackRequest. submit
 * is public and nothing in this fragment calls it, so the caller must wait until onCreateView has
 * bound the two fields it reads. Success closes the host activity. A failure shows a toast and
 * keeps the input.
 */
package com.qihoo.mall.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.qihoo.mall.R;
import com.qihoo.mall.api.FeedbackRequest;
import com.qihoo.mall.api.HttpRequestTask;

public class FeedbackFragment extends Fragment {
    private String content, contact;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    private EditText contentEdit;
    private EditText contactEdit;

    public void submit() {
        content = contentEdit.getText().toString().trim();
        contact = contactEdit.getText().toString().trim();

        // Because of the else-if, only the first missing field is reported: with both empty, only
        // the content toast appears and nothing is sent.
        boolean valid = true;
        if (TextUtils.isEmpty(content)) {
            valid = false;
            Toast.makeText(getActivity(), R.string.feedback_toast_content_empty, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(contact)) {
            valid = false;
            Toast.makeText(getActivity(), R.string.feedback_toast_contact_empty, Toast.LENGTH_SHORT).show();
        }

        if (valid) {
            FeedbackRequest feedbackRequest = new FeedbackRequest(getActivity(), content, contact);
            feedbackRequest.setListener(new HttpRequestTask.ResultListener() {
                @Override
                public void onResult(HttpRequestTask task, Object data) {
                    // The request answers later; if the fragment has been detached there is no
                    // activity for toasts or finish.
                    if (FeedbackFragment.this.getActivity() == null) {
                        return;
                    }
                    // A non-zero result code and a null payload both count as failure, and the
                    // typed text stays in place for another try.
                    if (task.resultCode != 0) {
                        Toast.makeText(FeedbackFragment.this.getActivity(), R.string.feedback_toast_commit_fail, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    if (data == null) {
                        Toast.makeText(FeedbackFragment.this.getActivity(), R.string.feedback_toast_commit_fail, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(FeedbackFragment.this.getActivity(), R.string.feedback_toast_commit_success,
                                Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }
            });

            feedbackRequest.execute();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        contentEdit = (EditText) view.findViewById(R.id.edt_content);
        contactEdit = (EditText) view.findViewById(R.id.edt_contact);
        return view;
    }
}
