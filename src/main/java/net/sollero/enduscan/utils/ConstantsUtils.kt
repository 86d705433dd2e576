/*
 * Holds compile-time constants shared across the app: shared preferences keys, activity request
 * codes, date and time patterns and a few fixed strings, all reached through the companion object.
 */
package net.sollero.enduscan.utils

class ConstantsUtils {
    companion object {
        const val DBNAME = "EnduDB"
        /**
         * Same string as PREFS_FILENAME in PreferencesManager, so both name the same shared
         * preferences file.
         */
        const val PREFERENCES = "PREFERENCES"
        /**
         * The stored key string is "EVENT_ID", not the constant's name.
         */
        const val EDITION_ID = "EVENT_ID"
        const val EDITION_NAME = "EDITION_NAME"
        const val EDITION = "EDITION"
        const val LOCATION_ID = "LOCATION_ID"
        const val LOCATION_NAME = "LOCATION_NAME"
        const val OPERATOR_ID = "OPERATOR_ID"
        const val USERNAME = "USERNAME"
        const val PW = "PW"
        const val LAST_EDITION = "LAST_EDITION"
        const val LAST_EDITION_ID = "LAST_EDITION_ID"
        const val LAST_LOCATION = "LAST_LOCATION"
        /**
         * Request codes should stay distinct so each returned result can be matched to its
         * request.
         */
        const val RC_HANDLE_CAMERA_PERM = 1001
        const val RC_SCAN_BARCODE = 2352
        const val RC_SETTING = 2353
        const val TIME_FORMAT = "HH:mm:ss"
        const val DATE_FORMAT = "yyyy-MM-dd"
        /**
         * The date and time patterns joined by a single space.
         */
        const val DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
        const val DATE_SET = "DATE_SET"
        const val TIME_SET = "TIME_SET"
        const val DATETIME_SETTING = "DATETIME_SETTING"
        const val HM_LOCATIONS = "HashMapLocations"
        const val LAST_USERNAME = "LAST_USERNAME"
        const val LAST_PW = "LAST_PW"
        const val SWITCH_STATE = "SWITCHSTATE"
        const val LAST_LOGIN = "LAST_LOGIN"

        const val BT_ABC = "abc"
        const val BT_123 = "123"
        const val BARCODE_RECEIVER_EXIT = "BARCODE_RECEIVER_EXIT"
    }
}
