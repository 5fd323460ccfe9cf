/*
 * Shows a "No Internet" alert whose single Close button cancels the dialog and then finishes the
 * hosting activity, so the user leaves that screen rather than just closing the alert.
 * onCreateDialog casts the host to AppCompatActivity, so the host must be one or the cast throws,
 * and passes it to CloseListener, which finishes it on click.
 */
package io.custom.osflow.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

class NoInternetDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds on the activity that hosts the fragment, which the Close button later finishes.
        val activity = requireActivity() as AppCompatActivity
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("No Internet")
            .setMessage("Please check your Internet connection")
            .setPositiveButton("Close",CloseListener(activity,this))
        // Create the AlertDialog object and return it
        return builder.create()
    }

    class CloseListener(private val activity: AppCompatActivity,private val fragment: NoInternetDialog)
            : DialogInterface.OnClickListener{
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            // cancel closes the dialog first, and then finish ends the activity behind it.
            dialogInterface!!.cancel()
            activity.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
