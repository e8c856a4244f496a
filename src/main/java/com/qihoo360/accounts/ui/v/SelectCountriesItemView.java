/*
 * A clickable row showing the selected country's name and dialing code. Clicking it finds a
 * LoginControllerProvider, either the parent set through setParentView or the real parent. Through
 * that provider's controller it opens the country list and registers this row as the selection
 * listener, and a chosen country is stored in CountryRepository. Other login code reads the code
 * and phone pattern from this row, with fixed fallbacks while it is hidden.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.ui.base.LoginControllerProvider;
import com.qihoo360.accounts.ui.tools.CountryInfo;
import com.qihoo360.accounts.ui.tools.CountryRepository;

public class SelectCountriesItemView extends RelativeLayout implements View.OnClickListener, CountrySelectView.OnCountrySelectedListener {

    private ViewParent parentView;
    private CountryInfo selectedCountry;
    private TextView selectedView;

    public SelectCountriesItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);
        setOnClickListener(this);
    }

    public final void setParentView(ViewParent parentView) {
        this.parentView = parentView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        refresh();
    }

    /**
     * Reloads the selection from CountryRepository and redraws the label; onCountrySelected does
     * not touch the label, so the text changes only when this runs.
     */
    public final void refresh() {
        selectedCountry = CountryRepository.getSelectedCountry(getContext());
        
        selectedView = (TextView) findViewById(R.id.qihoo_accounts_select_country_show);
        selectedView.setText(selectedCountry.getName() + " " + selectedCountry.getCode());
    }

    @Override
    public void onClick(View v) {
        // An explicitly set parent wins over the view hierarchy, for when the provider is not the
        // direct parent.
        ViewParent parent = parentView != null ? parentView : getParent();
        if (parent != null && parent instanceof LoginControllerProvider) {
            LoginController loginController = ((LoginControllerProvider) parent).getLoginController();
            loginController.showView(9);
            loginController.setCountrySelectListener(this);
        }
    }
    
    @Override
    public final void onCountrySelected(CountryInfo countryInfo) {
        selectedCountry = countryInfo;
        CountryRepository.saveSelectedCountry(getContext(), selectedCountry);
    }

    public final String getCountryCode() {
        // Any visibility other than VISIBLE returns the fixed code instead of the selection.
        return (getVisibility() != View.GONE && getVisibility() != View.INVISIBLE) ?
                selectedCountry.getCode() : "+86";
    }

    /**
     * @return 手机正则表达式样式
     */
    public final String getPhonePattern() {
        // The hidden fallback accepts optional leading whitespace followed by exactly eleven
        // digits.
        return (getVisibility() != View.GONE && getVisibility() != View.INVISIBLE) ?
                selectedCountry.getPattern() : "\\s*[0-9]{11}";
    }

}
