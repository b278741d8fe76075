/*
 * Shows a car's company, VIN, model, number and photo, with buttons to start an inspection, open
 * results or return to the main screen. onCreate takes the Car from fragment arguments, lets saved
 * instance state override it, and otherwise rebuilds it from separate preference keys.
 * onSaveInstanceState writes the car to both the bundle and those keys, so a later instance made
 * without arguments can recover it. The start button opens a PrePostDialog whose choice stores a
 * trip type and opens LocationActivity.
 */
package ru.lornelix.client.view.profile;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;

import ru.lornelix.client.Car;
import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.TiType;
import ru.lornelix.client.utils.Cleaner;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.UtilBase64Image;
import ru.lornelix.client.utils.ViewUtils;
import ru.lornelix.client.view.LocationActivity;
import ru.lornelix.client.view.MainActivity;
import ru.lornelix.client.view.ResultActivity;

public class ProfileFragment extends Fragment {
    private static final String TAG = "TI24_FRAG_PROFILE";
    /**
     * Shared key: used for the activity's intent extra, the fragment argument and the saved-state
     * entry.
     */
    public static final String KEY_CAR = "car";
    /**
     * One preference key per Car field; written in onSaveInstanceState and read in onCreate when
     * no Car was supplied.
     */
    public static final String KEY_CAR_FILE = "car.file";
    public static final String KEY_CAR_COMPANY = "car.company";
    public static final String KEY_CAR_MODEL = "car.model";
    public static final String KEY_CAR_NUMBER = "car.number";
    public static final String KEY_CAR_VIN = "car.vin";

    /**
     * Name of the car photo inside the app's external Pictures directory, read in onCreateView.
     */
    public static final String FILE_CAR = "car.jpg";

