/*
 * Shows the jobs stored by the last sync as tappable rows. The rows are rebuilt from Store in
 * every onResume, so a sync run from another tab shows up on return. Each job becomes a Rows.Row,
 * and Rows.show fills the list, with the empty text set just before.
 */
package app.talravik.mcqs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Lists the jobs saved by the last sync. */
public class JobsFragment extends Fragment {
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup c, @Nullable Bundle b) {
    return inflater.inflate(R.layout.fragment_list, c, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    View v = getView();
    if (v == null) return;
    List<Rows.Row> rows = new ArrayList<>();
    for (Store.Job job : Store.jobs(requireContext())) {
      Rows.Row r = new Rows.Row();
      r.kicker = job.org;
      r.title = job.title;
      // The subtitle uses the last date when it is non-empty and falls back to the location.
      r.sub = (job.lastDate != null && !job.lastDate.isEmpty()) ? "Last date " + job.lastDate : job.location;
      r.click = view -> {
        // Only an apply value starting with http opens a browser; anything else shows a toast.
        if (job.apply != null && job.apply.startsWith("http")) {
          startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(job.apply)));
        } else {
          Toast.makeText(requireContext(), "No apply link on this job yet.", Toast.LENGTH_SHORT).show();
        }
      };
      rows.add(r);
    }
    RecyclerView list = v.findViewById(R.id.list);
    TextView empty = v.findViewById(R.id.empty);
    empty.setText("Sync from Home. New jobs land here.");
    Rows.show(list, empty, rows);
  }
}
