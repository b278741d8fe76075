/*
 * Runs the login screen: the user photographs a registration plate in
 * PhotoRegistrationPlateActivity, ML Kit text recognition fills the number field from the photo,
 * the user adds a password, and a background PostAuthTask logs in and opens the profile screen.
 * The login button is gated by checkEnterState, which the text watchers and the network listener
 * call; it needs a number, a password, an existing photo file and a live connection. onResume
 * registers the network receiver and checks the ML Kit modules, and onPause unregisters the
 * receiver. The photo URI, file, recognized text, number and message are saved in the
 * instance-state bundle and restored in onCreate.
 */
package ru.lornelix.client.view;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.transition.TransitionManager;

import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.lornelix.client.BuildConfig;
import ru.lornelix.client.Car;
import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.NetworkChangeReceiver;
import ru.lornelix.client.remote.NetworkStatusListener;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.utils.Cleaner;
import ru.lornelix.client.utils.MediaUtils;
import ru.lornelix.android.camera2.util.PermissionUtils;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.UtilBase64Image;
import ru.lornelix.client.utils.ViewUtils;
import ru.lornelix.client.view.profile.ProfileActivity;
import ru.lornelix.client.view.profile.ProfileFragment;

public class MainActivity extends AppCompatActivity implements NetworkStatusListener {

    private static final String TAG = "TI24_ACT_MAIN";
    /**
     * Russian-locale date pattern for the version line; it formats today's date, not the build
     * date, and is used only from onCreate on the main thread.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", new Locale("ru"));
    public static final String VIEW_NAME_IMAGE_LOGO = "image_logo";
    public static final String KEY_PHOTO_URI = "photo_uri";
    /**
     * Used both as a bundle key and as a preferences key for the plate number the user settled on.
     */
    public static final String KEY_FIXED_NUMBER = "fixed_number";
    public static final String REGISTRATION_PLATE = "registration_plate";
    private static final String TEXT_VIEW_TEXT = "text_view_text";
    /**
     * Matched in onActivityResult to pick out the result of the plate-photo screen.
     */
    private static final int PHOTO_INTENT_REQUEST_CODE = 9002;

    private TextToSpeech tts;
    private TextInputEditText numberEt;
    private TextInputEditText passwordEt;
    private TextView messageTv;
    private Uri photoURI;
    private Button photoBtn;
    private Button loginBtn;
    private NetworkChangeReceiver networkChangeReceiver;
    private Snackbar snackbar;
    private TextInputLayout numberTil;
    private TextInputLayout vinTil;
    private LinearLayout rootLl;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Photo of the plate; it is set after a successful photo result or restored from the bundle,
     * and its existence on disk is one of the conditions for enabling login.
     */
    private File file;
    private String recognizedText;
    private ModuleInstallClient moduleInstallClient;
    private FusedLocationProviderClient fusedLocationClient;
    //A-B-E-K-M-H-O-P-C-T-Y-X
    private final List<String> lettersRu = Arrays.asList("А", "В", "Е", "К", "М", "Н", "О", "Р", "С", "Т", "У", "Х",
            "а", "в", "е", "к", "м", "н", "о", "р", "с", "т", "у", "х");
    /**
     * Parallel to lettersRu by index: each Latin look-alike at index i is swapped for the Cyrillic
     * letter at the same index, so both lists must keep equal size and the same order.
     */
    private final List<String> lettersEn = Arrays.asList("A", "B", "E", "K", "M", "H", "O", "P","C","T", "Y","X",
            "a", "b", "e", "k", "m", "h", "o", "p", "c", "t", "y", "x");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        Cleaner.clearAll();

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote config values are fetched from the server at most once per 3600 seconds, that is
        // one hour.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        TextView verTv = findViewById(R.id.verTv);
        verTv.setText(String.format("Версия %s Ⓒ %s", BuildConfig.VERSION_NAME, df.format(new Date())));

        TextView phoneTv = findViewById(R.id.phoneTv);
        phoneTv.setOnClickListener(view -> {
            Intent dial = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL opens the dialer with the shown number filled in; it does not place the
            // call.
            dial.setData(Uri.parse("tel:" + phoneTv.getText().toString()));
            startActivity(dial);
        });