    private Car car;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            if (args.containsKey(KEY_CAR)) {
                this.car = args.getParcelable(KEY_CAR);
            }
        }

        // Read after the arguments so a restored car replaces the one originally passed in.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_CAR)) {
                this.car = savedInstanceState.getParcelable(KEY_CAR);
            }
        }

        // Fall back to the car last stored in preferences
        if (car == null) {
            SharedPreferences sharedPreferences = GlobalApplication.getSharedPreferences();
            car = new Car();
            // Only keys that exist are applied; onSaveInstanceState never writes empty values, so
            // a field saved empty keeps any earlier stored value or Car's default.
            if (sharedPreferences.contains(KEY_CAR_FILE)) {
                this.car.setFile(sharedPreferences.getString(KEY_CAR_FILE, ""));
            }
            if (sharedPreferences.contains(KEY_CAR_COMPANY)) {
                this.car.setCompany(sharedPreferences.getString(KEY_CAR_COMPANY, ""));
            }
            if (sharedPreferences.contains(KEY_CAR_MODEL)) {
                this.car.setModel(sharedPreferences.getString(KEY_CAR_MODEL, ""));
            }
            if (sharedPreferences.contains(KEY_CAR_NUMBER)) {
                this.car.setNumber(sharedPreferences.getString(KEY_CAR_NUMBER, ""));
            }
            if (sharedPreferences.contains(KEY_CAR_VIN)) {
                this.car.setVin(sharedPreferences.getString(KEY_CAR_VIN, ""));
            }
        }
    }

    /**
     * With a null car no arguments are set, which makes onCreate fall back to preferences.
     */
    public static ProfileFragment newInstance(Car car) {
        ProfileFragment fragment = new ProfileFragment();
        if (car != null) {
            Bundle args = new Bundle();
            args.putParcelable(KEY_CAR, car);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, ">>>  onCreateView");
        View view = inflater.inflate(R.layout.fragment_profile, null);

        // Assumes the host is an AppCompatActivity; the title is set here as well as by the
        // drawer, so it is also right on restore.
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        activity.getSupportActionBar().setTitle("Профиль");

        Log.d(TAG, "Car : " +this.car);
        TextInputEditText addressEt = view.findViewById(R.id.addressEt);
        // Empty values leave the field untouched, so the layout's own text or hint stays visible.
        if (!TextUtils.isEmpty(this.car.getCompany())) {
            addressEt.setText(this.car.getCompany());
        }

        TextInputEditText vinTi = view.findViewById(R.id.vinTi);
        if (!TextUtils.isEmpty(this.car.getVin())) {
            vinTi.setText(this.car.getVin());
        }

        TextInputEditText modelTi = view.findViewById(R.id.modelTi);
        if (!TextUtils.isEmpty(this.car.getModel())) {
            modelTi.setText(this.car.getModel());
        }

        TextInputEditText numberTi = view.findViewById(R.id.numberTi);
        // Set unconditionally, unlike the fields above, so a null number shows an empty field.
        numberTi.setText(this.car.getNumber());

        ImageView photoIv = view.findViewById(R.id.photoIv);
        // When the file is missing the image view is hidden rather than left blank; when present
        // it is decoded through UtilBase64Image.
        File file = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), ProfileFragment.FILE_CAR);
        if (file.exists()) {
            Bitmap avatarBitmap = UtilBase64Image.base64ToBitmap(file);
            photoIv.setImageBitmap(avatarBitmap);
        } else {
            photoIv.setVisibility(View.GONE);
        }

        // The trip type is stored before navigating, so LocationActivity is only started once the
        // choice exists in preferences.
        // A dialog restored with the recreated screen gets the listener as well.
        Fragment shown = getParentFragmentManager().findFragmentByTag("progressDialog");
        PrePostDialog prePostDialog = shown instanceof PrePostDialog ? (PrePostDialog) shown : new PrePostDialog();
        prePostDialog.setListener(isPre -> {
            PrefsUtils.saveTiType(isPre ? TiType.PRE_TRIP : TiType.POST_TRIP);
            ViewUtils.startClearScreen(requireActivity(), LocationActivity.class);
        });

        Button startButton = view.findViewById(R.id.startBtn);
        startButton.setOnClickListener(view2 -> {
            // Shown under the same tag looked up above, which is how a restored dialog is found
            // again.
            prePostDialog.show(getParentFragmentManager(), "progressDialog");
        });

        Button resultButton = view.findViewById(R.id.resultBtn);
        resultButton.setOnClickListener(view2 -> {
            // Opens results without clearing, unlike the start and return buttons, which use
            // startClearScreen.
            ViewUtils.startScreen(requireActivity(), ResultActivity.class);
        });

        Button returnButton = view.findViewById(R.id.returnBtn);
        returnButton.setOnClickListener(v -> {
            // Cleaner.clearAll runs before MainActivity starts, so the next screen sees the
            // cleared state.
            Cleaner.clearAll();
            ViewUtils.startClearScreen(requireActivity(), MainActivity.class);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, ">>> onResume");
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // car is never null here because onCreate always assigns one.
        outState.putParcelable(KEY_CAR, this.car);

        // Mirrors the fields into preferences so a fragment later created with newInstance(null)
        // can rebuild the car; empty fields are skipped and apply() writes asynchronously.
        SharedPreferences sharedPreferences = GlobalApplication.getSharedPreferences();
        SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
        if (!TextUtils.isEmpty(car.getFile())) {
            sharedEditor.putString(KEY_CAR_FILE, this.car.getFile());
        }
        if (!TextUtils.isEmpty(car.getCompany())) {
            sharedEditor.putString(KEY_CAR_COMPANY, this.car.getCompany());
        }
        if (!TextUtils.isEmpty(car.getModel())) {
            sharedEditor.putString(KEY_CAR_MODEL, this.car.getModel());
        }
        if (!TextUtils.isEmpty(car.getNumber())) {
            sharedEditor.putString(KEY_CAR_NUMBER, this.car.getNumber());
        }
        if (!TextUtils.isEmpty(car.getVin())) {
            sharedEditor.putString(KEY_CAR_VIN, this.car.getVin());
        }
        sharedEditor.apply();
    }
}
