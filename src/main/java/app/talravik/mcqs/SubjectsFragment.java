/*
 * Shows the subject list, built from Store.categories. Each category becomes a row with its name
 * and question count. The first row of each run of equal group names carries that group as its
 * kicker. paint() runs on every resume and is also passed to MainActivity.listen, so that activity
 * can trigger a redraw; null is passed there when the view is destroyed. Tapping a row opens
 * StackActivity with kind "topics", the category slug and its name.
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

/** Subjects grouped into kicker sections; opening one drills into its topics. */
public class SubjectsFragment extends Fragment {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override public void onResume() {
        super.onResume();
        paint();
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).listen(this::paint);
    }

    @Override public void onDestroyView() {
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).listen(null);
        super.onDestroyView();
    }

    /**
     * Returns early when there is no view or the fragment is detached, since requireContext()
     * throws once the fragment is detached.
     */
    private void paint() {
        View v = getView();
        if (v == null || !isAdded()) return;
        List<Rows.Row> rows = new ArrayList<>();
        // A kicker is set only when the group differs from the previous row's. Groups A, A, B give
        // kickers on rows 1 and 3; a group that reappears later, as in A, B, A, gets a second
        // kicker.
        String lastGroup = "";
        for (Store.Cat c : Store.categories(requireContext())) {
            Rows.Row r = new Rows.Row();
            if (!c.group.equals(lastGroup)) { r.kicker = c.group; lastGroup = c.group; }
            r.title = c.name;
            r.sub = c.count + " questions";
            r.click = x -> startActivity(new Intent(requireContext(), StackActivity.class)
                    .putExtra("kind", "topics").putExtra("cat", c.slug).putExtra("title", c.name));
            rows.add(r);
        }
        TextView empty = v.findViewById(R.id.empty);
        // The hint shows only when no categories exist; otherwise it is cleared.
        empty.setText(rows.isEmpty()
                ? "Fetching subjects\u2026 pull to sync from Home if this stays empty." : "");
        Rows.show(v.findViewById(R.id.list), empty, rows);
    }
}