        messageTv = findViewById(R.id.messageTv);
        numberTil = findViewById(R.id.numberTil);
        // Both input fields stay hidden until a photo has been processed or saved state says one
        // was.
        numberTil.setVisibility(View.GONE);
        vinTil = findViewById(R.id.vinTil);
        vinTil.setVisibility(View.GONE);

        EnterStateWatcher enterStateWatcher = new EnterStateWatcher();
        // Created before any watcher can fire, because checkEnterState, which the watchers call,
        // reads its connection state.
        networkChangeReceiver = new NetworkChangeReceiver(this);
        passwordEt = findViewById(R.id.passwordEt);
        passwordEt.addTextChangedListener(enterStateWatcher);
        photoBtn = findViewById(R.id.photoBtn);
        photoBtn.setOnClickListener(view -> shootRegPlate());
        loginBtn = findViewById(R.id.loginBtn);
        // Starts disabled; only checkEnterState or setFormEnabled turns it on.
        loginBtn.setEnabled(false);
        loginBtn.setOnClickListener(view -> {
            PrefsUtils.save(KEY_FIXED_NUMBER, numberEt.getText().toString());
            // Only the hash of number and password is passed to the background task, not the raw
            // password.
            String hash = UserSessionManager.toHash(numberEt.getText().toString(),
                    passwordEt.getText().toString());
            ViewUtils.setAnimText(messageTv, "Авторизация...", getResources().getColor(R.color.colorText));
            // Locks the form while the request runs so a second login cannot start; onCancel
            // unlocks it, while onPost leaves the screen instead.
            setFormEnabled(false);
            // A fresh single-thread executor per click; shutdown lets the queued task finish and
            // then frees the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new PostAuthTask(this, hash));
            executor.shutdown(); // The worker thread ends once the login task is done
        });
        rootLl = findViewById(R.id.rootLl);
        numberEt = findViewById(R.id.numberEt);
        numberEt.addTextChangedListener(enterStateWatcher);
        // numberEt carries two watchers: one re-checks the login button, the other normalizes the
        // typed plate text.
        numberEt.addTextChangedListener(new NumberWatcher());
        Button instructionBtn = findViewById(R.id.instructionBtn);
        instructionBtn.setOnClickListener(v -> ViewUtils.startScreen(this, InstructionActivity.class));

