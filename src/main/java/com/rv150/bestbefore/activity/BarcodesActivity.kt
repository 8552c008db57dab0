/*
 * Shows the stored barcodes in a list and lets the user return one barcode's name to the calling
 * screen, rename it, delete it or add a new one. Filtering goes through the search view. onCreate
 * subscribes to the DAO's list stream. The adapter is built from each emitted list. Later edits,
 * deletions and additions change the adapter directly instead of reloading the list. Database
 * calls run on the io scheduler, and every view update is switched back to the main thread. Menu
 * actions exist only once a list has arrived and its adapter has been created.
 */
package com.rv150.bestbefore.activity

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rv150.bestbefore.Models.Barcode
import com.rv150.bestbefore.R
import com.rv150.bestbefore.adapter.BarcodeAdapter
import com.rv150.bestbefore.database.BarcodeDao
import com.rv150.bestbefore.network.BarcodeClient

import java.util.Comparator
import java.util.concurrent.Callable

class BarcodesActivity : AppCompatActivity(), SearchView.OnQueryTextListener {
    /*ui*/
    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned only when the first list arrives from the database; a search typed before then is
     * not applied.
     */
    private lateinit var adapter: BarcodeAdapter
    private lateinit var barcodeDAO: BarcodeDao
    private lateinit var isEmptyTV: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var fab: FloatingActionButton
    /**
     * Nullable because it is set only in onCreateOptionsMenu, and only when the search item is
     * found. Callers use safe calls.
     */
    private var searchView: SearchView? = null

    /**
     * Shared client, used after a rename to push pending barcodes when the dialog's checkbox is
     * ticked.
     */
    private val networkClient = BarcodeClient.getInstance()
    private val logTag = "BarcodesActivity"

    /**
     * Builds the rename dialog in code: a text field prefilled with the current name, plus a
     * checkbox that starts ticked.
     */
    private fun showEditDialog(barcode: Barcode) {
        val builder = AlertDialog.Builder(this).apply {
            setTitle(R.string.edit_barcode_name)
        }

        val layout = LinearLayout(this).apply {
            setOrientation(LinearLayout.VERTICAL)
        }

        val editBox = EditText(this).apply {
            setInputType(InputType.TYPE_CLASS_TEXT)
            setText(barcode.name)
        }
        layout.addView(editBox)

        val checkBox = CheckBox(this).apply {
            setText(R.string.save_on_server)
            setChecked(true)
        }
        layout.addView(checkBox)

        builder.setView(layout)

        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            val name = editBox.text.toString()

            if (name.isEmpty()) {
                Toast.makeText(this, R.string.barcode_name_empty, Toast.LENGTH_SHORT).show()
                // An empty name reopens a fresh dialog for the same barcode, so whatever the user
                // typed is discarded.
                showEditDialog(barcode)
            } else {
                // Only the first character is upper-cased with the default locale, so "milk bar"
                // becomes "Milk bar". The name is known to be non-empty here, so substring(0, 1)
                // cannot fail.
                val nameCapitalized = name.substring(0, 1).toUpperCase() + name.substring(1)
                val needUpdateOnServer = if (!checkBox.isChecked) 1 else 0
                Log.d(
                    logTag,
                    "Changing item locally, will change on server: " + needUpdateOnServer
                )
                // Code, id and date are carried over unchanged, so only the name and the flag
                // differ from the stored row.
                val updated = Barcode(
                    barcode.code,
                    nameCapitalized,
                    barcode.id,
                    barcode.date,
                    needUpdateOnServer
                )

                // doOnSuccess sits before observeOn, so the server request runs on the io thread
                // right after the local update succeeds. It never runs if the update fails.
                Single.fromCallable(Callable { barcodeDAO.update(updated) })
                    .subscribeOn(Schedulers.io())
                    .doOnSuccess {
                        if (checkBox.isChecked) {
                            Log.d(logTag, "Request on changing to server...")
                            networkClient.sendUnsentBarcodes(this)
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Toast.makeText(this, R.string.operation_completed, Toast.LENGTH_SHORT)
                            .show()
                        // The adapter is patched in place after the database write, so the list
                        // shows the new name without re-querying.
                        adapter.updateItem(updated)
                    }, Consumer {
                        Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show()
                        Log.e(BarcodesActivity::class.java.simpleName, "Error", it)
                        FirebaseCrashlytics.getInstance().recordException(it)
                    })
            }
        }

        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    private fun showBarcodeMenu(barcode: Barcode) {
        // The order of these entries fixes the indexes handled in the when below: 0 select, 1
        // edit, 2 delete.
        val menu = ArrayList<CharSequence>()

        menu.add(getString(R.string.select))
        menu.add(getString(R.string.edit))
        menu.add(getString(R.string.delete))

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.choose_action)
        builder.setItems(menu.toTypedArray()) { _, i ->
            when (i) {
                0 -> {
                    // item selected, return result
                    val resultIntent = Intent()
                    // The chosen name goes back to the starting activity under this extra key, and
                    // the screen closes with RESULT_OK.
                    resultIntent.putExtra("name_from_barcodes_activity", barcode.name)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
                1 -> showEditDialog(barcode)
                2 -> confirmDelete(barcode)
            }
        }

        builder.show()
    }

