/*
 * Shows a list of currency exchange rates loaded from the local database and converts amounts
 * between a base currency and the selected foreign currency. onResume loads the content under the
 * menu page passed in the intent. refreshUI then moves the preferred codes to the front, inflates
 * one tagged row per rate and restyles the rows; a broadcast flagged as updated repeats that load.
 * Tapping a row makes its Exchange the current one and fills both amount fields. After that,
 * typing in either field rewrites the other through the current rate, which does nothing until a
 * row has been tapped.
 */
package cz.solvivel.mystay.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.Exchange;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataExchange;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class ExchangeActivity extends MyStayFragmentActivity {

    /**
     * Rate chosen by the last row tap; both text watchers read it and skip conversion while it is
     * still null.
     */
    private Exchange mCurrentExchange;
    private EditText valueFrom;
    private EditText valueTo;
    private TextView valueLabelFrom;
    private TextView valueLabelTo;
    private LinearLayout mCurrencyList;
    /**
     * Row root views in the order refreshUI added them; an entry is null when a row layout lacks
     * the exchange view, which is why both selectExchange methods check each entry before use.
     */
    private List<View> mCurrencyIconList;
    private LayoutInflater mInflater;
    private MenuPage mMenuPage;
    private List<Content> mContent;
    /**
     * Loading overlay: onResume shows it, and it is hidden once content has been shown or an
     * update broadcast arrives.
     */
    private RelativeLayout mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutID = getTemplateLayoutId(this, "activity_exchange", R.layout.activity_exchange);
        setContentView(layoutID);
        mCurrentExchange = null;
        mCurrencyIconList = new ArrayList<View>();
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // get intent values
        Intent intent = getIntent();
        // Without the menu page nothing is loaded in onResume and the title keeps its layout text.
        if (intent.hasExtra("menu_page")) {
            mMenuPage = intent.getExtras().getParcelable("menu_page");
        }

        setOnClick(R.id.znak, this);
        setOnClick(R.id.backButton, this);
        setOnClick(R.id.iconLeft, this);


        mProgressDialog = (RelativeLayout)findViewById(R.id.progressContent);

        valueFrom = (EditText) findViewById(R.id.currencyValueFrom);
        valueLabelFrom = (TextView) findViewById(R.id.currencyLabelFrom);
        valueTo = (EditText) findViewById(R.id.currencyValueTo);
        valueLabelTo = (TextView) findViewById(R.id.currencyLabelTo);
        if (valueFrom != null) {
            valueFrom.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only the field being typed in drives conversion; when setHodnotaTo writes
                    // into the other field, that field's watcher fires but sees no focus and
                    // stops, so the two watchers do not feed each other.
                    if (valueFrom.hasFocus()) {
                        String ss = s.toString();
                        if (mCurrentExchange != null) {
                            float amount = mCurrentExchange.getAmount();
                            float rate = mCurrentExchange.getExchangeRate();
                            if (!TextUtils.isEmpty(ss)) {
                                try {
                                    float val = Float.parseFloat(ss);
                                    // The rate is base-currency units per amount foreign units, so
                                    // the base value is divided by the price of one unit; with
                                    // amount 1 and rate 25, typing 100 gives 100 / (25 / 1) = 4.00
                                    // in the other field.
                                    float mena = val / (rate / amount);
                                    setHodnotaTo(mena);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    setHodnotaTo(Float.NaN);
                                }
                            }
                            else
                                setHodnotaTo(Float.NaN);
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void afterTextChanged(Editable s) {

                }
            });
        }
        if (valueTo != null) {
            valueTo.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (valueTo.hasFocus()) {
                        String ss = s.toString();
                        if (mCurrentExchange != null) {
                            float amount = mCurrentExchange.getAmount();
                            float rate = mCurrentExchange.getExchangeRate();
                            if (!TextUtils.isEmpty(ss)) {
                                try {
                                    float val = Float.parseFloat(ss);
                                    // Reverse of the other watcher: with amount 1 and rate 25,
                                    // typing 4 gives 4 * (25 / 1) = 100.00 in the base field.
                                    float mena = val * (rate / amount);
                                    setHodnotaFrom(mena);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    setHodnotaFrom(Float.NaN);
                                }
                            }
                            else
                                setHodnotaFrom(Float.NaN);
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void afterTextChanged(Editable s) {

                }
            });
        }
        TextView mTitle = (TextView)findViewById(R.id.textTitle);
        if (mTitle != null && mMenuPage != null)
            mTitle.setText(mMenuPage.title);

        this.mCurrencyList = (LinearLayout) findViewById(R.id.currencyListContent);
        styleFont();
    }

    /**
     * NaN is the marker for clearing the field. Other values get two decimals; String.format uses
     * the default locale, which may write a decimal comma, so the comma is turned into a dot to
     * keep the text readable by Float.parseFloat in the watchers, e.g. 3.14159 becomes 3.14.
     */
    public void setHodnotaFrom(float val) {
        if(Float.isNaN(val))
        {
            valueFrom.setText("");
        }
        else {
            String out = String.format("%.2f", val);
            out = out.replace(",", ".");
            valueFrom.setText(out);
        }
    }

    /**
     * Same formatting rules as setHodnotaFrom, applied to the foreign-currency field.
     */
    public void setHodnotaTo(float val) {
        if(Float.isNaN(val))
        {
            valueTo.setText("");
        }
        else {
            String out = String.format("%.2f", val);
            out = out.replace(",", ".");
            valueTo.setText(out);
        }
    }

    /**
     * annotation_text is taken as a list such as ["EUR","USD"]. After brackets and quotes are
     * stripped, each code found in the rates is moved behind the codes moved before it, so listed
     * codes lead in the listed order and are marked preferred; codes not in the rates take no place.
     */
    public void reorderMeny(Content cont)
    {
        if(TextUtils.isEmpty(cont.annotation_text))
            return;
        String[] kodyMen = cont.annotation_text.replace("[", "").replace("]","").replace("\"","").split(",");
        if(kodyMen.length > 0)
        {
            // pos counts the codes already moved, so each found code lands right after them; rates
            // [EUR, GBP, USD] with annotation ["USD","EUR"] move USD to 0, then EUR to 1, giving
            // [USD, EUR, GBP] with GBP not preferred. Codes are not trimmed, so a space after a
            // comma keeps that code from matching.
            int pos = 0;
            for(int i = 0; i < kodyMen.length; i++)
            {
                if (moveExchangeToPos(cont, kodyMen[i], pos))
                    pos++;
            }
        }
    }

    /**
     * Linear, case-insensitive search that returns the index of the first match, or -1 when the
     * code is absent.
     */
    public int findIndexOfMena(String code, List<Exchange> list)
    {
        for(int i = 0; i < list.size(); i++)
            if(list.get(i).code.equalsIgnoreCase(code))
                return i;
        return -1;
    }

    /**
     * Only the first ExtraData is used, and it must be an ExtraDataExchange or the cast throws.
     * Codes not in the list are ignored. Returns whether the code was found and moved.
     */
    public boolean moveExchangeToPos(Content cont, String code, int position)
    {
        List<ExtraData> edList = cont.getExtraData();
        if (edList == null || edList.size() == 0)
            return false;
        ExtraData edItem = edList.get(0);
        ExtraDataExchange ede = (ExtraDataExchange) edItem;
        if(ede.exchange.size() > 0)
        {
            int posMena = findIndexOfMena(code, ede.exchange);
            if(posMena != -1)
            {
                Exchange ex = ede.exchange.remove(posMena);
                // The preferred flag is what makes both selectExchange methods paint this row with
                // the preferred background and colour.
                ex.preferred = true;
                ede.exchange.add(position, ex);
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the rows from the first ExtraData of cont, which must be an ExtraDataExchange.
     * Reordering runs first so rows are inflated in preferred order; when there is no extra data
     * the existing rows are kept as they are.
     */
    public void refreshUI(Content cont) {
        reorderMeny(cont);
        List<ExtraData> edList = cont.getExtraData();
        if (edList == null || edList.size() == 0)
            return;
        mCurrencyList.removeAllViews();
        ExtraData edItem = edList.get(0);
        ExtraDataExchange ede = (ExtraDataExchange) edItem;
        int layoutId = getTemplateLayoutId(this, "segment_exchange", R.layout.segment_exchange);

        for (Exchange ex: ede.exchange) {
            // Inflated against the list for layout parameters but not attached, so addView below
            // decides when the row appears.
            View v = mInflater.inflate(layoutId, mCurrencyList, false);
            if (v != null) {
                View llRoot = v.findViewById(R.id.exchange);
                if (llRoot != null) {
                    llRoot.setOnClickListener(this);
                    // The tag carries the Exchange to onClick and selectExchange; a row without
                    // this view cannot be tapped.
                    llRoot.setTag(ex);
                }
                TextView value = (TextView) v.findViewById(R.id.exchange_item_title);
                TextView rate = (TextView) v.findViewById(R.id.exchange_item_rate);
                TextView currency = (TextView) v.findViewById(R.id.exchange_item_target_currency);

                FontUtils.styleFont(value, getAssets());
                FontUtils.styleFont(rate, getAssets());
                FontUtils.styleFont(currency, getAssets());

                String strValue = ex.amount + " " + ex.code;

                value.setText(strValue);
                rate.setText(ex.exchange_rate);

                mCurrencyIconList.add(llRoot);
                mCurrencyList.addView(v);
            }
        }
        // Styles the new rows as preferred or plain without choosing a current rate, so the amount
        // fields stay as they were.
        selectExchange(0);
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
        boolean updated = intent.getBooleanExtra("cz.solvivel.mystay.updated", false);
        // Only broadcasts flagged as updated reload; the overlay is then hidden even when no
        // content was found.
        if (updated) {
            // Needs mMenuPage to be set, because its id_link selects the content; without it nothing loads.
            mContent = mMenuPage == null ? null : DatabaseManager.getHelper().loadContentListByParent(mMenuPage.id_link.intValue());
            if(mContent != null && mContent.size() > 0) {
                this.refreshUI(mContent.get(0));
            }
            if(mProgressDialog.getVisibility() == View.VISIBLE)
                mProgressDialog.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The overlay stays visible when the menu page is missing or has no content, until an
        // update broadcast hides it.
        mProgressDialog.setVisibility(View.VISIBLE);
        if (mMenuPage != null) {
            setBg();
            mContent = DatabaseManager.getHelper().loadContentListByParent(mMenuPage.id_link.intValue());
            if (mContent != null && mContent.size() > 0) {
                this.refreshUI(mContent.get(0));
                if(mProgressDialog.getVisibility() == View.VISIBLE)
                    mProgressDialog.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public ImageView getBgImageView() {
        return (ImageView) findViewById(R.id.bg);
    }

    public void obarvitText(View v, int color)
    {
        // Expects a row inflated from segment_exchange; a row lacking any of the three text views
        // throws here.
        TextView hodnota = (TextView) v.findViewById(R.id.exchange_item_title);
        hodnota.setTextColor(color);
        TextView kurz = (TextView) v.findViewById(R.id.exchange_item_rate);
        kurz.setTextColor(color);
        TextView mena = (TextView) v.findViewById(R.id.exchange_item_target_currency);
        mena.setTextColor(color);
    }

    /**
     * Restyles every row as preferred or plain, then marks v as selected and, when v carries an
     * Exchange, makes it current and resets both amount fields. A null v changes nothing.
     */
    public void selectExchange(View v)
    {
        int childCount = mCurrencyIconList.size();
        if(v != null) {
            // Zhasnout všechny
            for (int i = 0; i < childCount; i++) {
                View child = mCurrencyIconList.get(i);
                if(child != null) {
                    Exchange ex = (Exchange) child.getTag();
                    if (ex.preferred) {
                        int drawableId = getTemplateDrawableId(this, "mystay_bg_curr_pref", R.drawable.mystay_bg_curr_pref);
                        child.setBackgroundResource(drawableId);
                        obarvitText(child, getResources().getColor(R.color.currency_preferred_text));
                    } else {
                        int drawableId = getTemplateDrawableId(this, "mystay_bg_curr", R.drawable.mystay_bg_curr);
                        child.setBackgroundResource(drawableId);
                        obarvitText(child, getResources().getColor(R.color.exchange_currency_text));
                    }
                }
            }
            // Rozsvítit vybranou
            int drawableId = getTemplateDrawableId(this, "mystay_bg_curr_sel", R.drawable.mystay_bg_curr_sel);
            v.setBackgroundResource(drawableId);
            Exchange ex = (Exchange) v.getTag();

            if(ex != null) {
                mCurrentExchange = ex;

                // The base field gets the rate and the foreign field the amount, so the pair reads
                // as the price of one batch, e.g. 25.00 against 1.00.
                setHodnotaFrom(ex.getExchangeRate());
                valueLabelFrom.setText(R.string.exchange_base_currency);

                setHodnotaTo(ex.getAmount());
                valueLabelTo.setText(ex.code);

                obarvitText(v, getResources().getColor(R.color.currency_selected_text));
            }
        }
    }

    /**
     * No row is marked selected here: position only gates the work, so an empty list or an
     * out-of-range position does nothing. While the foreign label is empty, the first preferred
     * code found is written into it.
     */
    public void selectExchange(int position)
    {
        int childCount = mCurrencyIconList.size();
        if(position < childCount) {
            // Zhasnout všechny a zapsat položku
            for (int i = 0; i < childCount; i++) {
                View child = mCurrencyIconList.get(i);
                if (child != null) {
                    Exchange ex = (Exchange) child.getTag();
                    if (ex.preferred) {
                        if(valueLabelTo.getText().toString().isEmpty() == true)
                            valueLabelTo.setText(ex.code);
                        int drawableId = getTemplateDrawableId(this, "mystay_bg_curr_pref", R.drawable.mystay_bg_curr_pref);
                        child.setBackgroundResource(drawableId);
                        obarvitText(child, getResources().getColor(R.color.currency_preferred_text));
                    } else {
                        int drawableId = getTemplateDrawableId(this, "mystay_bg_curr", R.drawable.mystay_bg_curr);
                        child.setBackgroundResource(drawableId);
                        obarvitText(child, getResources().getColor(R.color.exchange_currency_text));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The logo and left icon report RESULT_OK with FINISH set to true to the caller; the back
        // button closes without a result.
        if(v.getId() == R.id.iconLeft || v.getId() == R.id.znak)
        {
            Intent resultData = new Intent();
            resultData.putExtra("FINISH", true);
            setResult(Activity.RESULT_OK, resultData);
            finish();
        }
        else if (v.getId() == R.id.backButton)
        {
            finish();
        }
        // Only currency rows carry a tag, so this branch runs for row taps and fills the fields
        // before restyling.
        if(v.getTag() != null) {
            v.requestFocus();
            Exchange ex = (Exchange)v.getTag();
            mCurrentExchange = ex;

            setHodnotaFrom(ex.getExchangeRate());
            valueLabelFrom.setText(R.string.exchange_base_currency);

            setHodnotaTo(ex.getAmount());
            valueLabelTo.setText(ex.code);
            this.selectExchange(v);
        }
    }
}
