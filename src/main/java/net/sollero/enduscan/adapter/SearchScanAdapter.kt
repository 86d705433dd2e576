/*
 * Shows scan records as rows of a RecyclerView, numbered and coloured by whether a bib was
 * captured. The constructor's list is deduplicated by id and sorted newest first by orderScans,
 * which runs at construction and again each time a holder is created. onBindViewHolder then fills
 * a row from the sorted list at the given position and picks one of two colour routines. The
 * context field is replaced by the parent's context when holders are created, and the colour
 * routines read it.
 */
package net.sollero.enduscan.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.database.sqlite.SQLiteDatabase
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import net.sollero.enduscan.R
import net.sollero.enduscan.database.EnduDBHelper
import net.sollero.enduscan.model.ScanResponse
import net.sollero.enduscan.utils.BarcodeEditText

class SearchScanAdapter(
    var context: Context,
    private var scans: ArrayList<ScanResponse>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Serializable {

    // The rows are ordered before the list reports its size, so ordering never shrinks a list
    // that is already being laid out.
    init {
        orderScans()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        // Opens a writable handle each time a holder is created and stores it in the companion
        // field, replacing the handle held before.
        db = EnduDBHelper(context).writableDatabase
        // The list is reordered again while a holder is being created, before rows are bound.
        orderScans()
        return SearchScanHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_chronometer,parent,false))
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is SearchScanHolder) {
            holder.scan = scans[position]
            // Turns an ISO-style timestamp into display text: the "T" separator becomes a space
            // and every "Z" is removed, so "aTbZ" shows as "a b".
            holder.times.text = holder.scan.dateTime.replace("T", " ").replace("Z", "")
            // The marker is shown only for scans held locally (fromServer false).
            holder.isSent.visibility = if (holder.scan.fromServer) View.INVISIBLE else View.VISIBLE
            // The row number is one plus the index of the first list entry equal to this scan.
            holder.nPassage.text = (scans.indexOf(holder.scan) + 1).toString()
            holder.raceBib.setText(holder.scan.bib)
            holder.raceBib.isEnabled = false
            // Both branches set every colour, so a recycled holder never keeps the previous row's
            // colours.
            if (holder.scan.bib.isNullOrEmpty()) {
                prepareRowNoBib(holder)
            } else {
                prepareRow(holder)
            }
        }
    }

    override fun getItemCount(): Int {
        return scans.size
    }

    // Keeps one scan per id (preferring the local copy over the server one) and orders them by date, newest first
    private fun orderScans(){
        val scansDate = HashMap<String, ArrayList<Long>>()
        val scansId = HashMap<Long, ScanResponse>()
        scans.forEach {
            if(scansDate.containsKey(it.dateTime)){
                // The !! requires every scan to carry an id; a null id throws here.
                scansDate[it.dateTime]?.add(it.id!!)
            }else{
                scansDate[it.dateTime] = arrayListOf(it.id!!)
            }
            if(scansId.containsKey(it.id)) {
                // When an id appears twice, the local copy wins. The losing copy's id is dropped from
                // its date so the id is not listed under two dates.
                scansId[it.id]?.also { sr ->
                    if (sr.fromServer) {
                        // Example: id 5 from the server under "10:00", then id 5 held locally
                        // under "10:05". The local copy replaces the stored one and 5 leaves the
                        // "10:00" list, so only one row remains.
                        if (!it.fromServer) {
                            scansId[it.id!!] = it
                            scansDate[sr.dateTime]?.remove(sr.id!!)
                        }
                    } else {
                        if (it.fromServer) {
                            scansId[it.id!!] = sr
                            scansDate[it.dateTime]?.remove(it.id!!)
                        }
                    }
                }
            }else{
                scansId[it.id!!] = it
            }
        }
        // Keys are sorted as strings, so newest first holds only while timestamps sort lexically
        // in time order.
        val orderedDate = scansDate.toSortedMap()
        val orderedScanlist = arrayListOf<ScanResponse>()
        orderedDate.keys.reversed().forEach {
            scansDate[it]?.forEach { id ->
                if(scansId.keys.contains(id)){
                    scansId[id]?.also { sr ->
                        orderedScanlist.add(sr)
                    }
                }
            }
        }
        // Points the adapter at a new list; the list passed to the constructor is left as it was.
        scans = orderedScanlist
    }

    private fun prepareRowNoBib(holder: SearchScanHolder) {
        val color: Int = ContextCompat.getColor(context,R.color.redLight)
        holder.raceBib.setTextColor(color)
        holder.raceBib.setHintTextColor(color)
        ViewCompat.setBackgroundTintList(
            holder.raceBib,
            ColorStateList.valueOf(color)
        )
        // The no-bib row sets a red foreground tint; prepareRow sets it back to grey.
        holder.raceBib.foregroundTintList = ColorStateList.valueOf(color)

        holder.times.setTextColor(color)
        holder.nPassage.setTextColor(color)
    }
    private fun prepareRow(holder: SearchScanHolder) {
        val color: Int = ContextCompat.getColor(context,R.color.greyNormal)
        holder.raceBib.setTextColor(color)
        holder.raceBib.setHintTextColor(color)
        ViewCompat.setBackgroundTintList(
            holder.raceBib,
            ColorStateList.valueOf(color)
        )
        holder.raceBib.foregroundTintList = ColorStateList.valueOf(color)
        holder.times.setTextColor(color)
        holder.nPassage.setTextColor(color)
    }

    class SearchScanHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val times: TextView = itemView.findViewById(R.id.tv_chronometer_list_item)
        val nPassage: TextView = itemView.findViewById(R.id.tv_id_list_item)
        /**
         * Looked up as BarcodeEditText but kept as a plain EditText.
         */
        val raceBib: EditText = itemView.findViewById<BarcodeEditText>(R.id.et_race_bib_listitem)
        val isSent: TextView = itemView.findViewById(R.id.tv_sent_item)
        /**
         * Assigned in onBindViewHolder before any read.
         */
        lateinit var scan: ScanResponse
    }

    companion object{
        /**
         * Shared by every adapter instance, so the latest holder creation in any adapter sets it.
         */
        private var db: SQLiteDatabase? = null
    }
}