    private fun confirmDelete(barcode: Barcode) {
        val builder = AlertDialog.Builder(this)

        builder.setTitle(R.string.delete_barcode)
        val template = getString(R.string.barcode_delete_confirmation)
        // The template is filled with the barcode name through String.format, so it must contain
        // one placeholder.
        builder.setMessage(String.format(template, barcode.name))
        builder.setPositiveButton(R.string.yes) { _, _ ->
            Single.fromCallable(Callable {
                barcodeDAO.deleteById(barcode.id)
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Toast.makeText(this, R.string.operation_completed, Toast.LENGTH_SHORT).show()
                    // On success the row is removed locally. Once the count reaches zero, the
                    // empty-list text is shown.
                    adapter.removeItem(barcode)

                    if (adapter.itemCount == 0) {
                        isEmptyTV.visibility = View.VISIBLE
                    }
                }, Consumer {
                    Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show()
                    Log.e(BarcodesActivity::class.java.simpleName, "Error", it)
                    FirebaseCrashlytics.getInstance().recordException(it)
                })
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    private fun setupRecyclerView() {
        val manager = LinearLayoutManager(this)
        manager.setOrientation(LinearLayoutManager.VERTICAL)
        recyclerView.layoutManager = manager

        // The list's own size does not depend on its items, so RecyclerView can skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true)

        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, manager.orientation)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // hide the button while scrolling down, show it again while scrolling up
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The visibility checks mean hide and show are called only when the button's state
                // actually has to change.
                if (dy > 0 && fab.visibility == View.VISIBLE) {
                    fab.hide()
                } else if (dy < 0 && fab.visibility != View.VISIBLE) {
                    fab.show()
                }
            }
        })
    }

    /* Searchview listeners */
    override fun onQueryTextChange(newText: String): Boolean {
        // Returns true to mark the change as handled. The adapter's filter narrows the list on
        // each keystroke.
        if (::adapter.isInitialized) adapter.filter.filter(newText)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves submit handling to the SearchView's default action.
        return false
    }

    // if new barcode is created, add it to list
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 8 is the one the add button uses when it starts AddBarcodeActivity.
        if (requestCode == 8 && resultCode == RESULT_OK) {
            // Collapses the search view when a new barcode comes back.
            searchView?.setIconified(true)
            // The double-bang operators throw if the result arrives without an intent or without
            // extras.
            val code = data!!.extras!!.getString("code")

            // Each barcode emitted for the new code is appended to the adapter. The list is made
            // visible again, reversing the empty state that onCreate may have set.
            barcodeDAO.observeByCode(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { barcode ->
                    adapter.addItem(barcode)
                    recyclerView.visibility = View.VISIBLE
                    isEmptyTV.visibility = View.GONE
                }, ERROR_LOGGER)
        }
    }

    override fun onCreate(savedInstanceBundle: Bundle?) {
        super.onCreate(savedInstanceBundle)
        setContentView(R.layout.activity_barcodes)
        setTitle(R.string.activity_barcodes_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView = findViewById(R.id.recycler_view)
        // The scroll listener installed here reads fab only when a scroll happens, so fab can
        // still be assigned a few lines later.
        setupRecyclerView()

        isEmptyTV = findViewById(R.id.empty)
        progressBar = findViewById(R.id.progress_bar)
        fab = findViewById(R.id.fab)

        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@BarcodesActivity, AddBarcodeActivity::class.java)
                // Request code 8 is matched in onActivityResult.
                startActivityForResult(intent, 8)
            }
        })

        barcodeDAO = BarcodeDao.getInstance(applicationContext)
        // doOnNext comes before observeOn, so the sort runs on the io thread before the list
        // reaches the main thread. Each emission builds a new adapter from a copy of the list and
        // opens a new click subscription.
        barcodeDAO.observeAll()
            .doOnNext(BarcodeListSorter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { barcodes ->
                adapter =
                    BarcodeAdapter(ArrayList(barcodes))
                recyclerView.adapter = adapter

                Log.d(javaClass.simpleName, "Adapter was set, size = ${barcodes.size}")

                adapter.clicks.subscribe(Consumer {
                    showBarcodeMenu(it)
                })

                // если баркодов нет - надпись "Список пуст"
                if (barcodes.isEmpty()) {
                    // Hides the list and shows the empty text only when the first load is empty.
                    // The progress bar is hidden either way once a list arrives.
                    recyclerView.visibility = View.GONE
                    isEmptyTV.visibility = View.VISIBLE
                }

                progressBar.visibility = View.GONE
            })
    }

    /**
     * Inflates the menu and wires its search item's action view to this activity as the query
     * listener. Returning true displays the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_barcodes, menu)
        val searchItem = menu.findItem(R.id.barcodes_menu_search)

        // Searchview
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        if (searchItem != null) {
            searchView = searchItem.actionView as SearchView
        }

        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setOnQueryTextListener(this)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in onCreate closes the screen.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shared error handler for the database subscription in onActivityResult. It records the
     * throwable with Crashlytics and logs it.
     */
    private object ERROR_LOGGER : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
            Log.e(BarcodesActivity::class.java.simpleName, "Error", t)
        }
    }

    // sorts the loaded barcodes by name
    private object BarcodeListSorter : Consumer<MutableList<Barcode>> {
        /**
         * Sorts the emitted list in place with String.compareTo, which is case-sensitive. For
         * example, "Zebra" sorts before "apple" because upper-case letters have lower code values.
         */
        override fun accept(barcodes: MutableList<Barcode>) {
            barcodes.sortWith(Comparator { o1, o2 -> o1.name.compareTo(o2.name) })
        }
    }
}
