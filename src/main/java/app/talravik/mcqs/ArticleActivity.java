/*
 * Shows one saved item passed in as string extras, with a back button that just finishes. Any
 * missing extra reads as an empty string, so every decision below is a plain string test. The link
 * button appears only for web addresses.
 */
package app.talravik.mcqs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class ArticleActivity extends AppCompatActivity {

    @Override protected void onCreate(@Nullable Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_article);

        String title = extra("title");
        String sub = extra("sub");
        String body = extra("body");
        String href = extra("href");
        String label = extra("label");

        ((TextView) findViewById(R.id.bar_title)).setText(title.isEmpty() ? "Talravik" : title);
        findViewById(R.id.back).setOnClickListener(v -> finish());

        ((TextView) findViewById(R.id.heading)).setText(title);
        TextView meta = findViewById(R.id.meta);
        meta.setText(sub);
        meta.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.body)).setText(body.isEmpty() ? "Nothing more was saved for this item." : body);

        // Offer a browser link when the item has a web address.
        TextView open = findViewById(R.id.open);
        // The prefix test matches both http and https addresses. Otherwise the open view keeps its
        // layout visibility.
        if (href.startsWith("http")) {
            open.setVisibility(View.VISIBLE);
            open.setText(label.isEmpty() ? "Open" : label);
            open.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href))));
        }
    }

    private String extra(String key) {
        // getStringExtra returns null for an absent key, which is turned into "".
        String v = getIntent().getStringExtra(key);
        return v == null ? "" : v;
    }
}
