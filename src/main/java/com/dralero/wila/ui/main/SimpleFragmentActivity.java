/*
 * Hosts one fragment, named by class in the launch intent, under a toolbar with an up button.
 * createIntent packs a title, the fragment class name and its arguments. On first creation
 * onCreate builds the fragment by reflection; after recreation the fragment manager restores the
 * one already in R.id.parent. showFragment swaps in further fragments on the back stack.
 */
package com.dralero.wila.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dralero.wila.R;
import com.dralero.wila.ui.AuthActivity;

public class SimpleFragmentActivity extends AuthActivity {

    public static Intent createIntent(Context context, String title, Class clazz, Bundle fragmentArgs) {
        Intent intent = new Intent(context, SimpleFragmentActivity.class);
        intent.putExtra("title", title);
        // Only the class name is stored; onCreate turns it back into a class with Class.forName.
        intent.putExtra("fragment_class", clazz.getName());
        intent.putExtra("fragment_args", fragmentArgs);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        setContentView(R.layout.activity_simple_fragment);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (extras != null) {
            String title = extras.getString("title");
            if (title != null) setTitle(title);
        }

        // Skipped after recreation, so the restored fragment is not replaced by a fresh instance.
        if (getSupportFragmentManager().findFragmentById(R.id.parent) == null) {
            if (extras == null) throw new IllegalArgumentException("No extras set.");

            Bundle fragmentArgs = extras.getBundle("fragment_args");
            String className = extras.getString("fragment_class");

            try {
                // Needs a public no-argument constructor; reflection failures and classes that are
                // not Fragments become an IllegalArgumentException.
                Fragment fragment = (Fragment)Class.forName(className).newInstance();
                fragment.setArguments(fragmentArgs);

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.parent, fragment)
                        .commit();

            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the whole activity, even when showFragment has pushed fragments onto the
            // back stack.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.parent, fragment)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }
}
