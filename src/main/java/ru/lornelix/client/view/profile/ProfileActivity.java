/*
 * Hosts a drawer screen that puts one of three content fragments (profile, OBD, fitness) into the
 * nav_frame container. onCreate reads a Car from the intent extras, builds the toolbar and then
 * the drawer, and restores whichever fragment class name was last saved under "current_fragment"
 * in preferences. Each drawer entry goes through changeFragment, which records the chosen class
 * name so the same section reopens next time. onResume sends the user to MainActivity through
 * ViewUtils.startClearScreen whenever the session check fails.
 */
package ru.lornelix.client.view.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.lornelix.client.Car;
import ru.lornelix.client.R;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.ViewUtils;
import ru.lornelix.client.view.MainActivity;
import ru.lornelix.client.view.profile.fit.FitFragment;

public class ProfileActivity extends AppCompatActivity {
    private static final String TAG = "TI24_ACT_PROFILE";
    /**
     * Preference key holding the fully qualified class name of the fragment last requested;
     * getCurrentFragment maps it back to a fragment.
     */
    private static final String CURR_FRAGMENT = "current_fragment";

    /**
     * Car read from the extras under ProfileFragment.KEY_CAR; it stays null without extras, and
     * ProfileFragment.newInstance(null) then leaves the fragment to rebuild the car from
     * preferences.
     */
    private Car car;

    private Toolbar toolbar;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsUtils.updateActivityPrefs("ProfileActivity");
        setContentView(R.layout.activity_profile);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.car = extras.getParcelable(ProfileFragment.KEY_CAR);
            Log.d(TAG, "Car getExtras: " + this.car);
        }

        // Toolbar must be set up first because the drawer toggle is built from the toolbar field;
        // in the other order it would receive null.
        initToolbar();
        initDrawer();

        // On first launch the saved id is empty, so this shows ProfileFragment.
        changeFragment(getCurrentFragment());
    }

    private void initToolbar() {
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    private void initDrawer() {
        this.drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Aligns the toggle's indicator with the drawer's current open or closed state.
        toggle.syncState();

        findViewById(R.id.profileTv).setOnClickListener(view -> {
            // A new instance is passed each time, but changeFragment keeps the attached one when
            // the class matches, so choosing the current section again does not rebuild it.
            changeFragment(ProfileFragment.newInstance(car));
            getSupportActionBar().setTitle("Профиль");
            drawer.closeDrawers();
        });

        findViewById(R.id.obdTv).setOnClickListener(view -> {
            changeFragment(ObdFragment.newInstance());
            getSupportActionBar().setTitle("OBD II");
            drawer.closeDrawers();
        });

        findViewById(R.id.fitTv).setOnClickListener(view -> {
            changeFragment(FitFragment.newInstance());
            getSupportActionBar().setTitle("Фитнес трекер");
            drawer.closeDrawers();
        });
    }

    // Shows the fragment unless one of the same class is already attached; remembers it as current.
    private <T extends Fragment> T changeFragment(T fragment) {
        // The class name is both the fragment tag and the saved preference value, so
        // getCurrentFragment must compare against the same getName() strings.
        String fragmentId = fragment.getClass().getName();
        FragmentManager manager = getSupportFragmentManager();
        Fragment existingFragment = manager.findFragmentByTag(fragmentId);
        if (existingFragment == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            // replace drops whatever was in nav_frame, e.g. moving from OBD to fitness removes the
            // OBD tag, so returning to OBD creates a new ObdFragment.
            transaction.replace(R.id.nav_frame, fragment, fragmentId);

            transaction.commit();
        } else {
            // The cast holds because the tag is only ever registered from the fragment's own class
            // name.
            fragment = (T) existingFragment;
        }
        // Saved in both branches, so the preference names the fragment just requested.
        PrefsUtils.save(CURR_FRAGMENT, fragmentId);
        return fragment;
    }

    private Fragment getCurrentFragment() {
        String savedFragmentId = PrefsUtils.getString(CURR_FRAGMENT);
        Fragment fragment = null;
        // Any stored name other than these three throws, which ends onCreate with an exception.
        if (TextUtils.isEmpty(savedFragmentId) || savedFragmentId.equals(ProfileFragment.class.getName())) {
            fragment = ProfileFragment.newInstance(car);
        } else if (savedFragmentId.equals(ObdFragment.class.getName())) {
            fragment = ObdFragment.newInstance();
        } else if (savedFragmentId.equals(FitFragment.class.getName())) {
            fragment = FitFragment.newInstance();
        } else {
            throw new UnsupportedOperationException("Can't find current fragment");
        }
        return fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation, so a session ended while the screen was
        // in the background also leads back to MainActivity.
        if (!UserSessionManager.getInstance().checkLogin()) {
            ViewUtils.startClearScreen(this, MainActivity.class);
        }
    }
}
