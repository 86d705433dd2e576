/*
 * Timer task that, when it fires, starts the supplied intent from the activity and then finishes
 * that activity, so the new screen replaces it.
 */
package net.sollero.enduscan.utils

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import java.util.HashMap
import java.util.TimerTask

import net.sollero.enduscan.model.EditionResponse

class StartNewMainTask(
    private val intent: Intent,
    private val edition: EditionResponse,
    private val hmEdition2Locations: HashMap<*, *>,
    private val operatorId: Long,
    private val activity: AppCompatActivity
) : TimerTask() {

    override fun run() {
        activity.startActivity(intent)
        activity.finish()
    }
}
