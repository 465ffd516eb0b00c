/*
 * Runs a quiz for one menu page. It loads the page's child Content rows from the database, picks
 * up to 10 of them at random, and builds one FragmentQuestion for each plus a final
 * FragmentResult. All of these fragments are added to the container at once, and only one is shown
 * at a time by hiding the rest. Answers arrive over the Otto bus as QuestionResult; the activity
 * counts the correct ones, moves on, and hands the score to the result fragment.
 * EventQuestionResult either restarts the quiz with a new pick or closes the screen. The bus is
 * registered only between onResume and onPause.
 */
package cz.solvivel.mystay.ui.activities.question;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.events.EventQuestionResult;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.FragmentQuestion;
import cz.solvivel.mystay.ui.fragments.FragmentResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * mFragmenty holds the question fragments at indices 0 to n-1 and the result fragment at index n,
 * and mMaxQuestion equals n; that n is both the question count and the index of the result
 * fragment.
 */
public class QuestionActivity extends MyStayFragmentActivity {
	/** obsah stránky, zde jsou jednotlivé otázky */
	private MenuPage mMenuPage;
	/** seznam otázek, které se budou zobrazovat */
	private List<Content> mQuestionList;
	/** jednotlivá zobrazení */
	private Fragment[] mFragmenty;
	/** číslo aktuální otázky */
	private int mCurrentQuestion;
	/** celkový počet otázek */
	private int mMaxQuestion;
	/** odpovědi dané v jednotlivých fragmentech */
	private SparseArray<Boolean> mAnswers;
	/** počet správně zodpovězených otázek */
	private int mCorrectAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        int layoutID = MyStayFragmentActivity.getTemplateLayoutId(this, "activity_question", R.layout.activity_question);
        setContentView(layoutID);
        
        //stránku jsme dostali v intentu
        Intent intent = getIntent();
    	// Without a "menu_page" extra, mMenuPage stays null, and onResume then loads nothing.
    	if (intent != null && intent.getExtras() != null) {
    		if (intent.getExtras().containsKey("menu_page")) {
    			mMenuPage = intent.getExtras().getParcelable("menu_page");
    		}
    	}
    	
    	// Both collections are created before any resume can call updateUI or deliver bus events.
    	mAnswers = new SparseArray<Boolean>();
    	mQuestionList = new ArrayList<Content>();
    	
        //nastavime nazev stranky
        TextView mTextTitle = (TextView) findViewById (R.id.textTitle);
        if (mTextTitle != null && mMenuPage != null) {
        	mTextTitle.setText(mMenuPage.title);
        }
        
        // Both controls lead to onClick, which finishes the screen with a FINISH result.
        setOnClick(R.id.iconLeft, this);
        setOnClick(R.id.znak, this);
        
