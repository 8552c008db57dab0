/*
 * Imports on the AsyncTask background thread and reports the result on the main thread. Without
 * merge, doInBackground first empties both tables. For each group name it then finds or creates
 * the group and inserts that group's products under its id. It returns the source name on success,
 * or null after a StorageException. onPostExecute turns that into a success or error toast. Only
 * the application context is kept, so the task may outlive the activity that started it.
 */
package com.rv150.bestbefore.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rv150.bestbefore.Models.Group;
import com.rv150.bestbefore.Models.Product;
import com.rv150.bestbefore.R;
import com.rv150.bestbefore.database.GroupDao;
import com.rv150.bestbefore.database.ProductDao;
import com.rv150.bestbefore.exception.StorageException;

import java.util.List;
import java.util.Map;

/**
 * Stores products read by DataExporter.readData, keyed by group name. Without merge the stored
 * products and groups are replaced; with merge they are added to. The parameter of execute names
 * the source in the result toast.
 */
public class ImportTask extends AsyncTask<String, Void, String> {
    @SuppressLint("StaticFieldLeak")
    private final Context context;
    private final Map<String, List<Product>> products;
    private final boolean merge;

    public ImportTask(Context context, Map<String, List<Product>> products, boolean merge) {
        this.context = context.getApplicationContext();
        this.products = products;
        this.merge = merge;
    }

    @Override
    protected String doInBackground(String... source) {
        ProductDao productDao = ProductDao.getInstance(context);
        GroupDao groupDao = GroupDao.getInstance(context);
        try {
            if (!merge) {
                productDao.deleteAll();
                groupDao.deleteAll();
            }
            for (Map.Entry<String, List<Product>> entry : products.entrySet()) {
                // -1 is the no-group id; the empty-string key, which exportData uses for ungrouped
                // products, keeps it.
                long groupId = -1;
                if (!entry.getKey().isEmpty()) {
                    Group group = groupDao.getByName(entry.getKey());
                    // An existing group with that name is reused, which keeps merging clear of the
                    // UNIQUE name constraint; otherwise insert's return value becomes the id.
                    groupId = group != null ? group.getId() : groupDao.insert(new Group(entry.getKey()));
                }
                for (Product product : entry.getValue()) {
                    // Every product is given the group id from this database, whatever id it
                    // carried before.
                    product.setGroupId(groupId);
                    productDao.insert(product);
                }
            }
            // execute must receive at least one argument, its source label, which is handed to
            // onPostExecute.
            return source[0];
        } catch (StorageException e) {
            Log.e(ImportTask.class.getSimpleName(), "Import failed", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            // null tells onPostExecute to show the error toast.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String source) {
        if (source != null) {
            // import_success is formatted with the source name.
            Toast.makeText(context, context.getString(R.string.import_success, source), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.error_occurred, Toast.LENGTH_SHORT).show();
        }
    }
}
