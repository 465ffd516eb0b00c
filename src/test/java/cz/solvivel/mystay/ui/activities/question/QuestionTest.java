/*
 * Plays the quiz screen under Robolectric. openQuiz reloads content, builds QuestionActivity
 * through an ActivityController for the Question page, and keeps both in fields the helpers read.
 * shown idles the looper and returns the one visible fragment; tap, click and text all act on it,
 * so they reach whichever question or result is current. tearDown destroys the controller before
 * AppHost.reset. The phone turning is simulated with recreate, after which quiz must be re-read
 * from the controller.
 */
package cz.solvivel.mystay.ui.activities.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.models.Question;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.fragments.FragmentQuestion;
import cz.solvivel.mystay.ui.fragments.FragmentResult;
import cz.solvivel.mystay.update.UpdateThread;

/** The quiz shows its questions one by one, reveals the answers, scores them, runs again and closes. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

    /**
     * Set by openQuiz; tearDown dereferences it, so every test has to call openQuiz first.
     */
    private ActivityController<QuestionActivity> controller;
    private QuestionActivity quiz;

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy(); // off the bus, as when the screen goes away
        AppHost.reset();
    }

    @Test
    public void answersAreRevealedAndScoredThenAgainAndClose() throws Exception {
        openQuiz();
        ListView answers = shown().getView().findViewById(R.id.listOtazky);
        // A wrong tap marks its own row wrong and reveals the answers. Every row rebuilt from the
        // adapter must show the correct mark exactly when its Question is correct.
        View wrong = tap(false);
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.imageWrong).getVisibility());
        for (int i = 0; i < answers.getCount(); i++) {
            View row = answers.getAdapter().getView(i, null, answers);
            boolean correct = ((Question) answers.getItemAtPosition(i)).correct;
            assertEquals(correct ? View.VISIBLE : View.GONE, row.findViewById(R.id.imageCorrect).getVisibility());
        }
        click(R.id.btnNext);
        // The counter shows the second of two questions; one wrong and one right answer end with
        // 1/2 on the result fragment.
        assertEquals("2/2", text(R.id.textOtazkaCislo));
        tap(true);
        click(R.id.btnNext);
        assertTrue(shown() instanceof FragmentResult);
        assertEquals("1/2", text(R.id.textResult));

        click(R.id.btnAgain);
        // Again must bring back the first question's fragment, tagged F:0, with the counter reset
        // to 1/2.
        assertEquals("F:0", shown().getTag());
        assertEquals("1/2", text(R.id.textOtazkaCislo));
        click(R.id.btnNext);
        click(R.id.btnNext);
        // Next is allowed without an answer, so two clicks reach the result, where close finishes
        // the activity.
        click(R.id.btnClose);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void nextWithoutAnAnswerCountsAsWrongAlsoAfterAgain() throws Exception {
        openQuiz();
        tap(true);
        click(R.id.btnNext);
        tap(true);
        click(R.id.btnNext);
        // Both answers right give 2/2. After Again, skipping both questions gives 0/2, so the
        // score restarts and an unanswered question counts as wrong.
        assertEquals("2/2", text(R.id.textResult));

        click(R.id.btnAgain);
        click(R.id.btnNext);
        click(R.id.btnNext);
        assertEquals("0/2", text(R.id.textResult));
    }

    @Test
    public void aRevealedWrongAnswerDrawnOnTheRightAnswersRowShowsNoMark() throws Exception {
        openQuiz();
        View right = tap(true);
        ListView answers = shown().getView().findViewById(R.id.listOtazky);
        for (int i = 0; i < answers.getCount(); i++) {
            if (!((Question) answers.getItemAtPosition(i)).correct) {
                // Each wrong answer's row is built over the right answer's row as convertView, so
                // a reused row must drop the correct mark.
                assertEquals(View.GONE, answers.getAdapter().getView(i, right, answers).findViewById(R.id.imageCorrect).getVisibility());
            }
        }
    }

    @Test
    public void turnedQuizKeepsItsQuestionsAndShowsOneAtATime() throws Exception {
        openQuiz();
        String first = text(R.id.textOtazkaNadpis);
        tap(true);
        click(R.id.btnNext);
        // recreate rebuilds the activity as a configuration change does, and the old quiz instance
        // is no longer the one on screen.
        controller.recreate(); // e.g. the phone turned
        quiz = controller.get();
        // The heading read before answering must be the same after the recreate.
        assertEquals(first, text(R.id.textOtazkaNadpis));
        tap(true);
        click(R.id.btnNext);
        tap(false);
        click(R.id.btnNext);
        assertEquals("1/2", text(R.id.textResult));
    }

    /** Syncs with the hotel server, then opens the quiz page as its page button does. */
    private void openQuiz() throws Exception {
        AppHost.reload();
        MenuPage page = DatabaseManager.getHelper().loadPageByType(false, MenuPage.PageType.Question);
        controller = Robolectric.buildActivity(QuestionActivity.class,
                new Intent(AppHost.app(), QuestionActivity.class).putExtra("menu_page", page)).setup();
        quiz = controller.get();
    }

    /** The one fragment the quiz shows. */
    private Fragment shown() {
        // Idling applies pending fragment transactions first. Null entries are skipped, and the
        // assert inside fails as soon as a second visible fragment is found.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = null;
        for (Fragment f : quiz.getSupportFragmentManager().getFragments()) {
            if (f != null && !f.isHidden()) {
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }

    /** Taps a right or a wrong answer of the shown question; returns its row as the list now shows it. */
    private View tap(boolean right) {
        ListView answers = ((FragmentQuestion) shown()).getView().findViewById(R.id.listOtazky);
        for (int i = 0; i < answers.getCount(); i++) {
            // Takes the first row whose correctness matches right. The row is built again after
            // the click, so it reflects the revealed state, not the view passed to the click.
            if (((Question) answers.getItemAtPosition(i)).correct == right) {
                answers.performItemClick(answers.getAdapter().getView(i, null, answers), i, i);
                return answers.getAdapter().getView(i, null, answers);
            }
        }
        // Reached only when the current question has no answer of the requested kind.
        throw new AssertionError("no such answer");
    }

    private void click(int id) {
        shown().getView().findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }
}
