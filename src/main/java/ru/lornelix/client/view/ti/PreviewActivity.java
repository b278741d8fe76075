/*
 * Runs a timed capture session with one camera page per stored step, a thumbnail strip of the same
 * steps, and an on-screen countdown. The stored step list sizes both the pager adapter and the
 * strip adapter, and the nested listener keeps them in step. When a page comes to rest, it opens
 * the camera for a step that has no saved media and closes the previous page's camera. A finished
 * step moves the pager on and records the furthest order reached. When every step has media the
 * session moves to the mileage screen; when the deadline passes, stored data is cleared and a
 * timeout dialog appears.
 */
package ru.lornelix.client.view.ti;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.StepType;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.storage.Scheme;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.storage.TiStorage;
import ru.lornelix.client.utils.Cleaner;
import ru.lornelix.client.utils.MediaUtils;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.ViewUtils;
import ru.lornelix.client.view.MainActivity;
import ru.lornelix.client.view.MileageActivity;
import ru.lornelix.client.view.TimeOutDialog;

public class PreviewActivity extends AppCompatActivity {

    public static final String KEY_SIX_MIN = "six_min";
    private static final String TAG = "TI24_ACT_PREVIEW";
    private TextView titleTv;
    private TextView stepTv;
    private StepViewPager pager;
    private CameraPagesSynch synch;
    private RecyclerView stepsRv;
    private StepRecyclerAdapter adapter;
    private TextView timerTv;
    private TextToSpeech textToSpeech;
    private MyFragmentPagerAdapter pagerAdapter;
    /**
     * 360000 ms is six minutes; onCreate replaces this from the scheme before the first tick is
     * posted.
     */
    private long deadline = System.currentTimeMillis() + 360000L;

    Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Each tick recomputes the remaining time from the deadline and the wall clock, so late 500 ms
     * posts do not add up to drift. For example, 125700 ms left gives 125 s, which is shown as
     * "2:05".
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            long millis = deadline - System.currentTimeMillis();
            // The session ends with 2000 ms still left, so the display never goes below 0:02; for
            // example, 2001 ms left still shows "0:02".
            if (millis <= 2000) { // окончание ТИ
                Cleaner.clearAll();
                TimeOutDialog alertd = new TimeOutDialog();
                alertd.show(getSupportFragmentManager(), "timeout_dialog");
                // This branch does not post again, and removing pending callbacks stops any queued
                // tick, so the countdown ends here.
                timerHandler.removeCallbacks(this);
            } else {
                int seconds = (int) (millis / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;

                timerTv.setText(String.format(Locale.getDefault(), "%d:%02d", minutes, seconds));
                timerHandler.postDelayed(this, 500);


            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The speech engine starts asynchronously, and the language is set only once it reports
        // success. A failure only shows a toast, and the same engine is still handed to every page
        // fragment.
        textToSpeech = new TextToSpeech(this, status -> {
                    if (status != TextToSpeech.SUCCESS) {
                        Log.w(TAG, "TTS error: " + status);
                        toast("TTS Ошибка!");
                        return;
                    }

                    int res = textToSpeech.setLanguage(GlobalApplication.getLocale());
                    if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                        toast("Извините, этот язык не поддерживается");
                    }

                }
        );
        // An explicit scheme extra in the launching intent wins over the stored one. Its getTime
        // value is in seconds and sets the deadline.
        Scheme scheme;
        Intent callingIntent = getIntent();
        if (callingIntent != null && callingIntent.hasExtra("scheme")) {
            scheme = callingIntent.getParcelableExtra("scheme");
            Log.d(TAG, "scheme intent:" + scheme);
        } else {
            scheme = TiStorage.getScheme();
            Log.d(TAG, "scheme  Prefs:" + scheme);
        }

        PrefsUtils.updateActivityPrefs("PreviewActivity");
        setContentView(R.layout.activity_preview);
        titleTv = findViewById(R.id.titleTv);
        stepTv = findViewById(R.id.stepTv);
        timerTv = findViewById(R.id.timerTv);

        adapter = new StepRecyclerAdapter(this);
        adapter.setItems(TiStorage.getSteps());
        stepsRv = findViewById(R.id.stepsRv);
        stepsRv.setAdapter(adapter);
        // This must run before the click listener is set, because it creates synch; if the order
        // were reversed, the strip would get a null listener and ignore taps.
        initViewPager();
        adapter.setOnStepClickListener(synch);
        // The stored value is the 1-based order of the last reached step, so its page is order - 1.
        int lastOrder = PrefsUtils.getLastOrder();
        pager.setCurrentItem(lastOrder - 1);

        // On the first creation the start time is stored. On recreation the deadline is rebuilt
        // from that stored start, so rotating does not restart the countdown. For example, a start
        // of 1000000 ms and a scheme time of 360 s give a deadline of 1360000 ms.
        if (savedInstanceState == null) { // в первый раз создается (не было изменения конфигурации)
            long now = System.currentTimeMillis();
            deadline = now + scheme.getTime() * 1000L;
            PrefsUtils.newStartTIdate(now);

        } else { // изменение конфигурации
            long startDate = PrefsUtils.getLong(PrefsUtils.KEY_START_TI);
            deadline = startDate + scheme.getTime() * 1000L;
        }
        // A zero delay means the first tick runs as soon as the main looper is free. onResume
        // replaces this tick.
        timerHandler.postDelayed(timerRunnable, 0L);

        // The header is filled here for the page that is current at startup, using the same text
        // as onPageSelected. For example, step order 3 of 8 steps reads "Шаг 3 из 8".
        StepScheme step = TiStorage.getSteps().get(pager.getCurrentItem());
        titleTv.setText(step.getTitle());
        stepTv.setText(String.format(Locale.getDefault(), "Шаг %d из %d", step.getOrder(), TiStorage.getSteps().size()));

    }

