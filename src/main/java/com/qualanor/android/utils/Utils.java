package com.qualanor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.helpshift.Core;
import com.qualanor.android.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dialogs, session expiry, workout dates and image helpers shared by the screens and tasks.
 */
public class Utils {

    /** The workout_date format, used both for the UTC value sent and the local value shown. */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Longest side of an uploaded profile image, in pixels. */
    private static final int UPLOAD_MAX_SIDE = 1024;

    private Utils() {
    }

    /**
     * Shows a message with an OK button. An empty title shows no title bar.
     */
    public static void error(String title, String message, Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .content(message)
                .positiveText("OK")
                .positiveColor(Color.parseColor("#027AFF"));
        if (!TextUtils.isEmpty(title)) {
            builder.title(title);
        }
        builder.show();
    }

    /**
     * Shows a message whose OK button closes the activity; it cannot be dismissed otherwise.
     */
    public static void showErrorAndClose(String title, String message, final Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .theme(Theme.LIGHT)
                .content(message)
                .positiveText("OK")
                .positiveColor(Color.parseColor("#027AFF"))
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
        if (!TextUtils.isEmpty(title)) {
            builder.title(title);
        }
        builder.show();
    }

    /**
     * Ends an expired session (HTTP 401): removes the same session keys as the logout in
     * FragmentMore, ends the Helpshift session, closes the screens that listen for ACTION_LOGOUT
     * and opens the login screen in a fresh task.
     */
    public static void handleFailure(Context context, SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("TOKEN");
        editor.remove("USERNAME");
        editor.remove("USERID");
        editor.remove("IMAGE_URL");
        editor.remove("LOCATIONS");
        editor.remove("isFromSocialLogin");
        editor.remove("LocationID");
        editor.remove("LocationName");
        editor.remove("WorkoutUrl");
        editor.remove("QR_IMAGE");
        editor.remove("Position");
        editor.putBoolean("FIRSTLAUNCH", false);
        editor.apply();

        Core.logout();

        // Receivers are registered with Context.registerReceiver for the action "ACTION_LOGOUT".
        Intent logout = new Intent();
        logout.setAction("ACTION_LOGOUT");
        context.sendBroadcast(logout);

        Intent login = new Intent(context, LoginActivity.class);
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(login);
    }

    /**
     * The current time in UTC, as sent in workout_date.
     */
    public static String convertLocalTimeToUTC() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Turns a UTC workout_date into the device's local time in the same format. A value that does
     * not parse is returned unchanged.
     */
    public static String convertUtcToLocalTime(String utcTime, Context context) {
        SimpleDateFormat utcFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = utcFormat.parse(utcTime);
            SimpleDateFormat localFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            localFormat.setTimeZone(TimeZone.getDefault());
            return localFormat.format(date);
        } catch (ParseException e) {
            return utcTime;
        }
    }

    /**
     * Writes a scaled-down JPEG copy of the image file at the given path into the cache folder and
     * returns it. The caller deletes the copy after the upload.
     */
    public static File getCompressedImageFromPath(String path, Context context) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, UPLOAD_MAX_SIDE, UPLOAD_MAX_SIDE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + path);
        }

        File file = new File(getCacheDirectory(context), "upload_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return file;
    }

    /**
     * Decodes the image behind a content URI, sampled down to about the requested size.
     */
    public static Bitmap getBitmapFromUri(Uri uri, Context context, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            BitmapFactory.decodeStream(input, null, options);
        } finally {
            input.close();
        }

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + uri);
            }
            return bitmap;
        } finally {
            input.close();
        }
    }

    /**
     * The "images" folder in the app cache, shared through the FileProvider (provider_paths.xml).
     */
    public static File getCacheDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The numbers 1..count in random order, used to pick the wod_image_N drawables.
     */
    public static ArrayList<Integer> getRandomArrayNumbers(int count) {
        ArrayList<Integer> numbers = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            numbers.add(i);
        }
        Collections.shuffle(numbers);
        return numbers;
    }

    /** Largest power of two that keeps both sides at or above the requested size. */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
