/*
 * Shows a "Server Error" alert asking the user to try again later, and its Ok button closes the
 * screen instead of retrying. onCreateDialog builds it on the hosting activity and gives that
 * activity to OkListener, which cancels the dialog and finishes it.
 */
package io.custom.osflow.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

class ServerErrorDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the hosting activity as context; Ok finishes that same activity.
        val activity = requireActivity() as AppCompatActivity
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Server Error")
            .setMessage("Please try again later")
            .setPositiveButton("Ok", OkListener(activity,this))
        return builder.create()
    }

    /**
     * The activity is captured when the dialog is built, so onClick finishes that same instance.
     */
    class OkListener(private val activity: AppCompatActivity,private val fragment: ServerErrorDialog):DialogInterface.OnClickListener{
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            dialogInterface!!.cancel()
            activity.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
