/*
 * Turns a list of Row values into tappable cards in a RecyclerView. show attaches a vertical
 * linear layout manager when none is set, shows the empty-state text only for an empty list, and
 * installs a new Adapter. The adapter inflates item_row through Holder, which looks up the three
 * text views once. Binding copies one row's strings and click action onto a reused view.
 */
package app.talravik.mcqs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the list cards: each row maps to a click.
 */
public final class Rows {

    private Rows() {}

    /**
     * Holds one card's text and tap action; the strings start empty so unset fields bind as blank
     * text.
     */
    public static class Row {
        public String kicker = "";
        public String title = "";
        public String sub = "";
        public View.OnClickListener click;
    }

    public static void show(RecyclerView list, TextView empty, List<Row> rows) {
        // A manager is only created when missing, so calling show again keeps the one already
        // attached.
        if (list.getLayoutManager() == null) {
            list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        }
        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        // Each call installs a fresh adapter, so the whole list is rebuilt rather than updated in
        // place.
        list.setAdapter(new Adapter(rows));
    }

    private static final class Adapter extends RecyclerView.Adapter<Holder> {
        private final List<Row> rows;

        Adapter(List<Row> rows) { this.rows = rows == null ? new ArrayList<>() : rows; }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Row row = rows.get(position);
            holder.kicker.setText(row.kicker);
            // A null or empty kicker is hidden entirely, so the card shows no blank line above the
            // title.
            holder.kicker.setVisibility(row.kicker == null || row.kicker.isEmpty()
                    ? View.GONE : View.VISIBLE);
            holder.title.setText(row.title);
            holder.sub.setText(row.sub);
            holder.sub.setVisibility(row.sub == null || row.sub.isEmpty()
                    ? View.GONE : View.VISIBLE);
            // Set on every bind because holders are reused; a null click clears whatever listener
            // the previous row left on this view.
            holder.itemView.setOnClickListener(row.click);
        }

        @Override
        public int getItemCount() { return rows.size(); }
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        final TextView kicker;
        final TextView title;
        final TextView sub;

        Holder(View view) {
            super(view);
            kicker = view.findViewById(R.id.kicker);
            title = view.findViewById(R.id.title);
            sub = view.findViewById(R.id.sub);
        }
    }
}
