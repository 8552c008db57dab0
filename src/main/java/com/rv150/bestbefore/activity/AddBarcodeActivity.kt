/*
 * Lets the user save a barcode under a name in the local database. The code either arrives as the
 * "code" intent extra, which hides manual entry, or is typed in. saveBarcode validates the input,
 * capitalises the name and inserts a Barcode on an IO thread. It reports the outcome to the caller
 * through setResult and finishes, then calls the client's sendUnsentBarcodes. The checkbox sets
 * the record's dontSend flag and switches the hint text under it.
 */
package com.rv150.bestbefore.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import com.google.android.material.snackbar.Snackbar
import com.rv150.bestbefore.Models.Barcode
import com.rv150.bestbefore.R
import com.rv150.bestbefore.database.BarcodeDao
import com.rv150.bestbefore.exception.StorageException
import com.rv150.bestbefore.network.BarcodeClient

import java.util.concurrent.Callable

class AddBarcodeActivity : AppCompatActivity() {

    private lateinit var enterBarcodeLabel: TextView
    private lateinit var enterBarcode: EditText
    private lateinit var enterName: EditText
    private lateinit var dontSend: CheckBox
    private lateinit var hint: TextView

    private lateinit var barcodeDAO: BarcodeDao

    /**
     * Holds the code from the intent extra, or the typed code once it passes validation in
     * saveBarcode; otherwise it stays empty.
     */
    private var barcode: String = ""

    private val networkManager = BarcodeClient.getInstance()

    @SuppressLint("RxLeakedSubscription")
    private fun saveBarcode() {
        val name = enterName.text.toString()
        // Validation regarding name
        if (name.isEmpty()) {
            enterName.error = getString(R.string.enter_name)
            return
        }

        // The input is visible only when no code came with the intent, so only then is the typed
        // text required and read.
        if (enterBarcode.visibility == View.VISIBLE) {
            if (enterBarcode.text.toString().isEmpty()) {
                enterBarcode.error = getString(R.string.enter_barcode)
                return
            }
            barcode = enterBarcode.text.toString()
        }

        val dontSendValue = if (dontSend.isChecked) 1 else 0

        // The name is non-empty here, so the first character can be upper-cased, e.g. "milk"
        // becomes "Milk"; id and date keep their defaults of -1 and the current time.
        val b = Barcode(
            code = barcode,
            name = name.substring(0, 1).toUpperCase() + name.substring(1),
            dontSend = dontSendValue
        )

        // The insert runs on IO, while the side-effect handlers run on the main thread because
        // they show toasts and finish. An error still reaches ErrorLogger after doOnError. On
        // success, the final observeOn moves sendUnsentBarcodes back onto IO.
        Single.fromCallable(Callable { barcodeDAO.insert(b) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(Consumer { e ->
                val errorId = if (e is StorageException) R.string.barcode_fail else R.string.unexpected_error
                Toast.makeText(this, errorId, Toast.LENGTH_SHORT).show()
                // A failed insert also closes the screen, so the caller sees RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED)
                finish()
            })
            .doOnSuccess(Consumer {
                // The caller reads the saved name and code from the "name" and "code" extras.
                val resultIntent = Intent()
                    .putExtra("name", b.name)
                    .putExtra("code", b.code)
                setResult(Activity.RESULT_OK, resultIntent)

                Toast.makeText(this, R.string.barcode_success, Toast.LENGTH_SHORT).show()
                finish()
            })
            .observeOn(Schedulers.io())
            .subscribe(Consumer { networkManager.sendUnsentBarcodes(applicationContext) }, ErrorLogger.instance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_barcode)
        title = getString(R.string.add_barcode)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        enterBarcodeLabel = findViewById(R.id.add_barcode)
        enterBarcode = findViewById(R.id.enter_barcode)
        enterName = findViewById(R.id.enter_name)
        val saveButton = findViewById<Button>(R.id.saveButton)
        saveButton.setOnClickListener {
            saveBarcode()
        }
        val showBarcodeText = findViewById<TextView>(R.id.showBarcodeText)
        // A code passed by the caller replaces manual entry, and the snackbar's dismiss action
        // ends with result code 2, which differs from RESULT_OK and RESULT_CANCELED.
        intent?.extras?.getString("code")?.also { s ->
            enterBarcodeLabel.visibility = View.GONE
            enterBarcode.visibility = View.GONE
            barcode = s

            showBarcodeText.text = s
            val snackbar = Snackbar.make(
                findViewById(R.id.root_view),
                R.string.automatic_saving,
                Snackbar.LENGTH_LONG
            )
            // The duration is in milliseconds, so this overrides LENGTH_LONG with ten seconds.
            snackbar.setDuration(10000)
            snackbar.setAction(
                R.string.dismiss_button,
                View.OnClickListener {
                    val resultIntent = Intent()
                    setResult(2, resultIntent)
                    finish()
                }
            )
            snackbar.show()
        } ?: run {

            showBarcodeText.visibility = View.GONE
        }

        barcodeDAO = BarcodeDao.getInstance(applicationContext)

        // HINT UNDER CHECKBOX
        hint = findViewById(R.id.hint)
        // CHECKBOX
        dontSend = findViewById(R.id.dont_send)

        // -------- LISTENER ON CLICK TO CHECKBOX ------------ //

        dontSend.setOnClickListener {
            // The hint changes only on click, so before the first click its text comes from the
            // layout.
            hint.text = if (dontSend.isChecked) {
                getString(R.string.barcode_not_send)
            } else {
                getString(R.string.barcode_send)
            }
        }
    }

    /**
     * Up closes without setting a result, and returning true consumes every menu item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }
}
