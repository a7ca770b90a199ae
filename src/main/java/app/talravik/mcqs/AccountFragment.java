/*
 * Builds the account screen around one stored token: a non-empty token shows the sign-out button
 * and the saved name and email, and an empty one shows the sign-in form. Sign-in and sign-up read
 * the fields on the main thread, run Net.sign on Bg's single worker thread, then post the outcome
 * back to the main thread. Signing in or out recreates the host activity, so onViewCreated runs
 * again and shows the new state. The same screen toggles the reminder flag and switches the site
 * address, which wipes local questions and restarts MainActivity with a sync request.
 */
package app.talravik.mcqs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

public class AccountFragment extends Fragment {

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inflater.inflate(R.layout.fragment_account, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        EditText name = view.findViewById(R.id.name);
        EditText email = view.findViewById(R.id.email);
        EditText password = view.findViewById(R.id.password);
        View form = view.findViewById(R.id.form);
        View out = view.findViewById(R.id.signout);
        TextView who = view.findViewById(R.id.who);

        // Signed-in state comes only from whether the stored token is empty. ComposeActivity.send
        // uses the same test.
        boolean signed = !Prefs.token(requireContext()).isEmpty();
        // The form and the sign-out button are exclusive, so exactly one of them is ever visible.
        form.setVisibility(signed ? View.GONE : View.VISIBLE);
        out.setVisibility(signed ? View.VISIBLE : View.GONE);
        who.setText(signed
                ? Prefs.get(requireContext(), "name", "Reader") + "\n" + Prefs.get(requireContext(), "email", "")
                : "Sign in to keep bookmarks in step with the site.");

        // Both buttons share auth. The create flag is passed to Net.sign and also picks the
        // progress toast.
        view.findViewById(R.id.signin).setOnClickListener(v -> auth(false, name, email, password));
        view.findViewById(R.id.signup).setOnClickListener(v -> auth(true, name, email, password));

        out.setOnClickListener(v -> {
            // An empty token is what the signed-in test reads as signed out. The recreate then
            // rebuilds this view with the form showing.
            Prefs.set(requireContext(), "token", "");
            Toast.makeText(requireContext(), "Signed out on this phone.", Toast.LENGTH_SHORT).show();
            requireActivity().recreate();
        });

        SwitchCompat remind = view.findViewById(R.id.remind);
        // The stored state is applied before the listener is attached, so this setChecked does not
        // schedule or cancel anything.
        remind.setChecked(Prefs.on(requireContext(), "remind"));
        remind.setOnCheckedChangeListener((button, on) -> {
            // The flag is saved first, before any permission prompt or scheduling.
            Prefs.on(requireContext(), "remind", on);
            if (on) {
                // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so
                // older versions skip the prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 31);
                }
                // requestPermissions returns at once, so scheduling runs without waiting for the
                // user's answer.
                Reminder.schedule(requireContext());
            } else {
                Reminder.cancel(requireContext());
            }
        });

        EditText address = view.findViewById(R.id.address);
        address.setText(Prefs.base(requireContext()));
        // Point the app at a different bank. Saved questions from the old
        // address are wiped and the new one is synced right after.
        view.findViewById(R.id.save_address).setOnClickListener(v -> {
            String next = Prefs.normalize(address.getText().toString());
            // The check applies after normalization, so anything shorter than 8 characters once
            // normalized is rejected before any dialog.
            if (next.length() < 8) {
                Toast.makeText(requireContext(), "Enter the full site address.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Re-saving the current address would wipe the questions for nothing, so it is stopped
            // here.
            if (next.equals(Prefs.base(requireContext()))) {
                Toast.makeText(requireContext(), "Already using that address.", Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(requireContext())
                    .setTitle("Change bank?")
                    .setMessage("Questions saved on this phone will be cleared, then synced from the new address.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Change", (d, w) -> {
                        // Local questions are wiped and the token is cleared, signing the user
                        // out, before the new base is saved. MainActivity starts only after that,
                        // with the sync extra. CLEAR_TOP finishes any activities above an existing
                        // MainActivity.
                        Store.wipe(requireContext());
                        Prefs.set(requireContext(), "token", "");
                        Prefs.set(requireContext(), "base", next);
                        startActivity(new Intent(requireContext(), MainActivity.class)
                                .putExtra("sync", true)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    })
                    .show();
        });
    }

    /**
     * The email is trimmed but the password is not. A password of exactly 8 characters passes, and
     * 7 is refused.
     */
    private void auth(boolean create, EditText name, EditText email, EditText password) {
        String e = email.getText().toString().trim();
        String p = password.getText().toString();
        if (e.isEmpty() || p.length() < 8) {
            Toast.makeText(requireContext(), "Use your email and a password of at least 8 characters.", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(requireContext(), create ? "Creating account…" : "Signing in…", Toast.LENGTH_SHORT).show();
        // All field values, and the context, are read here on the main thread, before the work
        // moves to the background.
        String n = name.getText().toString();
        // requireContext throws once the fragment is detached, so the context is captured here
        // while it is still attached. Only the captured value reaches the worker thread.
        Context ctx = requireContext();
        Bg.io(() -> {
            try {
                Net.sign(ctx, create, n, e, p);
                Bg.ui(() -> {
                    // The fragment may have been removed while the request ran. This guard keeps
                    // requireContext from throwing.
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), "Signed in. Bookmarks are in sync.", Toast.LENGTH_SHORT).show();
                    // Rebuild the host so the signed-in state shows.
                    requireActivity().recreate();
                });
            } catch (Exception ex) {
                Bg.ui(() -> {
                    if (!isAdded()) return;
                    // An exception with no message falls back to a generic line.
                    Toast.makeText(requireContext(), ex.getMessage() == null ? "Could not sign in." : ex.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }
}
