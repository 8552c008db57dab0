/*
 * Robolectric tests for separate parts, run against a plain Activity. They cover click positions
 * from ItemClickSupport on a RecyclerView, the capture intent inside ImageIntents' chooser, and
 * TimePreference1 reading and saving the first reminder time. They also cover the summary of
 * ListPreferenceWithSummary and ProductCatalog.MeasureUnit's label lookup. Tests that need layout
 * or dialogs run the main looper before they assert.
 */
package com.rv150.bestbefore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rv150.bestbefore.preference.ListPreferenceWithSummary;
import com.rv150.bestbefore.preference.TimePreference1;
import com.rv150.bestbefore.service.ImageIntents;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * JUnit creates a new test instance per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void itemClickGivesTheRowPosition() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each row is a bare TextView, so getChildAt(1) is the view bound at position 1
                // once laid out.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                // Three rows, so the click can land on one that isn't first.
                return 3;
            }
        });
        // A one-element array lets the lambda record the position; -1 stays if no click arrives.
        int[] clicked = {-1};
        ItemClickSupport support = ItemClickSupport.get(list)
                .setOnItemClickListener((parent, position, v) -> clicked[0] = position);
        // The test expects get on the same list to return the object already attached, not a new
        // one.
        assertSame(support, ItemClickSupport.get(list));
        activity.setContentView(list);
        // The list creates child views only after it is in a window and the looper has run a
        // layout pass.
        shadowOf(getMainLooper()).idle();

        list.getChildAt(1).performClick();
        // A click on the second child must report position 1.
        assertEquals(1, clicked[0]);
    }

    @Test
    public void imageChooserCaptureWritesToTheFileProvider() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an app for ACTION_IMAGE_CAPTURE, so the package manager resolves one that the
        // capture intent can target.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        Intent chooser = ImageIntents.createImageChooserIntent(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The capture intent sits inside the chooser under EXTRA_INTENT, addressed to the resolved
        // camera package.
        Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals("com.example.camera", capture.getPackage());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output must be a content URI from the app's file-provider authority, not a file
        // path.
        assertEquals("content", output.getScheme());
        assertEquals("com.rv150.bestbefore.my.package.name.provider", output.getAuthority());

        // Without external storage the photo goes to the internal cache, still through the provider.
        Context noExternal = new ContextWrapper(activity) {
            @Override
            public File getExternalCacheDir() {
                // Returning null makes this context report no external cache dir.
                return null;
            }
        };
        capture = ImageIntents.createImageChooserIntent(noExternal).getParcelableExtra(Intent.EXTRA_INTENT);
        output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the authority is checked, so both storage cases must go through the same provider.
        assertEquals("com.rv150.bestbefore.my.package.name.provider", output.getAuthority());
    }

    @Test
    public void timePreferenceShowsAndSavesTheFirstTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes synchronously, so 9:45 is stored before the dialog opens.
        prefs.edit().putInt("first_hour", 9).putInt("first_minute", 45).commit();
        // The attribute set gives the preference the pref_time layout, which holds
        // pref_time_picker.
        TimePreference1 preference = new TimePreference1(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.dialogLayout, "@layout/pref_time").build());
        PreferenceScreen screen = new PreferenceManager(activity, 0).createPreferenceScreen(activity);
        screen.addPreference(preference);

        // The preference joins a screen first, and performClick receives that screen.
        preference.performClick(screen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.pref_time_picker);
        // first_hour and first_minute are the keys AlarmReceiver reads for reminder 1.
        assertEquals(9, (int) picker.getCurrentHour());
        assertEquals(45, (int) picker.getCurrentMinute());

        picker.setCurrentHour(6);
        picker.setCurrentMinute(7);
        // The looper is idled after the positive button, so any posted save runs before the reads.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The -1 defaults make a missing write fail the assertion.
        assertEquals(6, prefs.getInt("first_hour", -1));
        assertEquals(7, prefs.getInt("first_minute", -1));
    }

    @Test
    public void listPreferenceSummaryIsTheChosenEntry() {
        ListPreferenceWithSummary preference = new ListPreferenceWithSummary(activity);
        preference.setEntries(new CharSequence[]{"One day", "Two days"});
        preference.setEntryValues(new CharSequence[]{"1", "2"});
        // Value 2 sits at index 1 of the entry values, so the summary must be the entry at index
        // 1, Two days.
        preference.setValue("2");
        assertEquals("Two days", preference.getSummary().toString());
        // Changing the value must update the summary too, not just set it once.
        preference.setValue("1");
        assertEquals("One day", preference.getSummary().toString());
    }

    @Test
    public void measureUnitFromLabel() {
        // Both an upper-case label and a lower-case one must resolve to their units, and an
        // unknown label gives null rather than throwing.
        assertEquals(ProductCatalog.MeasureUnit.KG, ProductCatalog.MeasureUnit.fromLabel("КГ"));
        assertEquals(ProductCatalog.MeasureUnit.ML, ProductCatalog.MeasureUnit.fromLabel("мл"));
        assertNull(ProductCatalog.MeasureUnit.fromLabel("box"));
    }
}
