/*
 * Tests of the list screens reached from MainActivity: the All tab's sections, posts and articles,
 * the Jobs tab's apply links, and the More menu with its bookmarks list. Rows are read as
 * "kicker|title" through row(), and taps are checked through the next started activity or the
 * latest toast.
 */
package app.talravik.mcqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTest {

    @Test
    public void theAllTabOpensSectionsPostsAndLeavesAsArticles() throws Exception {
        String address = serve().address();
        MainActivity main = launch();
        tab(main, R.id.nav_all);
        RecyclerView all = main.findViewById(R.id.list);
        // Row 0 is the Exam news section, and row 5's second line reads "2 lines".
        assertEquals("Section|Exam news", row(all, 0));
        assertEquals("2 lines", text(sub(all, 5)));
        click(all, 0);
        // The section opens a StackActivity of posts. The first post is dated in its kicker, and
        // its second line is 91 characters long.
        StackActivity posts = Robolectric.buildActivity(StackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = rows(posts);
        assertEquals("2026-12-01|Entry test dates out", row(list, 0));
        assertEquals(91, text(sub(list, 0)).length());
        click(list, 0);
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, shadowOf(posts).getNextStartedActivity()).setup().get();
        // A post with a link shows a "Read" button that opens that link.
        assertEquals("Read", text(article.findViewById(R.id.open)));
        article.findViewById(R.id.open).performClick();
        assertEquals("https://example.org/news/dates", shadowOf(article).getNextStartedActivity().getDataString());

        // Row 6 is Admissions. Its first entry opens an article whose button reads "Apply" and
        // whose meta gives the closing day.
        click(all, 6);
        StackActivity admissions = Robolectric.buildActivity(StackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        click(rows(admissions), 0);
        article = Robolectric.buildActivity(ArticleActivity.class, shadowOf(admissions).getNextStartedActivity()).setup().get();
        assertEquals("Apply", text(article.findViewById(R.id.open)));
        assertEquals("Closes 31 January", text(article.findViewById(R.id.meta)));

        // Row 7 opens the site's vacancies page, and row 8 opens the saved list.
        click(all, 7);
        assertEquals(address + "/vacancies", shadowOf(main).getNextStartedActivity().getDataString());
        click(all, 8);
        assertEquals("saved", shadowOf(main).getNextStartedActivity().getStringExtra("kind"));
    }

    @Test
    public void theJobsTabOpensApplyLinks() throws Exception {
        serve();
        MainActivity main = launch();
        tab(main, R.id.nav_jobs);
        RecyclerView jobs = main.findViewById(R.id.list);
        // The first job has an employer kicker, a last date and an apply link.
        assertEquals("City College|Lab assistant", row(jobs, 0));
        assertEquals("Last date 2027-01-15", text(sub(jobs, 0)));
        // The second job shows only its place, and it has no link, so tapping it shows a toast.
        assertEquals("Town hall", text(sub(jobs, 1)));
        click(jobs, 0);
        assertEquals("https://example.org/jobs/lab-assistant", shadowOf(main).getNextStartedActivity().getDataString());
        click(jobs, 1);
        assertEquals("No apply link on this job yet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreListsEverySectionAndBookmarksListTheirQuestions() throws Exception {
        serve();
        MainActivity main = launch();
        main.findViewById(R.id.nav_more).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) labels.add(menu.getItemAtPosition(i));
        // The More menu's labels must match this exact order.
        assertEquals(List.of("Bookmarks", "Daily dose", "Quick quiz", "Exam news", "Papers", "Notes",
                "One-line GK", "Admissions", "Banks", "Sync"), labels);
        // Pairs of menu label and expected "kind" extra, read two at a time.
        String[] kinds = {"Exam news", "posts", "Papers", "papers", "Notes", "notes", "One-line GK", "gk"};
        for (int i = 0; i < kinds.length; i += 2) {
            more(main, kinds[i]);
            assertEquals(kinds[i + 1], shadowOf(main).getNextStartedActivity().getStringExtra("kind"));
        }
        more(main, "Sync");
        // Sync refreshes syncLabel to an up-to-date message.
        assertTrue(main.syncLabel.startsWith("Up to date"));

        more(main, "Bookmarks");
        RecyclerView saved = main.findViewById(R.id.list);
        // With nothing bookmarked, the empty view is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
        Store.toggle(app, 104);
        Store.toggle(app, 110);
        // After two bookmarks the list has three rows. Row 0 opens the saved set, and row 2 opens
        // the reader at index 1 of that set, the Rome question.
        more(main, "Bookmarks");
        saved = main.findViewById(R.id.list);
        assertEquals(3, saved.getAdapter().getItemCount());
        click(saved, 0);
        assertEquals("saved", shadowOf(main).getNextStartedActivity().getStringExtra("kind"));
        click(saved, 2);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(1, reader.getIntExtra("index", -1));
        ReaderActivity read = Robolectric.buildActivity(ReaderActivity.class, reader).setup().get();
        settle();
        assertEquals("Which city was the centre of the Roman Empire?", text(page(read).findViewById(R.id.question)));
    }
}
