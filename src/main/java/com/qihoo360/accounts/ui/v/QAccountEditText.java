/*
 * Extends AutoCompleteTextView so that saved account names are suggested, and reports the end of
 * entry through AccountTextListener. setup must run before setNavigator, which fills the adapter
 * that setup creates. In the other order, no names are offered.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo360.accounts.QihooAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * The account name field: it offers the saved accounts in a drop-down list, and tells its
 * listener when the entry is done (an account picked, or the keyboard's next or done key).
 */
public class QAccountEditText extends AutoCompleteTextView {

    public interface AccountTextListener {
        void onEdit();
    }

    private AccountTextListener textListener;
    private ArrayAdapter<String> accounts;

    public QAccountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Suggestions appear from the first typed character.
        setThreshold(1);
        setSingleLine();
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editDone();
            }
        });
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    editDone();
                    // Returning true consumes the next and done actions, so the keyboard's default
                    // action does not run.
                    return true;
                }
                return false;
            }
        });
    }

    private void editDone() {
        if (textListener != null) {
            textListener.onEdit();
        }
    }

    /** Makes the drop-down list, empty until the saved accounts are known. */
    public void setup() {
        accounts = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line,
                new ArrayList<String>());
        setAdapter(accounts);
    }

    /** Offers the accounts saved on this device. */
    public void setNavigator(ViewHost navigator) {
        QihooAccount[] saved = navigator.getAccountSettings().loadAccounts(getContext());
        // Without setup, or without saved accounts, the list is left as it was. loadAccounts is
        // still called in either case.
        if (accounts == null || saved == null) {
            return;
        }
        List<String> names = new ArrayList<String>();
        for (QihooAccount account : saved) {
            names.add(account.accountName);
        }
        // Clearing first replaces the list rather than appending to it, so repeated calls don't
        // duplicate names.
        accounts.clear();
        accounts.addAll(names);
    }

    public void setText(String text) {
        super.setText(text);
    }

    public EditText getEditText() {
        // Returns this field itself, for callers that want it as an EditText.
        return this;
    }

    public void setTextListener(AccountTextListener listener) {
        // Only one listener is kept: a later call replaces it, and null turns the callback off.
        textListener = listener;
    }
}