    /**
     * Going through runOnUiThread lets this be called from any thread, such as the speech engine's
     * callback.
     */
    private void toast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The countdown does not tick while the screen is away, so the timeout dialog is never
        // shown after the state is saved or on a destroyed screen. onResume starts it again.
        timerHandler.removeCallbacks(timerRunnable);
        // The scheme is written back to storage on every pause, so a later launch without an
        // intent extra reads it from there.
        TiStorage.saveScheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech engine that every page fragment was given.
        textToSpeech.shutdown();
    }

    /**
     * synch is built first because the adapter passes it to each fragment it creates or restores,
     * and the pager reports page changes to it.
     */
    private void initViewPager() {
        synch = new CameraPagesSynch(this);

        pager = findViewById(R.id.cameraVp);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(synch);

    }

    private boolean _doubleBackToExitPressedOnce = false;

    /**
     * The first press shows a hint and arms the flag for 3 seconds; a second press within that
     * window calls finish.
     */
    @Override
    public void onBackPressed() {

        if (_doubleBackToExitPressedOnce) {
            finish();
        }

        _doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.back_exit_message, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(() -> _doubleBackToExitPressedOnce = false, 3000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A failed login check sends the user to the main screen with the back stack cleared.
        if (!UserSessionManager.getInstance().checkLogin()) {
            ViewUtils.startClearScreen(this, MainActivity.class);
        }
        // The deadline is kept, so time spent away counts. The tick posted by onCreate is
        // replaced, and after the timeout dialog the countdown stays ended.
        timerHandler.removeCallbacks(timerRunnable);
        if (getSupportFragmentManager().findFragmentByTag("timeout_dialog") == null) {
            timerHandler.postDelayed(timerRunnable, 0L);
        }
    }


    /**
     * Holds the activity through a weak reference. It serves three roles: pager listener,
     * dispatcher that page fragments report to, and click listener for the thumbnail strip. oldPf
     * is the last page whose camera this class opened or tracked.
     */
    static class CameraPagesSynch implements ViewPager.OnPageChangeListener, PageDispatcher, StepRecyclerAdapter.OnStepClickListener {
        WeakReference<PreviewActivity> ref;
        PageFragment oldPf;

        CameraPagesSynch(PreviewActivity activity) {
            this.ref = new WeakReference<>(activity);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected: " + position);
            StepScheme step = TiStorage.getSteps().get(position);
            ref.get().titleTv.setText(step.getTitle());
            ref.get().stepTv.setText(String.format(Locale.getDefault(),"Шаг %d из %d", step.getOrder(), TiStorage.getSteps().size()));
            // Scrolling to position + 1 brings the thumbnail after the selected step into view as
            // well.
            ref.get().stepsRv.smoothScrollToPosition(position + 1);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "onPageScrollStateChanged" + state);
            switch (state) {
                // The camera is switched only when the pager comes to rest, not while it is being
                // dragged or is settling.
                case ViewPager.SCROLL_STATE_IDLE:// случается когда пользователь отпускает вьюпагер и переход на другую вкладку
                    // не закончен и нет автоматической анимации на другую вкладку.
                    toggleCameraPage();
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING: // случается когда пользователь тащит вьюпагер. Нет автоанимации на другую вкладку.
                case ViewPager.SCROLL_STATE_SETTLING: // случается когда пользователь отпускает экран и уже происходит автоанимация на другую вкладку.
                default:
                    break;
            }

        }

        /**
         * Returns early when the settled page has the same step order as the tracked one.
         * Otherwise it closes the old page's camera if that page still needs a preview and has an
         * open camera. It then opens the camera on the new page if its step has no media, and
         * tracks the new page. For example, settling from step 2 to step 3 closes camera 2 and
         * opens camera 3.
         */
        public void toggleCameraPage() {
            int position = ref.get().pager.getCurrentItem();
            PageFragment pf = (PageFragment) ref.get().pagerAdapter.getRegisteredFragment(position);
            Log.d(TAG, "onPageScrollStateChanged SCROLL_STATE_IDLE: " + pf);
            if (this.oldPf != null && pf.getStep().getOrder() == this.oldPf.getStep().getOrder())
                return;

            if (this.oldPf != null)
                if (checkPreview(this.oldPf))
                    if (this.oldPf.isCameraOpen())
                        this.oldPf.closeCamera();

            if (checkPreview(pf)) pf.openCamera();
            this.oldPf = pf;
        }

        @Override
        public void onResume(final PageFragment pageFragment) {
            Log.d(TAG, "Dispatcher onResume: " + pageFragment.getStep());
            Log.d(TAG, "Dispatcher registeredFragments.size() : " + ref.get().pagerAdapter.registeredFragments.size());

            if (this.oldPf == null)
                if (checkPreview(pageFragment)) {
                    pageFragment.openCamera();
                    this.oldPf = pageFragment;
                }
        }

        /**
         * True while the step's media file does not exist yet, meaning a live camera preview is
         * still needed.
         */
        private boolean checkPreview(final PageFragment pf) {
            return !MediaUtils.stepExists(ref.get(), pf.getStep().getFileName());
        }

        @Override
        public void done(final PageFragment pageFragment) {
            Log.d(TAG, ">> done: " + pageFragment);
            this.oldPf = pageFragment;
            ref.get().adapter.notifyDataSetChanged();
            // When all steps have media, the stored last order is removed, the countdown is
            // stopped so no timeout follows, and the mileage screen replaces this one.
            if (isFinish()) {
                PrefsUtils.remove(PrefsUtils.KEY_LAST_ORDER);
                ref.get().timerHandler.removeCallbacks(ref.get().timerRunnable);
                ViewUtils.startClearScreen(ref.get(), MileageActivity.class);
            } else {
                int pos = ref.get().pager.getCurrentItem();
                int newPos = pos + 1;
                // Finishing the last page wraps back to page 0, where earlier steps still missing
                // media can be retaken.
                if (newPos == TiStorage.getSteps().size())
                    ref.get().pager.setCurrentItem(0);
                else {
                    ref.get().pager.setCurrentItem(newPos);
                    int lastOrder = PrefsUtils.getLastOrder();
                    // pos is the 0-based page index, so the next page has order pos + 2; for
                    // example, finishing page 2 shows page 3, step order 4. The value is stored
                    // only if it is higher than the saved one, so the record never moves
                    // backwards.
                    int reachedOrder = pos + 2;
                    if (reachedOrder > lastOrder) {
                        PrefsUtils.updateLastOrder(reachedOrder);
                    }
                }
            }
        }

        @Override
        public void update() {
            Log.d(TAG, ">> update");
            ref.get().adapter.notifyDataSetChanged();
        }

        /**
         * Returns true only when every step's media file exists; an empty step list also counts as
         * finished.
         */
        private boolean isFinish() {
            for (StepScheme ss : TiStorage.getSteps()) {
                boolean exists = MediaUtils.stepExists(ref.get(), ss.getFileName());
                if (!exists)
                    return false;
            }
            return true;
        }

        /**
         * Only steps up to the furthest reached order can be jumped to, and a 1-based order maps
         * to page order - 1. For example, with last order 3, tapping step 4 is ignored.
         */
        @Override
        public void onClick(final StepScheme step) {
            Log.d(TAG, "onClick: " + step);
            int lastOrder = PrefsUtils.getLastOrder();
            if (step.getOrder() <= lastOrder) {
                ref.get().pager.setCurrentItem(step.getOrder() - 1);
            }
        }
    }


    /**
     * Only the shown page fragment is resumed, which ties a fragment's onResume callback to the
     * current page. registeredFragments maps each live position to its fragment, so the current
     * page can be looked up.
     */
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        SparseArray<PageFragment> registeredFragments = new SparseArray<>();
        PageFragment primary;
        FragmentManager fm;

        public MyFragmentPagerAdapter(final FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fm = fm;
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Picks a video or photo page by step type. It hands every new fragment the shared
         * dispatcher and speech engine, since the fragment cannot reach the activity fields.
         */
        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "MyFragmentPagerAdapter.getItem pos: " + position);

            PageFragment pf;
            StepScheme ss = TiStorage.getSteps().get(position);
            if (ss.getStepType() == StepType.VIDEO)
                pf = VideoPageFragment.newInstance(position);
            else
                pf = PhotoPageFragment.newInstance(position);
            pf.setDispatcher(synch);
            pf.setTextToSpeech(textToSpeech);
            return pf;
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            primary = (PageFragment) object;
            super.setPrimaryItem(container, position, object);
        }

        // called when the framework might need to create a page for the specified
        // position; the created fragment is remembered by its position.
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            Log.d(TAG, "instantiateItem: " + position);

            PageFragment pf = (PageFragment) super.instantiateItem(container, position);
            registeredFragments.put(position, pf);
            return pf;
        }

        // Removes the specified page from its container. This is called when a page will no longer be displayed.
        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        // called to inflate a previously saved state into a new instance of the pager adapter;
        // the restored fragments are registered again by their index.

        // перед восстановлением активити
        @Override
        public void restoreState(final Parcelable state, final ClassLoader loader) {
            super.restoreState(state, loader);
            // A null state means nothing was saved, so there are no fragments to register again.
            if (state == null) return;
            Bundle bundle = (Bundle) state;
            Log.i(TAG, "restore bundle: " + bundle);
            for (String key : bundle.keySet()) {
                Log.d(TAG, "restore key: " + key + "; value: " + bundle.get(key));
                // The base adapter saves fragments under "f" plus the index. Restored fragments
                // skip getItem, so they are registered and given the dispatcher and speech engine here.
                if (key.startsWith("f")) { // If the Fragment is contained in the FragmentAdapter then add it
                    // For example, key "f2" gives index 2; keys without the "f" prefix are left
                    // alone.
                    int index = Integer.parseInt(key.substring(1)); // Save the Fragment's index
                    PageFragment pf = (PageFragment) fm.getFragment(bundle, key); // Get the Fragment from the savedInstanceState bundle
                    if (pf != null) {
                        registeredFragments.put(index, pf);
                        pf.setDispatcher(synch);
                        pf.setTextToSpeech(textToSpeech);
                    } else {
                        Log.w(TAG, "Bad fragment at key " + key);
                    }
                }
            }
        }

        /*
         *   return The number of views available.
         */
        @Override
        public int getCount() {
            // Uses the same stored list as the strip and the page lookups, so positions match
            // across all of them.
            return TiStorage.getSteps().size();
        }
    }
}
