/*
 * Shows a spinner of groups and the list of products in the one selected. loadGroups puts an
 * all-fresh entry first, then the stored groups, into the groups field and the spinner, in the
 * same order, so spinner positions index that list. A selection stores the group's id, and
 * refreshProducts reloads the list from ProductDao for that id. The dialogs named in the class
 * comment call the public actions, which change storage and then refresh or rebuild the list.
 */
package com.rv150.bestbefore.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rv150.bestbefore.Models.Group;
import com.rv150.bestbefore.Models.Product;
import com.rv150.bestbefore.R;
import com.rv150.bestbefore.database.GroupDao;
import com.rv150.bestbefore.database.ProductDao;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: a spinner of groups, headed by all fresh products, and the list of the selected
 * group's products. It is the host of DeleteAllDialog, DeleteGroupDialog and RateAppDialog.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /** The id ProductDao.getByGroup takes for all products that are not removed. */
    public static final long ALL_FRESH_PRODUCTS = 99990L;

    /**
     * Runs in step with the spinner items: spinner position n is groups.get(n), and the all-fresh
     * entry is at position 0.
     */
    private final List<Group> groups = new ArrayList<>();
    private Spinner groupsSpinner;
    private ArrayAdapter<Product> productsAdapter;
    /**
     * The id whose products the list shows; ALL_FRESH_PRODUCTS marks the all-fresh entry, which
     * has no row of its own.
     */
    private long selectedGroupId = ALL_FRESH_PRODUCTS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        groupsSpinner = findViewById(R.id.groups_spinner);
        groupsSpinner.setOnItemSelectedListener(this);

        // The base getView writes only the item's toString into R.id.title; this override replaces
        // that text and also fills R.id.date.
        productsAdapter = new ArrayAdapter<Product>(this, R.layout.item_product, R.id.title) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Product product = getItem(position);
                // A null or empty title shows the empty_product_title string; the date uses the
                // default locale's date format.
                String title = product.getTitle();
                ((TextView) view.findViewById(R.id.title)).setText(title == null || title.isEmpty()
                        ? getString(R.string.empty_product_title) : title);
                ((TextView) view.findViewById(R.id.date)).setText(
                        DateFormat.getDateInstance().format(product.getDate().getTime()));
                return view;
            }
        };
        ListView productsList = findViewById(R.id.products_list);
        productsList.setAdapter(productsAdapter);

        // Must run after the list adapter exists, since loadGroups ends in refreshProducts, which
        // fills productsAdapter.
        loadGroups();
    }

    private void loadGroups() {
        Group allFresh = new Group(getString(R.string.all_fresh_products));
        // The all-fresh entry carries the sentinel id, so onItemSelected can pass it straight to
        // getByGroup.
        allFresh.setId(ALL_FRESH_PRODUCTS);
        // Cleared first, so a reload after deleteGroup doesn't append the stored groups a second
        // time.
        groups.clear();
        groups.add(allFresh);
        groups.addAll(GroupDao.getInstance(this).getAll());

        List<String> names = new ArrayList<>();
        for (Group group : groups) {
            names.add(group.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupsSpinner.setAdapter(adapter);
        // Reset to match the new adapter, which lists the all-fresh entry at position 0.
        selectedGroupId = ALL_FRESH_PRODUCTS;
        refreshProducts();
    }

    private void refreshProducts() {
        productsAdapter.clear();
        // getByGroup receives either the sentinel, which gives every non-removed product, or a
        // stored group id.
        productsAdapter.addAll(ProductDao.getInstance(this).getByGroup(selectedGroupId));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes groups directly, because names was built from groups in the same
        // order.
        selectedGroupId = groups.get(position).getId();
        refreshProducts();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /** Marks the fresh products of the selected group as removed (DeleteAllDialog). */
    public void clearGroup() {
        ProductDao productDao = ProductDao.getInstance(this);
        // The all-fresh entry covers every group, so clearing it marks all fresh products as
        // removed, not just one group's.
        if (selectedGroupId == ALL_FRESH_PRODUCTS) {
            productDao.markFreshAsRemoved();
        } else {
            productDao.markGroupFreshAsRemoved(selectedGroupId);
        }
        refreshProducts();
        Toast.makeText(this, R.string.group_was_cleared, Toast.LENGTH_SHORT).show();
    }

    /** Removes the fresh products of the selected group and deletes it (DeleteGroupDialog). */
    public void deleteGroup() {
        // The all-fresh entry can't be deleted, so only a toast is shown and storage is left
        // unchanged.
        if (selectedGroupId == ALL_FRESH_PRODUCTS) {
            Toast.makeText(this, R.string.you_can_not_delete_group, Toast.LENGTH_SHORT).show();
            return;
        }
        ProductDao.getInstance(this).markGroupFreshAsRemoved(selectedGroupId);
        GroupDao.getInstance(this).deleteById(selectedGroupId);
        // Rebuilds the spinner without the deleted group and moves the selection back to all fresh
        // products.
        loadGroups();
        Toast.makeText(this, R.string.group_was_deleted, Toast.LENGTH_SHORT).show();
    }

    /** Opens this app's page in the store (RateAppDialog, Rate). */
    public void openStoreListing() {
        // Sends ACTION_VIEW with a market: URI built from this app's package name.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName())));
    }

    /** Records that the user asked to be reminded later (RateAppDialog, Later). */
    public void postponeRate() {
        // Stores the current time in milliseconds under rate_postponed_at; apply writes in the
        // background.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("rate_postponed_at", System.currentTimeMillis())
                .apply();
    }
}
