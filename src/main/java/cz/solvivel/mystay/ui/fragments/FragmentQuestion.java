/*
 * Shows one quiz question: its title, an optional thumbnail, its text, an "n/m" counter and a list
 * of answer rows. newInstance stores the Content, a zero-based position and the question count as
 * arguments; onCreateView reads them and calls updateQuestionUI. updateQuestionUI builds a fresh
 * adapter from the first ExtraDataQuestion of the content. Tapping an answer marks it selected,
 * records in mAnswer whether it was correct, and reveals the results on every row, which disables
 * all rows. The next button posts a QuestionResult with the position and mAnswer on the bus.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataQuestion;
import cz.solvivel.mystay.models.Question;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.activities.question.QuestionResult;
import cz.solvivel.mystay.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentQuestion extends FragmentExt {
	
	private AQuery mAq;
    private QuestionAdapter mAdapter; 
    private int mPosition;
    private Content mContent;
    private View mRootView;
    private int mPositionMax;
    private boolean mAnswer;

    /**
     * The position is zero-based and is shown as position + 1; maxOtazek is the total shown after
     * the slash.
     */
    public static FragmentQuestion newInstance(Content cont, int position, int maxOtazek) {
        FragmentQuestion fragment = new FragmentQuestion();
        Bundle args = new Bundle();
        args.putParcelable("fragment_content", cont);
        args.putInt("fragment_position", position);
        args.putInt("fragment_position_max", maxOtazek);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentQuestion() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_question", R.layout.fragment_question);
    	View rootView = inflater.inflate(layoutID, container, false);
    	// mRootView must be set before updateQuestionUI runs, because that method fills the view
    	// only when mRootView is non-null.
    	setContent(rootView);
    	mRootView = rootView;
    	setOnClick(R.id.btnNext, this); 
    	
    	// This value is overwritten by the argument read a few lines below; getInt gives 0 if that
    	// key is missing.
    	mPositionMax = 10;
    	
    	mAq = new AQuery(rootView);  			
    	
    	// inicializace dat z Activity
    	mPosition = getArguments().getInt("fragment_position");
    	// getArguments() must be non-null here, as it is when the fragment comes from newInstance.
    	mPositionMax = getArguments().getInt("fragment_position_max");
    	mContent = getArguments().getParcelable("fragment_content");        
    			
    	// updateQuestionUI can also be called later with another Content to reuse the same view.
    	updateQuestionUI(mContent);
    	
        return rootView;
    }
    
    /**
     * Each call attaches a new, empty adapter to the list, so answers from an earlier Content are
     * dropped rather than appended. mAnswer is reset to false.
     */
    public void updateQuestionUI(Content cont) {
    	mContent = cont;
    	mAnswer = false;
    	
    	View rootView = mRootView;
    	
        if (mContent != null && rootView != null) {            
        	
    		// priprav adapter
    		List<Question> listQuestions  = new ArrayList<Question>();
            int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "segment_question", R.layout.segment_question);
    		mAdapter = new QuestionAdapter(getActivity(), layoutID,
    				R.id.text,  listQuestions);
    		ListView list = (ListView) rootView.findViewById(R.id.listOtazky);
    		if (list != null) {
    			list.setAdapter(mAdapter);
    			// Once showResult has flagged every item, the adapter's isEnabled returns false
    			// for each row, so the ListView ignores later taps; only the first answer counts.
    			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    					Question que = mAdapter.getItem(position);
    					if (que != null) {
                            que.setSelected();
                            // Read by onClick when the next button is pressed; if no answer was
                            // tapped, it stays false.
                            mAnswer = que.correct;
    					}
    					showResult();
    					mAdapter.notifyDataSetChanged();
    	    		}	            	
    	    	});
    		}    		    	
        	
            mAq.id(R.id.textOtazkaNadpis).text(mContent.title);
            
            // The thumbnail is loaded only for a non-empty URL. Otherwise the image is made
            // INVISIBLE, which keeps its space in the layout.
            if (!TextUtils.isEmpty(mContent.annotation_image_thumb)) {            	
            	WebUtils.getInstance().loadImg(mRootView, R.id.imageObrazek, -1, mContent.annotation_image_thumb, null);	       
            } else {
        		mAq.id(R.id.imageObrazek).visibility(View.INVISIBLE);
        	}
            
            mAq.id(R.id.textText).text(mContent.annotation_text);
            // For example, position 2 with 5 questions shows "3/5".
            mAq.id(R.id.textOtazkaCislo).text((mPosition + 1) + "/" + mPositionMax);
            
            // vypln adapter          
            List<ExtraData> ed = mContent.getExtraData();  
            if (ed != null && ed.size() > 0) {
            	// Only the first extra-data entry is read, and it must be an ExtraDataQuestion for
            	// this cast to succeed.
            	ExtraDataQuestion edq = (ExtraDataQuestion) ed.get(0);   
            	if (edq.mAnswers != null && edq.mAnswers.size() > 0) {
            		for (Question q : edq.mAnswers) {
            			mAdapter.add(q);
            		}
            	}
            	mAdapter.notifyDataSetChanged();
            }            
        }        
        
        // Fonts are styled after all texts are set, through FragmentExt.styleFont.
        styleFont();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case (R.id.btnNext):		
	    	// Only the position and the correctness flag are sent; subscribers on the bus decide
	    	// what follows.
	    	BusProvider.getInstance().post(new QuestionResult(mPosition, mAnswer));
			break;
        }
	}  
	
	// odhali spravne a spatne odpovedi u vsech polozek
	public void showResult() {
		// Flagging every item, and not just the tapped one, makes isEnabled false for all rows;
		// the notify call then redraws each row with its mark.
		int pocet = mAdapter.getCount();
		for (int i =0; i < pocet; i++) {
			Question que = mAdapter.getItem(i);
			if (que != null) {
				que.showResult(true);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

    /**
     * An inner class, so getView can call the fragment's getActivity for the template lookup.
     */
    public class QuestionAdapter extends ArrayAdapter<Question> {	
    	public QuestionAdapter(Context context, int resource, int textViewResourceId, List<Question> objects) {
			super(context, resource, textViewResourceId, objects);
		}    	

		@Override
		public boolean isEnabled(int position) {
            Question que = getItem(position);
            // A null item stays enabled; any item whose results are shown is disabled.
            return que == null || !que.showResult;
		} 		
		
		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {                       
			View v = convertView;            
			
			// Rows are recycled through convertView, so each case below sets both icons and the
			// background; otherwise a reused row would keep an earlier row's marks.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "segment_question", R.layout.segment_question);
				v = inflater.inflate(layoutID, parent, false);				
			}
							
			AQuery aq = new AQuery(v);
			
			Log.i("FragmentQuestion", "**** getView");            
            
            final Question rowData = getItem(position);
            aq.id(R.id.text).text(rowData.text);		                
            // The row's Question is also stored as the text view's tag.
            aq.id(R.id.text).tag(rowData); 
            
            // After the reveal, a correct answer gets the correct icon and background whether or
            // not it was tapped, and a tapped wrong answer gets the wrong icon and background. An
            // untapped wrong answer, and any row before the reveal, falls through to the neutral
            // style.
            if (rowData.getResult() && (rowData.correct || rowData.getSelected())) {
            	if (rowData.correct) {
            		aq.id(R.id.imageCorrect).visibility(View.VISIBLE);
            		aq.id(R.id.imageWrong).visibility(View.GONE);
            		aq.id(R.id.row).background(R.drawable.bg_quiz_single_correct);
            		
            	} else {
            		if (rowData.getSelected()) {            		
            			aq.id(R.id.imageCorrect).visibility(View.GONE);
                		aq.id(R.id.imageWrong).visibility(View.VISIBLE);
                		aq.id(R.id.row).background(R.drawable.bg_quiz_single_wrong);
            		}
            	}
            } else {
            	 aq.id(R.id.imageCorrect).visibility(View.GONE);
            	 aq.id(R.id.imageWrong).visibility(View.GONE);
            	 aq.id(R.id.row).background(R.drawable.bg_quiz_correct);
            }
			            

			return v;
	                       
	    }               
	}	
}
