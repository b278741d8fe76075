/*
 * UI helpers for Activities. They start another screen, optionally wiping the back stack, send the
 * user to the home screen, show styled toasts and warning snackbars, and run short fades for text
 * changes and for swapping two views. The helpers keep no state and act only on the context or
 * views passed in. Each fade step lasts 200 ms, and the steps chain through ViewPropertyAnimator
 * end listeners.
 */
package ru.lornelix.client.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import ru.lornelix.client.R;

public class ViewUtils {

    public static void startClearScreen(Activity context, Class<? extends Activity> clazz) {
        Intent intent = new Intent(context, clazz);
        // NEW_TASK with CLEAR_TASK removes every existing Activity in the task, so Back from the
        // new screen leaves the app; finish also ends the caller explicitly.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // flag that clear history
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
        context.finish();
    }

    public static void startClearScreen(Activity context, Class<? extends Activity> clazz, Bundle bundle) {
        Intent intent = new Intent(context, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // flag that clear history
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Same as the two-argument form, but the bundle's entries reach the new screen as extras.
        intent.putExtras(bundle);
        context.startActivity(intent);
        context.finish();
    }

    public static void startScreen(Activity context, Class<? extends Activity> clazz) {
        final Intent newIntent = new Intent(context, clazz);
        // Pushes onto the current back stack without finishing the caller, so Back returns to it.
        context.startActivity(newIntent);
    }

    public static void exitApp(Context activity) {
        // Brings up the home screen; the app is only moved to the background, not terminated.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(startMain);
    }

    public static void toast(final Context context, final String text) {
        // Posting to the main Looper lets this be called from any thread; the toast sits at the
        // top, 200 px down.
        new Handler(Looper.getMainLooper()).post(() -> {
            final Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 200);
            if (toast.getView() == null) {
                // From R (targetSdk 30) a text toast has no view: the system draws it unstyled.
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From P the toast's root view is a RelativeLayout and below P a LinearLayout, so
                // each branch casts accordingly before applying the toast background, 32 px
                // padding and white text.
                final RelativeLayout layout = (RelativeLayout) toast.getView();
                layout.setBackgroundResource(R.color.toastBackground);
                final TextView tv = layout.findViewById(android.R.id.message);
                tv.setPadding(32, 32, 32, 32);
                tv.setTextColor(Color.WHITE);
            } else {
                final LinearLayout toastContentView = (LinearLayout) toast.getView();
                toastContentView.setBackgroundResource(R.color.toastBackground);
                final TextView toastTextView = toastContentView.findViewById(android.R.id.message);
                toastTextView.setPadding(32, 32, 32, 32);
                toastTextView.setTextColor(Color.WHITE);
            }
            toast.show();
        });
    }

    public static Snackbar displayWarnSnackBar(Activity activity, String message, @IdRes int viewId) {
        // The view at viewId must be a CoordinatorLayout or the cast throws ClassCastException.
        // The built-in text stays empty because the inflated warning layout, inserted at index 0,
        // shows the message.
        final Snackbar snackBar = Snackbar.make((CoordinatorLayout) activity.findViewById(viewId), "", Snackbar.LENGTH_INDEFINITE);
        final Snackbar.SnackbarLayout snackView = (Snackbar.SnackbarLayout) snackBar.getView();
        final View layout = activity.getLayoutInflater().inflate(R.layout.layout_snackbar_warning, null);
        snackView.addView(layout, 0);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) snackView.getLayoutParams();
        // Adds 64 px to every existing margin so the bar stands off the screen edges.
        layoutParams.setMargins(
                layoutParams.leftMargin   + 64,
                layoutParams.topMargin    + 64,
                layoutParams.rightMargin  + 64,
                layoutParams.bottomMargin + 64
        );
        snackView.setLayoutParams(layoutParams);
        snackView.setBackgroundColor(activity.getResources().getColor(R.color.colorWarn));
        TextView textView = layout.findViewById(R.id.warnTv);
        textView.setText(message);
        // LENGTH_INDEFINITE keeps the bar shown until it is dismissed through the returned
        // Snackbar.
        snackBar.show();
        return snackBar;
    }

    public static void setAnimText(final TextView view, final CharSequence text) {
        final AnimatorListenerAdapter a = new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // The text changes only when the 200 ms fade-out has ended, then fades back in,
                // for 400 ms in all.
                view.setText(text);
                // The null listener is needed because a view's ViewPropertyAnimator keeps its
                // listener for later animations; without it the fade-in's end would run this
                // callback again and loop.
                view.animate().alpha(1).setDuration(200).setListener(null);
            }
        };
        view.animate().alpha(0).setDuration(200).setListener(a);
    }

    public static void setAnimText(final TextView view, final CharSequence text, int color) {
        final AnimatorListenerAdapter a = new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                view.setText(text);
                // Text and colour change together while the view is fully transparent.
                view.setTextColor(color);
                view.animate().alpha(1).setDuration(200).setListener(null);
            }
        };
        view.animate().alpha(0).setDuration(200).setListener(a);
    }

    public static void toggleFade(final View fadingOut, final View fadingIn) {
        // fadingIn starts transparent but visible, so it already holds its layout space while
        // fadingOut fades.
        fadingIn.setAlpha(0);
        fadingIn.setVisibility(View.VISIBLE);
        final AnimatorListenerAdapter a = new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // GONE rather than INVISIBLE also frees the outgoing view's layout space before
                // fadingIn fades up.
                fadingOut.setVisibility(View.GONE);
                fadingIn.animate().alpha(1).setDuration(200).setListener(null);
            }
        };
        fadingOut.animate().alpha(0).setDuration(200).setListener(a);
    }
}
