package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the settings screens. The action bar shows home-as-up, which closes the screen unless a
 * subclass handles it first, and each layout's OK button calls onOkButtonClick through
 * android:onClick.
 */
public abstract class BasePreference extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public abstract void onOkButtonClick(View view);
}
