/*
 * Hosts an AboutFragment in a screen with an up button, passing the Intent's extras straight to
 * the fragment as its arguments. The nested Builder fills those extras through BaseBuilder and
 * launches the activity with them. A launch without extras throws a RuntimeException in onCreate.
 */
package com.dortarix.devkit.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class AboutActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devkit_about);
        // The fragment needs a non-null argument bundle, so a launch without extras is rejected
        // here.
        if (getIntent() == null || getIntent().getExtras() == null)
        {
            throw new RuntimeException("No extras provided to AboutActivity! Use the builder to create extras");
        }
        Bundle bundle = getIntent().getExtras();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        AboutFragment fragment = new AboutFragment.Builder(this)
                .setBundle(bundle)
                .build();

        // replace swaps out whatever sits in R.id.fragment. Because this runs on every onCreate, a
        // new fragment is also added when the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).setTransition(FragmentTransaction.TRANSIT_NONE).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Finishing on the home item leaves the screen; the call still falls through to the
            // superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public static class Builder extends BaseBuilder<Builder>
    {

        public Builder(Context context)
        {
            super(context);
        }

        public void show()
        {
            startActivity();
        }

        public void startActivity()
        {
            // The builder's bundle, including the defaults BaseBuilder seeded, becomes the Intent
            // extras that onCreate reads.
            Intent intent = new Intent(getContext(), AboutActivity.class);
            intent.putExtras(getBundle());
            getContext().startActivity(intent);
        }

    }
}
