/*
 * Shows barcodes in a RecyclerView and narrows them with a text filter over name and code. The
 * full list lives in data and the shown rows in filteredData; with no filter active both point to
 * the same list object, and addItem tests exactly that identity. Filtering builds a new list in
 * performFiltering and publishResults swaps it in, while addItem, updateItem and removeItem edit
 * both lists and send the narrowest notification they can. Row taps are pushed into clickSubject,
 * which callers observe through clicks.
 */
package com.rv150.bestbefore.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import com.rv150.bestbefore.Models.Barcode
import com.rv150.bestbefore.R

import java.util.Locale

class BarcodeAdapter(data: List<Barcode>) : RecyclerView.Adapter<BarcodeAdapter.BarcodeViewHolder>(),
    Filterable {
    private val clickSubject: PublishSubject<Barcode> = PublishSubject.create()
    private val longClickSubject: PublishSubject<Barcode> = PublishSubject.create()

    /**
     * filteredData starts as the very same list object as data, not a copy, so edits to data show
     * directly while no filter is active.
     */
    private var data: ArrayList<Barcode> = ArrayList(data)
    private var filteredData: ArrayList<Barcode> = this.data

    fun addItem(item: Barcode) {
        // A filtered list gives way to the whole data, so then every row changes, not just the new one.
        val wasFiltered = filteredData !== data
        data.add(item)
        filteredData = data
        if (wasFiltered) notifyDataSetChanged() else notifyItemInserted(filteredData.size - 1)
    }

    fun updateItem(item: Barcode) {
        // Looks up by id among the shown rows only, so an item hidden by the current filter stays
        // unchanged in data and no row is notified.
        val oldItem = filteredData.firstOrNull { it.id == item.id } ?: return
        val filteredIndex = filteredData.indexOf(oldItem)
        filteredData[filteredIndex] = item

        // When filteredData is the same list as data, the write above has already changed data; if
        // indexOf then no longer finds the old item, the -1 check skips a second change.
        val index = data.indexOf(oldItem)
        if (index != -1) {
            data[index] = item
        }

        notifyItemChanged(filteredIndex)
    }

    fun removeItem(item: Barcode) {
        val oldItem = filteredData.firstOrNull { it.id == item.id } ?: return
        val filteredIndex = filteredData.indexOf(oldItem)
        filteredData.removeAt(filteredIndex)

        val index = data.indexOf(oldItem)
        if (index != -1) {
            data.removeAt(index)
        }

        notifyItemRemoved(filteredIndex)
    }

    val clicks: Observable<Barcode>
        get() = clickSubject

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BarcodeViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_code, parent, false)
        return BarcodeViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: BarcodeViewHolder, position: Int) {
        // The listeners capture the item bound right now; rebinding the holder replaces both
        // listeners, so a recycled row never reports its previous item.
        val currentItem = filteredData[position]
        viewHolder.codeView.text = currentItem.code
        viewHolder.nameView.text = currentItem.name
        viewHolder.itemView.setOnClickListener {
            clickSubject.onNext(currentItem)
        }
        viewHolder.itemView.setOnLongClickListener {
            longClickSubject.onNext(currentItem)
            true
        }
    }

    override fun getItemCount(): Int {
        return filteredData.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this off the main thread; the pattern is lowercased with the default
             * locale and matched as a substring of the lowercased name or code, so "mil" matches a
             * name "Milk".
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterPattern = constraint.toString().lowercase(Locale.getDefault())
                val results = FilterResults()
                val filteredList: MutableList<Barcode> = ArrayList()
                val count: Int

                if (filterPattern.isNotBlank()) {
                    for (barcode in data) {
                        if (barcode.name.lowercase(Locale.getDefault()).contains(filterPattern) ||
                            barcode.code.lowercase(Locale.getDefault()).contains(filterPattern)
                        ) {
                            filteredList.add(barcode)
                        }
                    }

                    count = filteredList.size
                    results.values = filteredList
                } else {
                    // A blank pattern returns data itself, so publishResults makes filteredData
                    // the same list again and addItem then sees no filter.
                    results.values = data
                    count = data.size
                }

                results.count = count
                return results
            }

            override fun publishResults(
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                // Runs on the main thread; the cast holds because both branches above supply an
                // ArrayList.
                filteredData = filterResults.values as ArrayList<Barcode>
                notifyDataSetChanged()
            }
        }
    }

    class BarcodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val codeView: TextView = itemView.findViewById(R.id.code)
        val nameView: TextView = itemView.findViewById(R.id.name)
    }
}
