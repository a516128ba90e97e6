/*
 * Builds an alert dialog with two choices for a photo whose Uri and message text come from the
 * arguments, and reports the choice to a ShareOptionsListener found through SupportFragmentUtils.
 * Each button passes its code back together with the same Uri.
 */
package com.selrodor.live.fragments

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selrodor.live.R
import com.selrodor.live.utils.SupportFragmentUtils

/**
 * Asks how to share a photo: share it (1) or send it to the video board (0).
 */
class ShareOptionsFragment : DialogFragment() {

    interface ShareOptionsListener {
        fun onShareOptionSelected(buttonId: Int, imageUri: Uri)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // newInstance always stores the Uri; a dialog created without it throws here.
        val uri: Uri = args.getParcelable("arg:uri")!!
        // The listener is looked up once per dialog creation, and both button lambdas keep that
        // reference.
        val listener = SupportFragmentUtils.getListener(this, ShareOptionsListener::class.java)
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.selfie_cam_share_options_title)
                .setMessage(args.getString("arg:text"))
                .setPositiveButton(R.string.selfie_cam_share_option_share) { _, _ -> listener.onShareOptionSelected(1, uri) }
                .setNeutralButton(R.string.selfie_cam_share_option_video_board) { _, _ -> listener.onShareOptionSelected(0, uri) }
                .create()
    }

    companion object {
        fun newInstance(uri: Uri, text: String?): ShareOptionsFragment {
            return ShareOptionsFragment().apply {
                arguments = Bundle(2).apply {
                    putParcelable("arg:uri", uri)
                    putString("arg:text", text)
                }
            }
        }
    }
}
