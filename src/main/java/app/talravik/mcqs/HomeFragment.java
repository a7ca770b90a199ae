/*
 * Builds the home tab from data already on the phone and keeps it current with the host activity's
 * shared sync. Views are looked up once in onViewCreated and kept in fields. Every paint method
 * reads Prefs and Store afresh, so a repaint after a sync, a pull to refresh or the host's Reload
 * callback rebuilds the rows from scratch. The question feed and the contributor check run through
 * Bg.io and come back with Bg.ui, each guarded by isAdded because the fragment may be gone by
 * then. The host must be a MainActivity, since host() casts to it.
 */
package app.talravik.mcqs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home tab: sync status, search, subjects, the resume link and the latest questions. */
public class HomeFragment extends Fragment {

  /**
   * Kept so paint() can rewrite the sync line without a fresh lookup; paint() does nothing while
   * it is null.
   */
  private TextView status;
  private LinearLayout feed;
  /**
   * write and join are alternatives: role() shows exactly one of them, decided by the stored
   * contributor flag.
   */
  private View write;
  private View join;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup c, @Nullable Bundle b) {
    return inflater.inflate(R.layout.fragment_home, c, false);
  }

  @Override
  public void onViewCreated(@NonNull View root, @Nullable Bundle saved) {
    status = root.findViewById(R.id.status);
    feed = root.findViewById(R.id.feed);
    write = root.findViewById(R.id.write);
    join = root.findViewById(R.id.join);
    // Painted first from the links the last sync saved in Prefs, and again after a pull to refresh
    // or a sync update.
    paintSocial(root.findViewById(R.id.social));

    SwipeRefreshLayout refresh = root.findViewById(R.id.refresh);
    // Pull to refresh hands a callback to the shared sync, and finishSync runs it once the sync
    // ends. It stops the spinner and repaints the status, links and feed, unless the fragment was
    // detached meanwhile.
    refresh.setOnRefreshListener(() -> host().syncNow(() -> {
      if (!isAdded()) return;
      refresh.setRefreshing(false);
      paint();
      paintSocial(root.findViewById(R.id.social));
      loadFeed();
    }));
    // The sync button turns the spinner on itself, since no swipe did, and repaints the status and
    // feed when the sync finishes.
    root.findViewById(R.id.sync).setOnClickListener(v -> {
      refresh.setRefreshing(true);
      host().syncNow(() -> {
        if (!isAdded()) return;
        refresh.setRefreshing(false);
        paint();
        loadFeed();
      });
    });

    // Opens the contribution page of the saved backend in a browser; role() makes this visible
    // only to non-contributors.
    join.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
        android.net.Uri.parse(Prefs.base(requireContext()) + "/contribute"))));
    write.setOnClickListener(v -> startActivity(new Intent(requireContext(), ComposeActivity.class)));

    EditText q = root.findViewById(R.id.q);
    // Any editor action with non-empty trimmed text opens a search on the stack screen. Empty text
    // is still consumed by returning true, so nothing else handles the action.
    q.setOnEditorActionListener((v, act, e) -> {
      String s = q.getText().toString().trim();
      if (s.isEmpty()) return true;
      startActivity(new Intent(requireContext(), StackActivity.class)
          .putExtra("kind", "mcqs").putExtra("q", s).putExtra("title", "Search"));
      return true;
    });

    paint();
    loadFeed();
    paintSubjects(root.findViewById(R.id.subjects));
    paintResume(root.findViewById(R.id.resume));

    // Ask the server whether this account may contribute.
    refreshRole();

    // Registers this fragment as the host's single Reload listener. The host calls it at the
    // start, at each progress step and at the end of a sync, so the status line and lists follow
    // the sync as it runs.
    host().listen(() -> {
      if (!isAdded()) return;
      paint(); loadFeed(); paintSocial(root.findViewById(R.id.social));
      paintSubjects(root.findViewById(R.id.subjects));
      paintResume(root.findViewById(R.id.resume));
    });

  }

  /**
   * The listener captures root and reaches requireContext through the paint methods, so it is
   * dropped together with the view.
   */
  @Override public void onDestroyView() {
    // Stop receiving sync updates once the view is gone.
    if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).listen(null);
    super.onDestroyView();
  }
  /**
   * Repaints the status and the buttons on return to the tab, picking up a contributor flag that
   * changed while away.
   */
  @Override public void onResume() { super.onResume(); paint(); role(); }

  /** Ask who we are, in the background, and show the writing button or the join
      prompt once the answer is known. */
  private void refreshRole() {
    // An empty token means signed out, so no network call is made.
    if (Prefs.token(requireContext()).isEmpty()) {
      // Signed out: clear any contributor flag, then show the join prompt.
      Prefs.on(requireContext(), "contributor", false);
      role();
      return;
    }
    // The context is taken on the main thread because requireContext throws if the fragment is
    // detached by the time the background task runs.
    Context ctx = requireContext();
    Bg.io(() -> {
      try {
        JSONObject me = Net.me(ctx);
        Prefs.on(ctx, "contributor", me.optBoolean("contributor"));
        // Remember the name the server reports, if any.
        if (!me.optString("name").isEmpty()) Prefs.set(ctx, "name", me.optString("name"));
      } catch (Exception ignored) {}
      Bg.ui(() -> { if (isAdded()) role(); });
    });
  }

  private void role() {
    // Both are null until onViewCreated has run.
    if (write == null || join == null) return;
    boolean contributor = Prefs.on(requireContext(), "contributor");
    write.setVisibility(contributor ? View.VISIBLE : View.GONE);
    join.setVisibility(contributor ? View.GONE : View.VISIBLE);
  }

  private void paint() {
    if (status == null || !isAdded()) return;
    MainActivity act = host();
    // Shows the sync label while a sync runs or once one has set a label; otherwise the local
    // count, such as "240 questions on this phone" when no sync has run since the host was
    // created.
    status.setText(act.syncing || !act.syncLabel.isEmpty() ? act.syncLabel
      : Store.count(requireContext()) + " questions on this phone");
  }

  /** Show a link back to the last reading position. */
  private void paintResume(TextView resume) {
    if (resume == null || !isAdded()) return;
    String title = Prefs.get(requireContext(), "last_title", "");
    int have = Store.count(requireContext());
    // The link is hidden when no reading position was saved or the store is empty, for example
    // after a bank change wipes it.
    if (title.isEmpty() || have == 0) { resume.setVisibility(View.GONE); return; }
    resume.setVisibility(View.VISIBLE);
    resume.setText("Continue \u00b7 " + title);
    // Every saved key is read when the link is tapped, not when it is painted, so the link follows
    // the latest position.
    resume.setOnClickListener(v -> host().openReader(
        Prefs.get(requireContext(), "last_kind", "bank"),
        Prefs.get(requireContext(), "last_cat", ""),
        Prefs.get(requireContext(), "last_topic", ""),
        Prefs.get(requireContext(), "last_q", ""),
        parseIndex(Prefs.get(requireContext(), "last_index", "0")), title));
  }
  /**
   * A missing or malformed saved index, such as "" or "x", starts the reader at 0 instead of
   * throwing.
   */
  private int parseIndex(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }

  private void paintSubjects(@Nullable LinearLayout row) {
    if (row == null || !isAdded()) return;
    row.removeAllViews();
    int shown = 0;
    // Categories with no questions get no chip, and at most twelve chips are added. shown counts
    // only chips actually added, so empty categories do not use up places.
    for (Store.Cat c : Store.categories(requireContext())) {
      if (c.count <= 0) continue;
      TextView chip = new TextView(requireContext());
      chip.setText(c.name);
      chip.setTextSize(13);
      chip.setTextColor(requireContext().getColor(R.color.pine));
      chip.setBackgroundResource(R.drawable.bg_card);
      chip.setPadding(dp(12), dp(8), dp(12), dp(8));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.setMarginEnd(dp(8));
      chip.setLayoutParams(lp);
      chip.setOnClickListener(v -> startActivity(new Intent(requireContext(), StackActivity.class)
          .putExtra("kind", "topics").putExtra("cat", c.slug).putExtra("title", c.name)));
      row.addView(chip);
      shown++;
      if (shown >= 12) break;
    }
  }

  private void paintSocial(LinearLayout row) {
    // The row is cleared on every call so that repeated paints do not stack duplicate chips; the
    // FOLLOW lead always comes first.
    row.removeAllViews();
    TextView lead = new TextView(requireContext());
    lead.setText("FOLLOW");
    lead.setTextSize(11);
    lead.setTextColor(requireContext().getColor(R.color.muted));
    lead.setPadding(8, 0, 12, 0);
    row.addView(lead);
    try {
      // Missing links default to an empty array. A malformed entry ends the loop through the
      // catch, keeping the chips already added.
      JSONArray links = new JSONArray(Prefs.get(requireContext(), "social", "[]"));
      for (int i = 0; i < links.length(); i++) {
        JSONObject o = links.getJSONObject(i);
        String url = o.optString("url");
        // Only URLs starting with http get a chip.
        if (!url.startsWith("http")) continue;
        TextView chip = new TextView(requireContext());
        // Chip text falls back from label to platform to Link.
        chip.setText(o.optString("label", o.optString("platform", "Link")));
        chip.setTextSize(12);
        chip.setTextColor(requireContext().getColor(R.color.pine));
        chip.setPadding(18, 8, 18, 8);
        chip.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))));
        row.addView(chip);
      }
    } catch (Exception ignored) {}
  }

  /**
   * Reads the whole store off the main thread, then hands both the full list and its newest part
   * to paintFeed.
   */
  private void loadFeed() {
    Context ctx = requireContext();
    Bg.io(() -> {
      List<Store.Mcq> all = Store.questions(ctx, "", "", "", false);
      List<Store.Mcq> recent = new ArrayList<>(all);
      // Reversing a copy puts the end of Store's order first and leaves all untouched for the
      // index lookup. With 30 questions, the feed shows positions 29 down to 18.
      Collections.reverse(recent);
      if (recent.size() > 12) recent = recent.subList(0, 12);
      final List<Store.Mcq> show = recent;
      Bg.ui(() -> { if (isAdded()) paintFeed(all, show); });
    });
  }

  private void paintFeed(List<Store.Mcq> all, List<Store.Mcq> show) {
    feed.removeAllViews();
    if (show.isEmpty()) {
      TextView none = new TextView(requireContext());
      none.setText("Sync to bring the questions onto this phone.");
      none.setTextColor(requireContext().getColor(R.color.muted));
      feed.addView(none);
      return;
    }
    for (Store.Mcq m : show) {
      int idx = 0;
      // Finds the card's position in the full list by id. With no match idx stays 0, and with
      // duplicate ids the last match wins.
      for (int i = 0; i < all.size(); i++) if (all.get(i).id == m.id) idx = i;
      LinearLayout card = new LinearLayout(requireContext());
      card.setOrientation(LinearLayout.VERTICAL);
      card.setBackgroundResource(R.drawable.bg_card);
      int pad = dp(14);
      card.setPadding(pad, pad, pad, pad);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.bottomMargin = dp(12);
      card.setLayoutParams(lp);

      TextView meta = new TextView(requireContext());
      String where = (m.categoryName != null ? m.categoryName : "");
      // Builds "CATEGORY  /  TOPIC". A null category leaves the topic behind a leading separator.
      if (m.topicName != null && !m.topicName.isEmpty()) where += "  /  " + m.topicName;
      meta.setText(where.toUpperCase());
      meta.setTextSize(11);
      meta.setTextColor(requireContext().getColor(R.color.muted));
      card.addView(meta);

      TextView question = new TextView(requireContext());
      question.setText(m.question);
      question.setTextSize(18);
      question.setTypeface(Typeface.SERIF);
      question.setTextColor(requireContext().getColor(R.color.ink));
      question.setPadding(0, dp(8), 0, dp(4));
      card.addView(question);

      // The options are not shown here; a tap opens the question in the reader.
      TextView hint = new TextView(requireContext());
      hint.setText("Tap to practice");
      hint.setTextSize(13);
      hint.setTextColor(requireContext().getColor(R.color.pine));
      card.addView(hint);

      // Credit the contributor, if there is one.
      if (m.contributor != null && !m.contributor.isEmpty()) {
        TextView who = new TextView(requireContext());
        who.setText(m.contributor);
        who.setTextSize(12);
        who.setTextColor(requireContext().getColor(R.color.muted));
        who.setPadding(0, dp(8), 0, 0);
        card.addView(who);
      }

      final int open = idx;
      // Opens the unfiltered bank at the position found above, so the tap lands on this question
      // inside All MCQs.
      card.setOnClickListener(v -> host().openReader("bank", "", "", "", open, "All MCQs"));
      feed.addView(card);
    }
  }

  /**
   * Converts dp to pixels for this screen; at density 2.0, dp(14) gives 28.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  /**
   * Throws if the fragment is detached, or if the activity is not a MainActivity.
   */
  private MainActivity host() { return (MainActivity) requireActivity(); }
}
