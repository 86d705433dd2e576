package net.sollero.enduscan.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface

import androidx.core.app.ActivityCompat

class RequestCameraPermissionListener(
    private val context: Context,
    private val permissions: Array<String>
) : DialogInterface.OnClickListener {

    /**
     * The context must be an Activity or the cast throws; the result arrives in that activity's
     * permission callback under request code RC_HANDLE_CAMERA_PERM.
     */
    override fun onClick(dialog: DialogInterface, which: Int) =
        ActivityCompat.requestPermissions(context as Activity, permissions, ConstantsUtils.RC_HANDLE_CAMERA_PERM)
}
