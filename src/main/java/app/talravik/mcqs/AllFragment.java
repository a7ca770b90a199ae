/*
 * Builds the hub list from scratch on every resume and whenever MainActivity calls the registered
 * listener. Desk rows from Store come first, in Store's order. Fixed rows follow for the daily
 * reader, the quiz, four saved-item types with live counts, the site's banks page and bookmarks.
 * Each row's click calls back into MainActivity or opens a browser. The finished list goes to
 * Rows.show together with the empty-state view. The listener is registered in onResume and cleared
 * in onDestroyView.
 */
package app.talravik.mcqs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class AllFragment extends Fragment {

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inflater.inflate(R.layout.fragment_list, c, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        paint();
        // Let the host trigger a repaint while this list is shown.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).listen(this::paint);
    }

    @Override
    public void onDestroyView() {
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).listen(null);
        super.onDestroyView();
    }

    private void paint() {
        View view = getView();
        // The host may call paint after the view is gone, so it returns early without a view or
        // while detached.
        if (view == null || !isAdded()) return;
        MainActivity host = (MainActivity) requireActivity();
        List<Rows.Row> rows = new ArrayList<>();

        for (Store.Desk d : Store.desks(requireContext())) {
            // Each desk row's click captures its own d, so tapping opens that desk's posts.
            Rows.Row row = new Rows.Row();
            // Only desk rows carry the "Section" kicker. Rows added through add leave it unset.
            row.kicker = "Section";
            row.title = d.title;
            row.sub = d.blurb;
            row.click = v -> host.openPosts(d);
            rows.add(row);
        }

        // Today's dose, read on the phone.
        add(rows, "Daily dose", "Today’s set, on this phone", v ->
                host.openReader("daily", "", "", "", 0, "Today’s dose"));

        // Phone-side quiz of mixed questions.
        add(rows, "Quick quiz", "10 mixed questions, then your score", v ->
                host.startQuiz("", "Quick quiz"));

        // Rows show counts; an empty one says how to fill it.
        add(rows, "Past papers", countLabel("papers", "paper"), v -> host.openLeaves("papers", "Past papers"));
        // Each count is read from Store on every paint, so a sync is reflected on the next
        // repaint.
        add(rows, "Notes", countLabel("notes", "note"), v -> host.openLeaves("notes", "Notes"));
        add(rows, "One-line GK", countLabel("gk", "line"), v -> host.openLeaves("gk", "One-line GK"));
        add(rows, "Admissions", countLabel("admissions", "intake"), v -> host.openLeaves("admissions", "Admissions"));

        add(rows, "Banks", "Post-wise sets on the site", v -> {
            // Opens the browser at the saved base address with "/vacancies" appended.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Prefs.base(requireContext()) + "/vacancies")));
        });
        add(rows, "Bookmarks", "Saved on this phone", v -> host.openReader("saved", "", "", "", 0, "Saved"));

        // The empty text is set before Rows.show, which receives the view to use when the list is
        // empty.
        TextView empty = view.findViewById(R.id.empty);
        empty.setText("Sync from Home. Sections, papers and notes stay on this phone.");
        Rows.show(view.findViewById(R.id.list), empty, rows);
    }

    private String countLabel(String type, String noun) {
        // A count of 0 gives the sync prompt, 1 gives "1 paper", and 3 gives "3 papers".
        int n = Store.leaves(requireContext(), type).size();
        if (n == 0) return "Sync to save these on the phone";
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    private void add(List<Rows.Row> out, String title, String sub, View.OnClickListener click) {
        Rows.Row row = new Rows.Row();
        row.title = title;
        row.sub = sub;
        row.click = click;
        out.add(row);
    }
}