        styleFont();
    }
    
    
    @Override
	protected void onResume() {
		super.onResume();
		// Registration is paired with unregister in onPause, so answers are delivered only while
		// this screen is in the foreground.
		BusProvider.getInstance().register(this);
		
		if (mMenuPage != null) {
			setBg();
			// This runs on every resume; initFragments does not add fragments again once they
			// exist, so resuming shows the current question without duplicating anything.
			updateUI();
		}
	}



	@Override
	protected void onPause() {
		super.onPause();
		 BusProvider.getInstance().unregister(this);
	}


    
    @Override
	public ImageView getBgImageView() {
		return (ImageView) findViewById(R.id.bg);
	}


    /** náhodně vybere nejvýše max otázek ze seznamu (vybrané ze seznamu odebírá) */
    public void selectQuestions(List<Content> list, int max) {
    	// The picked items are removed from the caller's list. For example, with 15 items and max
    	// 10, ten are taken in random order and 5 remain; with 4 items, all 4 are taken.
    	Random r= new Random();
    	
    	if (mQuestionList == null) {
    		mQuestionList = new ArrayList<Content>();
    	}
    	mQuestionList.clear();
    	// An empty source leaves mQuestionList empty.
    	if (list.size() > 0) {
    		int c = 0;
    		while (c < max && !list.isEmpty()) {
    			int sz = list.size();
    			int idx = r.nextInt(sz);
    			Content obj = list.remove(idx);
    			mQuestionList.add(obj);
    			c++;
    		}
    	}
    }
    
    /**
     * If the fragment manager already holds fragments, they are not added again; a re-created
     * screen (e.g. after rotation) finds them by tag and goes on with their questions.
     */
    public void initFragments(List<Content> listSource) {
    	FragmentManager fm = getSupportFragmentManager();
    	List<Fragment> fmList = fm.getFragments();
    	
    	// Fragments already in the manager mean the screen was re-created, for example after
    	// rotation.
    	if (fmList != null && fmList.size() > 0) {
    		//obsazeno
    		// najdu frgament a provedu updateUI
    		if (mFragmenty == null) {
    			// The array is sized by how many fragments the manager holds, and mMaxQuestion is
    			// one less because the last slot is the result fragment.
    			mFragmenty = new Fragment[fmList.size()];
    			for (int i = 0; i < mFragmenty.length; i++) {
    				mFragmenty[i] = fm.findFragmentByTag("F:" + i);
    			}
    			mMaxQuestion = mFragmenty.length - 1;
    		}
    	} else {
    		//neobsazeno ... vytvorim fragmenty
    		// vytvorim pole
    		if (mQuestionList == null || mQuestionList.size() == 0) {
    			selectQuestions(listSource, 10);
    		}
    		// The extra slot is for the result fragment.
    		int count = mQuestionList.size() + 1;
        	if (mFragmenty == null) {
        		mFragmenty = new Fragment[count];
        	}
        	// For example, 10 questions give indices 0 to 9, with the result at 10 and
        	// mMaxQuestion equal to 10.
        	mMaxQuestion = mQuestionList.size();
        	mCurrentQuestion = 0;
        	mCorrectAnswers = 0;
        	
        	//naplnim pole z datovych tabulek
        	int i;
        	for (i=0; i<mQuestionList.size(); i++) {
        		// Each question fragment gets its own index and the total, so it can report its
        		// position back in a QuestionResult.
        		mFragmenty[i] = FragmentQuestion.newInstance(mQuestionList.get(i), i, mMaxQuestion);
        	}
    		mFragmenty[mQuestionList.size()] = FragmentResult.newInstance();
    		
    		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        	// The condition is <= rather than <, so the result fragment is added too.
        	for (i=0; i <= mQuestionList.size(); i++) {
        		// updateQuestions and a re-created screen find the fragments again by these
        		// "F:" + index tags, so they must stay in step.
        		String tag = "F:" + i;
        		transaction.add(R.id.container, mFragmenty[i], tag);
        	}
        	
        	// The commit is asynchronous; the showFragment transaction that updateUI queues right
        	// afterwards runs after this one.
        	transaction.commit();
    	}
    }
    
    /**
     * Makes a new random pick and loads it into the existing question fragments by tag. Only
     * indices below the new pick's size are updated, and the number of fragments does not change.
     */
    public void updateQuestions(List<Content> listSource) {
    	mQuestionList.clear();
    	selectQuestions(listSource, 10);
    	List<Content> list = mQuestionList;
    	FragmentManager fm = getSupportFragmentManager();
    	for (int i=0; i<list.size(); i++) {
    		String tag = "F:" + i;
    		FragmentQuestion frag = (FragmentQuestion) fm.findFragmentByTag(tag);
    		if (frag != null) {
    			frag.updateQuestionUI(list.get(i));
    		}
    	}
    }
    
    /** zobrazí zadaný fragment */
    public void showFragment(int visibleFragment) {
    	// An index at or past the end of the array is ignored.
    	if (mFragmenty != null && visibleFragment < mFragmenty.length) {
    		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		for (int i=0; i< mFragmenty.length; i++) {
    			// Null slots are skipped, since the tag lookup after re-creation can return null.
    			if (mFragmenty[i] != null) {
    				if (i == visibleFragment) {
    					transaction.show(mFragmenty[i]);
    				} else {
    					transaction.hide(mFragmenty[i]);
    				}
    			}
    		}
    		transaction.commit();
    	}
    }
    
    @Override
    public void onReceiveBroadcast(Intent intent) {
    	// Any broadcast reloads the questions and shows the current one.
    	updateUI();
    }
    
    public void updateUI() {
    	if (mMenuPage != null) {
    		DatabaseHelper dbCtx = DatabaseManager.getHelper();
    		
	    		List<Content> list = dbCtx.loadContentListByParent(mMenuPage.id_link);
	
		    	if (list != null && list.size() > 0) {
		    		initFragments(list);
		    		// Showing mCurrentQuestion returns the user to the question they were on.
		    		showFragment(mCurrentQuestion);
		    	}
    	}

    	styleFont();
    }

	@Override
	public void onClick(View v) {
		int i = v.getId();
		// Both header controls close the screen and pass FINISH=true back to the caller.
		if (i == R.id.znak || i == R.id.iconLeft) {
			Intent resultData = new Intent();
			resultData.putExtra("FINISH", true);
			setResult(RESULT_OK, resultData);
			finish();
		}
	}

	/** An answer from FragmentQuestion: stores it, shows the next question, after the last one the score. */
	@Subscribe
	public void onQuestionResult(QuestionResult result) {
		// Answers are keyed by position, so answering the same question again overwrites the old
		// answer. That is why the correct count is rebuilt from scratch rather than incremented.
		mAnswers.put(result.getPosition(), result.isCorrect());
		mCorrectAnswers = 0;
		for (int i=0; i<mAnswers.size(); i++) {
			if (mAnswers.valueAt(i)) {
				mCorrectAnswers++;
			}
		}
		mCurrentQuestion = result.getPosition() + 1;
		// For example, with mMaxQuestion 10, the answer at position 9 makes mCurrentQuestion 10.
		// The score then goes to the result fragment at index 10, which is shown next.
		if (mCurrentQuestion >= mMaxQuestion) {
			((FragmentResult) mFragmenty[mMaxQuestion]).setScore(mCorrectAnswers, mMaxQuestion);
		}
		showFragment(mCurrentQuestion);
	}

	/** The buttons of FragmentResult: again with a new pick of questions, or close. */
	@Subscribe
	public void onEventQuestionResult(EventQuestionResult event) {
		if (event.mOperation == EventQuestionResult.ResultOperation.ResultAgain) {
			// The content is reloaded from the database because selectQuestions removes items from
			// the list it is given.
			updateQuestions(DatabaseManager.getHelper().loadContentListByParent(mMenuPage.id_link));
			mAnswers.clear();
			mCorrectAnswers = 0;
			mCurrentQuestion = 0;
			showFragment(mCurrentQuestion);
		} else if (event.mOperation == EventQuestionResult.ResultOperation.ResultClose) {
			// Closing this way sets no result, unlike onClick.
			finish();
		}
	}
	
	
	
}
