/*
 * Shows the quiz score and two buttons. The score text reads "0/0" until setScore is called.
 * btnAgain and btnClose post an EventQuestionResult with ResultAgain or ResultClose on the bus,
 * leaving the next step to its subscribers.
 */
package cz.solvivel.mystay.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.events.EventQuestionResult;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.FontUtils;

public class FragmentResult extends FragmentExt {	
	
	private TextView mText;
	
	public static FragmentResult newInstance() {
		return new FragmentResult();
	}

	public FragmentResult() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_result", R.layout.fragment_result);
		View rootView = inflater.inflate(layoutID, container, false);
		setContent(rootView);
		
		// mText is assigned only here, so setScore works only after the view has been created.
		mText = getTextView(R.id.textResult);
		mText.setText("0/0");
		FontUtils.styleFont(mText, getActivity().getAssets());
		setOnClick(R.id.btnAgain, this);		
		setOnClick(R.id.btnClose, this);
		
		return rootView;
	}	
	
	/** Shows the score in the same "n/m" form as the question counter. */
	public void setScore(int correct, int max) {
		// For example, setScore(7, 10) shows "7/10".
		mText.setText(correct + "/" + max);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fonts are restyled on every resume, not only when the view is created.
		styleFont();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAgain:
			BusProvider.getInstance().post(new EventQuestionResult(EventQuestionResult.ResultOperation.ResultAgain));
			break;
		case R.id.btnClose:
			BusProvider.getInstance().post(new EventQuestionResult(EventQuestionResult.ResultOperation.ResultClose));
			break;
		}
	}	
}
