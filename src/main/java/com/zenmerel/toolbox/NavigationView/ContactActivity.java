/*
 * Contact page built on the shared info layout. It sets only its title and a fixed text, and the
 * toolbar's up arrow finishes the activity.
 */
package com.zenmerel.toolbox.NavigationView;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenmerel.toolbox.R;

public class ContactActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity_layout);
        Toolbar toolbar = findViewById(R.id.info_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("联系我们");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.info_text)).setText("官网：http://www.vendor.example/\n\n邮箱：support@vendor.example");
    }

    /**
     * Returning true for every item means no menu selection falls through to the superclass,
     * though only home does anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
