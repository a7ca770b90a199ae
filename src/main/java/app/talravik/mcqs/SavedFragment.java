/*
 * Lists the bookmarked questions and rebuilds them on every resume, so bookmarks toggled on other
 * screens show up on return. onResume loads the saved questions from Store, puts a slide show row
 * first when there are any, adds one row per question, and passes the rows to Rows.show with an
 * empty-state message.
 */
package app.talravik.mcqs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** The bookmarks list, with a slide show row on top. */
public class SavedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        return inflater.inflate(R.layout.fragment_list, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view == null) return;

        // Empty category, topic and search with the last flag set is the same call
        // SlideActivity.load makes for the "saved" kind, so both screens work on the same list.
        List<Store.Mcq> all = Store.questions(requireContext(), "", "", "", true);
        List<Rows.Row> rows = new ArrayList<>();

        // The slide show sits at the top of the list.
        if (!all.isEmpty()) {
            Rows.Row show = new Rows.Row();
            show.title = "Slide show";
            show.sub = "Timed pass of every bookmark";
            show.click = v -> startActivity(new Intent(requireContext(), SlideActivity.class)
                    .putExtra("kind", "saved")
                    .putExtra("title", "Bookmarks"));
            rows.add(show);
        }

        for (int i = 0; i < all.size(); i++) {
            Store.Mcq mcq = all.get(i);
            Rows.Row row = new Rows.Row();
            row.kicker = mcq.categoryName;
            row.title = mcq.question;
            row.sub = mcq.contributor;
            // The captured value is the question's position in the bookmark list, not in rows, so
            // the slide show row above does not shift which question the reader opens.
            final int start = i;
            row.click = v -> ((MainActivity) requireActivity())
                    .openReader("saved", "", "", "", start, "Saved");
            rows.add(row);
        }

        TextView empty = view.findViewById(R.id.empty);
        empty.setText("Tap the bookmark icon on a question. Signed-in saves also sync with the site.");
        Rows.show(view.findViewById(R.id.list), empty, rows);
    }
}