        Log.d(TAG, "onCreate savedInstanceState: " + savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_PHOTO_URI)) {
                photoURI = Uri.parse(savedInstanceState.getString(KEY_PHOTO_URI));
            }
            // A saved photo file means recognition already ran, so the fields are shown again
            // along with the recognized text.
            if (savedInstanceState.containsKey(REGISTRATION_PLATE)) {
                file = (File) savedInstanceState.getSerializable(REGISTRATION_PLATE);
                // The key must match the literal used in onSaveInstanceState.
                recognizedText = savedInstanceState.getString("recognition_number");
                numberTil.setVisibility(View.VISIBLE);
                vinTil.setVisibility(View.VISIBLE);
            }
            if (savedInstanceState.containsKey(KEY_FIXED_NUMBER)) {
                numberEt.setText(savedInstanceState.getString(KEY_FIXED_NUMBER));
                numberTil.setVisibility(View.VISIBLE);
                vinTil.setVisibility(View.VISIBLE);
            }
            // Restores whatever status message was on screen, including an error from a failed
            // login.
            messageTv.setText(savedInstanceState.getString(TEXT_VIEW_TEXT));
        } else {
            messageTv.setText(getResources().getText(R.string.shoot_reg_plate));
        }
        PermissionUtils.checkCameraPermission(this);
        ffmpegTest();
    }

    private void ffmpegTest() {
    }

    /**
     * Asks Play services whether the text-recognition modules are present and starts an install
     * only when they are missing. It runs on every resume and stores moduleInstallClient, which
     * loadMlkitLibs and the progress listener both use; loadMlkitLibs is reached only from this
     * success callback, after that field is set.
     */
    private void checkMlKitLibs() {
        Log.d(TAG, ">> checkMlKitLibs");
        moduleInstallClient = ModuleInstall.getClient(this);
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        moduleInstallClient
                .areModulesAvailable(recognizer)
                .addOnSuccessListener(response -> {
                    Log.d(TAG, ">> response status " + response.getAvailabilityStatus());
                    Log.d(TAG, ">> response areModulesAvailable " + response.areModulesAvailable());
                    if (!response.areModulesAvailable()) {
                        loadMlkitLibs();
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "error check MlKit libs");
                    Toast.makeText(this, "Ошибка проверки библиотек Mlkit!", Toast.LENGTH_SHORT).show();
                });
    }



    /**
     * Requests installation of the recognizer modules with a progress listener attached; the
     * success callback only reports the case where the modules were already there.
     */
    private void loadMlkitLibs() {
        Log.d(TAG, ">> loadMlkitLibs");
        Toast.makeText(this, "Загружаем библиотеки Mlkit...", Toast.LENGTH_SHORT).show();
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        ModuleInstallRequest moduleInstallRequest =
                ModuleInstallRequest.newBuilder()
                        .addApi(recognizer)
                        .setListener(new ModuleInstallProgressListener())
                        .build();
        moduleInstallClient.installModules(moduleInstallRequest)
                .addOnSuccessListener(response -> {
                    if (response.areModulesAlreadyInstalled()) {
                        Toast.makeText(this, "Модули Mlkit уже установленны!", Toast.LENGTH_SHORT).show();
                        Log.w(TAG, "MlKit libs already install");
                        // Modules are already installed when the request is sent.
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "error load MlKit libs");
                    Toast.makeText(this, "Ошибка загрузки библиотек Mlkit!", Toast.LENGTH_SHORT).show();
                });

    }

    /**
     * Logs install progress and detaches itself from moduleInstallClient once the install reaches
     * a final state.
     */
    final class ModuleInstallProgressListener implements InstallStatusListener {
        @Override
        public void onInstallStatusUpdated(ModuleInstallStatusUpdate update) {
            Log.d(TAG, ">> onInstallStatusUpdated " + update);
            ModuleInstallStatusUpdate.ProgressInfo progressInfo = update.getProgressInfo();

            if (progressInfo != null) {
                // The multiplication is done in long before the int cast, e.g. 512 of 2048 bytes
                // gives 51200 / 2048 = 25 percent.
                int progress =
                        (int) (progressInfo.getBytesDownloaded() * 100 / progressInfo.getTotalBytesToDownload());
                Log.d(TAG, "progress: " + progress);
            }

            // Completed, failed and canceled are treated as final; any other state keeps the
            // listener registered.
            if (isTerminateState(update.getInstallState())) {
                moduleInstallClient.unregisterListener(this);
            }
        }

        public boolean isTerminateState(int state) {
            return state
                    == ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED
                    || state == ModuleInstallStatusUpdate.InstallState.STATE_FAILED
                    || state == ModuleInstallStatusUpdate.InstallState.STATE_CANCELED;
        }
    }

    /**
     * Fetches and activates remote config and logs whether any values changed or why it failed;
     * the listener is tied to this activity, so it is dropped once the activity stops.
     */
    private void fetchWelcome() {
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d(TAG, "Config params updated: " + updated);
                        } else {
                            Log.d(TAG, "Fetch failed " + task.getException());
                        }
                    }
                });

    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine only if one was created.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Runs login and the profile request on a worker thread and posts each outcome to the main
     * thread through a main-looper Handler. The activity is held weakly, so a screen that was left
     * can be collected while the request runs, and every UI step checks for that first.
     */
    private static class PostAuthTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private String mess;
        private final WeakReference<MainActivity> weakReference;
        private final String hash;

        PostAuthTask(MainActivity context, String hash) {
            this.weakReference = new WeakReference<>(context);
            this.hash = hash;
        }

        @Override
        public void run() {
            handler.post(this::onPre);
            Log.d(TAG, "doInBackground");
            Car car = null;
            try {
                // Either call throwing ends the task through onCancel; getProfile runs only after
                // login returned normally.
                UserSessionManager.getInstance().login(hash);
                car = JavaRemoteService.getInstance().getProfile();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "Exception ", e);
                // The error text reaches onCancel on the main thread through this field.
                mess = e.getMessage();
                handler.post(this::onCancel);
                return;
            }
            // Copied into a final local so the posted lambda can capture it.
            Car finalCar = car;
            handler.post(() -> onPost(finalCar));
        }

        private void onPre() {
        }

        private void onCancel() {
            Log.i(TAG, "onCancelled ");
            // The session is dropped before the activity check, so a failed login leaves no
            // session even when the screen is gone.
            UserSessionManager.getInstance().logout();
            // A collected screen has no form left to show the refusal on.
            if (weakReference.get() == null) return;
            ViewUtils.setAnimText(weakReference.get().messageTv, mess, Color.RED);
            weakReference.get().setFormEnabled(true);
            Toast.makeText(weakReference.get(), mess, Toast.LENGTH_LONG).show();
        }

        private void onPost(Car car) {
            Log.d(TAG, "car " + car);
            if (weakReference.get() == null) return; // The screen was left and collected
            ViewUtils.setAnimText(weakReference.get().messageTv, "Успешная a" +
                    "вторизация ", Color.GREEN);
            // The car image arrives as Base64 text; it is written to a file in the app's pictures
            // directory and cleared from the object, so the Parcelable put in the bundle carries
            // no image data.
            if (car.getFile() != null) {
                File file = new File(weakReference.get().getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES),ProfileFragment.FILE_CAR);
                UtilBase64Image.decode(car.getFile(), file.getAbsolutePath());
                car.setFile(null);
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable(ProfileFragment.KEY_CAR, car);
            ViewUtils.startClearScreen(weakReference.get(), ProfileActivity.class, bundle);
        }
    }


    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    private void toast(final String mess) {
        runOnUiThread(() -> Toast.makeText(this, mess, Toast.LENGTH_LONG).show());
    }


    /**
     * Saves just enough to rebuild the form after recreation; onCreate reads back each of these
     * keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, ">>> onSaveInstanceState  photoURI: " + photoURI);
        if (photoURI != null) {
            outState.putString(KEY_PHOTO_URI, photoURI.toString());
        }
        // The recognized text is stored only together with the file, matching how onCreate
        // restores them as a pair.
        if (file != null) {
            outState.putSerializable(REGISTRATION_PLATE, file);
            outState.putString("recognition_number", recognizedText);
        }
        if (!TextUtils.isEmpty(numberEt.getText())) {
            // The number also goes to preferences, so it is kept beyond this bundle.
            outState.putString(KEY_FIXED_NUMBER, numberEt.getText().toString());
            PrefsUtils.save(KEY_FIXED_NUMBER, numberEt.getText().toString());
        }
        outState.putString(TEXT_VIEW_TEXT, messageTv.getText().toString());
        Log.d(TAG, "<<<< onSaveInstanceState Bundle: " + outState);
    }

    /**
     * Only an OK result from the plate-photo screen is handled; a cancelled photo leaves the
     * previous file and number untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, ">>> onActivityResult  data: " + data);
        switch (requestCode) {
            case PHOTO_INTENT_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    ViewUtils.setAnimText(messageTv, "Распознавание гос. номера...");
                    // The file is built from the photo screen's FILE_NAME in the pictures
                    // directory, and its content URI comes from the app's FileProvider authority
                    // before being passed to recognition.
                    file = MediaUtils.createMediaFile(this, PhotoRegistrationPlateActivity.FILE_NAME, Environment.DIRECTORY_PICTURES);
                    photoURI = FileProvider.getUriForFile(this, "ru.lornelix.client.fileprovider", file);
                    detectText(photoURI);
                }
                break;
        }
    }

    private void shootRegPlate() {
        Intent intent = new Intent(this, PhotoRegistrationPlateActivity.class);
        startActivityForResult(intent, PHOTO_INTENT_REQUEST_CODE);

    }

    /**
     * Runs on-device text recognition on the photo and puts the first recognized line into the
     * number field. That line has its Latin look-alikes turned into Cyrillic and is filtered down
     * to digits and the twelve allowed letters. For example, "A 123 BC" loses its spaces in
     * processTextBlock ("A123BC") and becomes "А123ВС" after formatNumber. Either way, the fields
     * are revealed afterwards.
     */
    private void detectText(Uri imageUri) {
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        InputImage image = null;
        try {
            image = InputImage.fromFilePath(this, imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Task<Text> result =
                recognizer.process(image)
                        .addOnSuccessListener(visionText -> {
                            List<String> textLines = processTextBlock(visionText);
                            if (textLines.size() > 0) {
                                // Only the first line in recognition order is used, even if the
                                // plate appears on a later line.
                                recognizedText = textLines.get(0);
                                recognizedText = formatNumber(recognizedText);
                                recognizedText = recognizedText.replaceAll("[^0-9АаВвЕеКкМмНнОоРрСсТтУуХх]", "");
                                // Setting the text also runs NumberWatcher, which caps the value
                                // at ten characters.
                                numberEt.setText(recognizedText);
                                PrefsUtils.saveRecognitionNumber(recognizedText);
                            }
                            ViewUtils.setAnimText(messageTv, getResources().getText(R.string.fix_reg_plate));
                            checkEnterState();
                            showAuthFields();
                        })
                        .addOnFailureListener(e -> {
                            Log.w(TAG, "text recognition error: ", e);
                            ViewUtils.setAnimText(messageTv, "Не удалось распознать номер. Введите его в поле ниже.");
                            showAuthFields();
                        });
    }

    /**
     * Animates the fields into view and then decodes the photo and writes it back to the same
     * path; file must already be set, which onActivityResult does before calling detectText, the
     * only caller.
     */
    private void showAuthFields() {
        TransitionManager.beginDelayedTransition(rootLl);
        numberTil.setVisibility(View.VISIBLE);
        vinTil.setVisibility(View.VISIBLE);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        MediaUtils.bitmapToFile(bitmap, file.getAbsolutePath());
    }

    /**
     * Flattens every block into its lines in recognition order, removing spaces and line
     * separators; each line is kept, and the digit patterns only decide whether a line is logged.
     */
    private List<String> processTextBlock(Text result) {
        List<String> list = new ArrayList<String>();
        for (Text.TextBlock block : result.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String lineText = line.getText();
                // Three or four digits in a row, or two digits, a space and two digits, count as a
                // likely plate line when the line is at least five characters long.
                if (lineText.matches(".*[0-9]{3,4}.*")
                        || lineText.matches(".*[0-9]{2} [0-9]{2}.*")) {
                    if (lineText.length() >= 5) {
                        Log.d(TAG, "mach number recognized line: " + lineText);
                    }
                }
                lineText = lineText.replaceAll(" ", "");
                lineText = lineText.replaceAll(GlobalApplication.LINE_SEPARATOR, "");
                list.add(lineText);
            }
        }
        return list;
    }

    /**
     * String.replace swaps every occurrence, so after all 24 pairs no Latin look-alike remains,
     * e.g. "x777" becomes "х777".
     */
    private String formatNumber(String number) {
        for (int i = 0; i < lettersEn.size(); i++) {
            number = number.replace(lettersEn.get(i), lettersRu.get(i));
        }
        return number;
    }

    /**
     * Shared by the number and password fields so the login button is re-evaluated after every
     * edit to either.
     */
    private class EnterStateWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkEnterState();
        }
    }

    /**
     * Keeps the number field limited to digits and the twelve allowed letters, at most ten
     * characters, by rewriting the text in afterTextChanged and restoring the cursor. Its own
     * rewrite fires the callbacks again, which the editing flag and the updatedText comparison cut
     * short.
     */
    public class NumberWatcher implements TextWatcher {
        private static final int MIN_LENGTH = 3;
        private static final int MAX_LENGTH = 10;
        /**
         * True only while afterTextChanged rewrites the field, so the callbacks it sets off return
         * at once.
         */
        private boolean editing = false;
        /**
         * Set when an edit removes more characters than it adds; the rewrite is then skipped so
         * backspace works normally.
         */
        private boolean deleting = false;
        private boolean changed = true;
        /**
         * Last normalized text; incoming text equal to it is the watcher's own rewrite.
         */
        private String updatedText = "";
        private int cursorPosition = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Backspace, for example, replaces count 1 with after 0, so 1 > 0 marks a deletion.
            deleting = count > after;
            if (deleting) {
                checkEnterState();
            }
            Log.d(TAG, "before cursor pos: " + cursorPosition);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().equals(updatedText)) return;
            if (editing) return;
            String clean = s.toString().
                    replaceAll("[^0-9АаВвЕеКкМмНнОоРрСсТтУуХх]", "");

            Log.d(TAG, "on cursor pos: " + cursorPosition);
            Log.d(TAG, "on start: " + start);
            Log.d(TAG, "on before: " + before);

            // case with no changes
            if (updatedText.equals(clean)) {
                changed = false;
                cursorPosition = Math.max(before, start);
                cursorPosition = Math.min(cursorPosition, MAX_LENGTH);
                return;
            }

            // compose changed text
            changed = true;
            // The cursor goes after the inserted text: typing one character at position 3 puts it
            // at 4, capped at ten.
            cursorPosition = start + count;
            cursorPosition = Math.min(cursorPosition, MAX_LENGTH);

            if (clean.length() > MAX_LENGTH) {
                // A pasted 12-character value keeps only its first ten characters.
                updatedText = clean.substring(0, MAX_LENGTH);
            } else {
                updatedText = clean;
            }
            updatedText = updatedText.replaceAll(" ", "");
            updatedText = updatedText.replaceAll(Objects.requireNonNull(GlobalApplication.LINE_SEPARATOR), "");
        }

        @Override
        public void afterTextChanged(Editable e) {
            Log.d(TAG, "after cursor pos: " + cursorPosition);
            // Runs before the early returns so deletions still update the login button.
            checkEnterState();
            if (editing || deleting) return;
            if (e == null) return;

            editing = true;
            // Replacing the whole content fires this watcher again; with editing set,
            // onTextChanged and afterTextChanged return without changes.
            e.clear();
            e.insert(0, updatedText == null ? "" : updatedText);

            // The cursor is moved only when it lies strictly inside the text; at the end, for
            // example 10 in a ten-character number, it stays where the insert left it.
            if (!TextUtils.isEmpty(numberEt.getText()) && numberEt.getText().length() >
                    cursorPosition) {
                numberEt.setSelection(cursorPosition);
            }
            editing = false;
            checkEnterState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; unregistering a receiver that was not
        // registered throws, so the two calls must stay balanced.
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(networkChangeReceiver, new IntentFilter(android.net.
                ConnectivityManager.CONNECTIVITY_ACTION));
        // Re-checks the ML Kit modules on every resume, which can start a download.
        checkMlKitLibs();
    }

    @Override
    public void updateNetworkStatus(boolean state) {
        Log.d(TAG, "updateNetworkStatus " + state);
        if (!state) {
            snackbar = ViewUtils.displayWarnSnackBar(this, "Нет подключения к интернету!", R.id.rootCl);
        } else {
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
        checkEnterState();
    }

    /**
     * Enables login only when the number and password are non-empty, the photo file exists on disk
     * and the receiver reports a connection. It needs every view field and networkChangeReceiver
     * assigned before it is called.
     */
    private void checkEnterState() {
        Log.d(TAG, "numberEt.getText() " + numberEt.getText());
        Log.d(TAG, "passwordEt empty " + TextUtils.isEmpty(passwordEt.getText()));
        Log.d(TAG, "file " + file);
        Log.d(TAG, "networkChangeReceiver.isConnect() " + networkChangeReceiver.isConnect());
        loginBtn.setEnabled(!TextUtils.isEmpty(numberEt.getText()) &&
                !TextUtils.isEmpty(passwordEt.getText()) && file != null && file.exists()
                && networkChangeReceiver.isConnect());
    }

    /**
     * Enabling also turns the login button on directly, without the checks in checkEnterState; the
     * next edit or network change runs those checks again.
     */
    private void setFormEnabled(boolean enabled) {
        numberEt.setEnabled(enabled);
        passwordEt.setEnabled(enabled);
        photoBtn.setEnabled(enabled);
        loginBtn.setEnabled(enabled);
    }


}
