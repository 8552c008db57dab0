/*
 * Builds a chooser that lets the user pick an image from a gallery or take a photo with a camera
 * app. createImageChooserIntent first gets a temp file from createTempImageFile and passes it to
 * the camera as a FileProvider URI. It then adds one package-specific copy of each intent per
 * resolving activity. The static fallbackUsed flag persists across calls and moves later temp
 * files to the internal cache.
 */
package com.rv150.bestbefore.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rv150.bestbefore.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ImageIntents {
    /**
     * Each copy is pinned to one handling activity's package; the caller's list is filled in place
     * and also returned.
     */
    private static List<Intent> addResolvingIntents(Context context, List<Intent> allIntents, Intent intent) {
        for (final ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent newIntent = new Intent(intent);
            newIntent.setPackage(packageName);
            allIntents.add(newIntent);
        }
        return allIntents;
    }

    public static Intent createImageChooserIntent(Context context) throws IOException {
        List<Intent> allIntents = new ArrayList<>();
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra("return-data", true);

        File photo = createTempImageFile(context);
        // FileProvider.getUriForFile throws when no provider with this authority covers the file's
        // directory.
        Uri photoUri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".my.package.name.provider",
                photo
        );
        // The camera app writes the full-size photo to this URI instead of returning it in the
        // result.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // Gallery handlers go in before camera handlers, so when any camera app resolves, the
        // chooser's main intent is a camera one.
        addResolvingIntents(context, allIntents, galleryIntent);
        addResolvingIntents(context, allIntents, captureIntent);
        // The last resolved intent becomes the chooser's main intent, the rest are offered as initial intents
        Intent mainIntent = null;
        if (allIntents.size() > 0) {
            mainIntent = allIntents.remove(allIntents.size() - 1);
            Intent chooserIntent = Intent.createChooser(mainIntent, context.getString(R.string.chooser_define_source));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[]{}));
            return chooserIntent;
        }
        // When neither intent resolves, this returns null, and callers must check before starting
        // it.
        return mainIntent;
    }

    // Once the external cache fails, a temp file in the internal cache is used from then on
    public static File createTempImageFile(Context context) throws IOException {
        File tempImage;
        try {
            if (fallbackUsed) {
                // Throwing reuses the catch path, so every later call also records an exception to
                // Crashlytics.
                throw new RuntimeException("Go to way2");
            }
            // Without external storage the cache dir is null, and the catch takes the fallback.
            tempImage = new File(Objects.requireNonNull(context.getExternalCacheDir()), "tempImage");
            // Only the directory is created; the external file keeps the fixed name "tempImage",
            // so each call returns the same path.
            if (tempImage.getParentFile() != null) {
                tempImage.getParentFile().mkdirs();
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            fallbackUsed = true;
            // createTempFile creates a new, uniquely named empty file on each call.
            tempImage = File.createTempFile("tempImage", null, context.getCacheDir());
        }
        return tempImage;
    }

    /**
     * Static, so once set it lasts for the life of the process.
     */
    private static boolean fallbackUsed = false;

}
