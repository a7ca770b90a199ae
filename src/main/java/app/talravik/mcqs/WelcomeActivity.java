/*
 * Asks for the site address and prefills any saved one. On Open it normalizes the input and
 * rejects results shorter than eight characters. A changed address wipes stored data before the
 * new one is saved under "base". MainActivity then starts with sync set.
 */
package app.talravik.mcqs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** First launch: ask for the site address, then open the main screen with a sync. */
public class WelcomeActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_welcome);
        EditText addr = findViewById(R.id.address);
        String saved = Prefs.base(this);
        if (!saved.isEmpty()) addr.setText(saved);

        findViewById(R.id.open).setOnClickListener(v -> {
            String base = Prefs.normalize(addr.getText().toString());
            if (base.length() < 8) { Toast.makeText(this, "Enter the full site address.", Toast.LENGTH_SHORT).show(); return; }
            if (!base.equals(saved)) Store.wipe(this);   // new site → fresh data
            Prefs.set(this, "base", base);
            startActivity(new Intent(this, MainActivity.class).putExtra("sync", true));
            // Finishing removes this screen, so Back from MainActivity does not return here.
            finish();
        });
    }
}
