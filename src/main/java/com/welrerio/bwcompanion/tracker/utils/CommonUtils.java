/*
 * Static helpers used across the tracker screens cover text and email checks, date and duration
 * formatting, bitmap conversion, file deletion, network and pairing checks, map launching and
 * localized error lookup. Each method stands alone and keeps no shared state, so they can be
 * called in any order from any component that holds a Context. Timestamp helpers take epoch
 * milliseconds, either as a long or as a decimal string, and return null or a placeholder for
 * values that are not positive.
 */
package com.welrerio.bwcompanion.tracker.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.wearable.device.state.AppPreferences;

public class CommonUtils {

    private static final String TAG = "CommonUtils";

    /**
     * Whitespace-only text counts as blank, so "   " is treated the same as null or "".
     */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static final boolean isValidEmail(CharSequence text) {
        // The blank check runs first so a null never reaches the email pattern matcher.
        return !isBlank(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isWatchPaired(Context context) {
        // The stored status is used as an ordinal into AppState, so it must be a valid index into
        // values() or the lookup throws.
        AppPreferences.AppState state = AppPreferences.AppState.values()[AppPreferences.getAppStatus(context)];
        return state == AppPreferences.AppState.STATE_ADD_WATCH_SUCCESS;
    }

    /**
     * Reads only the first line of the bundled version.txt asset and falls back to "1.0" when the
     * asset cannot be opened or read.
     */
    public static String readVersionName(Context context) {
        final StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            AssetManager am = context.getAssets();
            InputStream input = am.open("version.txt");
            br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            sb.append(br.readLine());
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "1.0";
        } finally {
            // The reader is closed in finally so the asset stream is released on both the success
            // and the failure path.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // closing failure does not affect the result
                }
            }
        }
    }

    /**
     * Produces a day-month prefix ending in a comma, followed directly by the time in the device's
     * 12 or 24 hour setting. Returns null for zero or negative values, and a non-numeric string
     * throws NumberFormatException.
     */
    public static String formatTimestamp(final String timestamp, final Context context) {
        final long time = Long.parseLong(timestamp);
        final boolean isAnyDate = time > 0;
        if (isAnyDate) {
            final String dateFormatted = formatWithPattern(time, "dd-MMM,");
            final String timeFormatted = formatTime(context, time);
            return dateFormatted + timeFormatted;
        } else {
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Unlike formatTimestamp, this always uses a fixed 24 hour "HH:mm" time in the default locale,
     * whatever the device time setting.
     */
    public static String formatDateTime(String timestamp) {
        long dateTime = Long.parseLong(timestamp);
        boolean isAnyDate = dateTime > 0;
        if(isAnyDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateTime);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM HH:mm");
            Date date = calendar.getTime();
            String formattedDate = simpleDateFormat.format(date);
            return formattedDate;
        } else {
            return null;
        }
    }

    /**
     * Formats the instant with viewFormat and parses the result back, which drops every field the
     * format omits. For example, a date-only format yields midnight of that day.
     */
    public static Calendar parseDateToCalendar(long start, DateFormat viewFormat) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(start);
        String dateString = viewFormat.format(date);
        Date dateToParse = viewFormat.parse(dateString);
        calendar.setTime(dateToParse);
        return calendar;
    }

    /**
     * Tiers are checked in ascending order, so the first bound the elapsed time falls under wins.
     * For an elapsed time of 3 h 5 min, the hour tier gives 3 directly followed by the hours_ago
     * string, with no separator added. Elapsed time between 50 and 90 minutes always reads as
     * an_hour_ago.
     */
    public static String getRelativeTimeString(final Context context, final long time) {
        final long now = System.currentTimeMillis();
        final long second = 1000;
        final long minute = 60 * second;
        final long hour = 60 * minute;
        final long day = 24 * hour;
        final String timeAgo;

        // Non-positive times return a fixed English string rather than a localized resource.
        if (time <= 0) {
            timeAgo = "invalid time";
        } else if (now - time < minute) {
            timeAgo = context.getString(R.string.just_now);
        } else if (now - time < 2 * minute) {
            timeAgo = context.getString(R.string.one_minute_ago);
        } else if (now - time < 50 * minute) {
            timeAgo = (now - time) / minute + context.getString(R.string.minutes_ago);
        } else if (now - time < 1.5 * hour) {
            timeAgo = context.getString(R.string.an_hour_ago);
        } else if (now - time < day) {
            timeAgo = (now - time) / hour + context.getString(R.string.hours_ago);
        } else if (now - time < 2 * day) {
            timeAgo = context.getString(R.string.yesterday);
        } else {
            timeAgo = (now - time) / day + context.getString(R.string.days_ago);
        }
        return timeAgo;
    }

    public static String formatWithPattern(long time, String pattern) {
        return android.text.format.DateFormat.format(pattern, time).toString();
    }

    public static String formatTime(Context context, long time) {
        Date date = new Date(time);
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    public static Bitmap drawableToBitmap(Drawable drawable ) {
        // A BitmapDrawable's own bitmap is returned as is, without copying, so callers share it
        // with the drawable.
        if ((drawable instanceof BitmapDrawable)) {
            BitmapDrawable bitmapDraw = (BitmapDrawable)drawable;
            if(bitmapDraw.getBitmap() != null) {
                return bitmapDraw.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size report zero or negative dimensions, so a 1x1 bitmap
        // is used instead of an invalid size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set to the canvas size, or draw() would paint into whatever bounds the
        // drawable already had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Accepts 6 to 25 characters. The letters-only check rejects pure alphabetic input up front,
     * and the regex then requires a digit or plus sign first, an optional second plus, and then
     * only digits, spaces and hyphens. For example, "+12 345 678" passes, while "12a456" fails the
     * regex.
     */
    public static boolean isValidPhoneNumber(String number) {

        if(!TextUtils.isEmpty(number) &&
                !Pattern.matches("[a-zA-Z]+", number) &&
                number.length() >= 6 && number.length() <= 25) {
            Pattern pattern = Pattern.compile("^[0-9+][\\+]?[0-9 -]+");
            Matcher matcher = pattern.matcher(number);
            return matcher.matches();
        } else {
            return false;
        }
    }

    public static String getVideoDuration(String filePath, Context context) {
        long dur = 0;
        try {
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                // The file is exposed through the app's FileProvider authority, so the path must
                // lie in a location that provider is configured to share.
                Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.ugs_file_provider_name), file);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, uri);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (time == null) {
                    TrackerLog.error(TAG, "Duration metadeta is null");
                    return null;
                }
                // The duration metadata is in milliseconds, and any parse or retriever failure
                // falls into the catch block and returns null.
                dur = Integer.parseInt(time);
                retriever.release();
                return formatDuration(dur);

            } else {
                return null;
            }
        } catch(Exception e) {
            TrackerLog.error(TAG, "Exception : " + e.getMessage());
            return null;
        }
    }

    public static void openMap(Context context, String name, double latitude, double longitude) {
        try {
            String lat = String.valueOf(latitude);
            String lon = String.valueOf(longitude);
            // Builds a geo URI centred on the point, with the same coordinates as the query and
            // the name in parentheses as the pin label.
            String drawableName = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(" + name + ")";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(drawableName));
            // Restricting the intent to the Google Maps package together with the resolveActivity
            // check means nothing happens when that app is not installed.
            intent.setPackage("com.google.android.apps.maps");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } catch(ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void deleteFileRecursively(File fileOrDirectory) {
        // Children are deleted before their directory, because File.delete only removes empty
        // directories.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteFileRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static void deleteFileTree(File rootDir){
        File[] files = rootDir.listFiles();
        // listFiles returns null for a plain file or an unreadable directory. In that case only
        // rootDir itself is deleted.
        if(files!=null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFileTree(file);
                } else {
                    file.delete();
                }
            }
        }
        rootDir.delete();
    }

    /**
     * Converts milliseconds to minutes and seconds, zero-padding single-digit seconds. For
     * example, 125400 gives 125 s, which becomes "2:05". Minutes are not capped, so 3,700,000
     * gives "61:40".
     */
    public static String formatDuration(long duration) {
        long temp = duration/1000;
        long mins = temp / 60;
        long secs = temp % 60;
        String secsString = Long.toString(secs);
        if(secsString.length() >= 2) {
            // Seconds are always below 60 here, so this keeps both digits unchanged.
            secsString = secsString.substring(0, 2);
        } else {
            secsString = "0" + secsString;
        }
        return mins + ":" + secsString;
    }


    public static int getFileSizeKb(String filePath) {
        int fileSize = 0;
        if(!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            long fileSizeLong = file.length();
            // Integer division already truncates, so 2047 bytes gives 1. A missing file has length
            // 0 and also gives 0.
            int kbLength = (int)Math.floor(fileSizeLong / 1024);
            fileSize = kbLength;
        }
        return fileSize;
    }

    public static String getErrorMessage(Context context, String constatntName, int errorCode, int httpStatusCode) {
        String errorMessage = context.getResources().getString(R.string.unknown_error);
        String methodNameConstant = constatntName ;
        // The resource name is the prefix, the error code, an underscore and the HTTP status, so a
        // prefix "login_" with code 3 and status 401 looks up the string "login_3_401".
        String resourceName = methodNameConstant + errorCode + "_" + httpStatusCode ;
        int resourceId = context.getResources().getIdentifier(resourceName,"string", context.getPackageName());
        // getIdentifier returns 0 when no such string exists, so the generic unknown_error text is
        // kept.
        if(resourceId!=0){
            errorMessage = context.getResources().getString(resourceId);
        }

        return errorMessage;
    }

    public static void showSnackbar(final Context context, int flag, View parentLayout, String str) {
        Snackbar snackbar = Snackbar.make(parentLayout, str, Snackbar.LENGTH_LONG);
        // Flags 0, 1 and 2 all show the same long snackbar, and any other flag builds it without
        // showing it.
        switch (flag) {
            case 0:
            case 1:
                snackbar.show();
                break;
            case 2:
                snackbar.show();
                break;
        }
    }

    public static Dialog createDialog(Context context) {
        return null;
    }

    public static void deleteFiles(List<String> deleteFilesList) {
        File file = null;
        for (String path : deleteFilesList) {
            // Each path is handled on its own, so an exception on one entry is printed and the
            // loop continues with the rest.
            try {
                file = new File(path);
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
