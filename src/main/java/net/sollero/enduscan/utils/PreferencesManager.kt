/*
 * Keeps login and selection state in the private shared preferences file named PREFERENCES,
 * writing model objects as Gson JSON strings. Each method opens the file itself, so callers pass
 * only a Context. The edition and the locations list are only written here. The operator saved by
 * saveLastOperator under LAST_LOGIN is read back by getLastOperator. Writes use apply, so they
 * reach disk in the background after the in-memory values change.
 */
package net.sollero.enduscan.utils

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import net.sollero.enduscan.model.EditionResponse
import net.sollero.enduscan.model.LocationsReloadedResponse
import net.sollero.enduscan.model.OperatorResponse
import net.sollero.enduscan.utils.ConstantsUtils.Companion.LAST_LOGIN
import net.sollero.enduscan.utils.ConstantsUtils.Companion.LAST_PW
import net.sollero.enduscan.utils.ConstantsUtils.Companion.LAST_USERNAME

class PreferencesManager {

    companion object {
        private const val USER_EVENTS = "user_event"
        private const val LOCATIONS = "locations"
        private const val TAG = "PreferencesManager"
        private const val PREFS_FILENAME = "PREFERENCES"

        /**
         * Stores the raw username and password as two strings under the LAST_USERNAME and LAST_PW
         * keys.
         */
        fun saveLastLogin(context: Context, username: String, pw: String) {
            val preferences = context.getSharedPreferences(
                PREFS_FILENAME,
                Context.MODE_PRIVATE
            )
            val editor = preferences.edit()
            editor.putString(LAST_USERNAME, username)
            editor.putString(LAST_PW, pw)
            editor.apply()
        }

        fun saveEdition(context: Context, edition: EditionResponse) {
            val preferences = context.getSharedPreferences(
                PREFS_FILENAME,
                Context.MODE_PRIVATE
            )
            // The whole edition is serialised and written to the log before it is stored under
            // USER_EVENTS.
            val editionJSON = Gson().toJson(edition)
            Log.i(TAG, editionJSON)
            preferences.edit().putString(USER_EVENTS, editionJSON).apply()
        }

        fun saveLocations(context: Context, locations: ArrayList<LocationsReloadedResponse>) {
            val preferences = context.getSharedPreferences(
                PREFS_FILENAME,
                Context.MODE_PRIVATE
            )
            // The key is removed and then written again in a separate edit, so only the newly
            // serialised list remains. An empty list is stored as "[]".
            preferences.edit().remove(LOCATIONS).apply()
            val locationsJSON = Gson().toJson(locations)
            Log.i(TAG, locationsJSON)
            preferences.edit().putString(LOCATIONS, locationsJSON).apply()
        }

        /**
         * Returns null when LAST_LOGIN is absent or stored as null. Gson throws if the stored
         * string is not valid JSON.
         */
        fun getLastOperator(context: Context): OperatorResponse? {
            val preferences = context.getSharedPreferences(
                PREFS_FILENAME,
                Context.MODE_PRIVATE
                )

            var operator: OperatorResponse? = null

            if (preferences.contains(LAST_LOGIN)) {
                preferences.getString(LAST_LOGIN,null)?.let {
                    // The TypeToken for this non-generic type resolves to the OperatorResponse
                    // class itself.
                    operator = Gson().fromJson<OperatorResponse>(it, object : TypeToken<OperatorResponse>(){}.type)
                }
            }

            return operator
        }

        fun saveLastOperator(context: Context, operatorResponse: OperatorResponse) {
            val preferences = context.getSharedPreferences(
                PREFS_FILENAME,
                Context.MODE_PRIVATE
            )
            // As with locations, the old value is cleared and then replaced in a second edit.
            preferences.edit().remove(LAST_LOGIN).apply()
            val operatorJSON = Gson().toJson(operatorResponse)
            Log.i(TAG, operatorJSON)
            preferences.edit().putString(LAST_LOGIN, operatorJSON).apply()
        }
    }
}
