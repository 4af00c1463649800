/*
 * Groups static helpers in a companion object: a blocking spinner, Material alerts that forward
 * button taps to listener interfaces, Timber logging, visibility toggles and uncached Glide loads.
 */
package com.miralio.shopify.utils

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import timber.log.Timber
import java.io.File

/**
 * Dialogs, logging and view helpers shared by every screen.
 */
class MethodMaster {

    /** An OK listener that does nothing. */
    class ListenerAlertDialog : Companion.ListenerAlertDialog

    companion object {

        /** The OK button of an alert. */
        interface ListenerAlertDialog {
            /**
             * The default body lets implementers, such as the nested ListenerAlertDialog class,
             * ignore the OK tap.
             */
            fun onPositiveClick() {}
        }

        interface ListenerAlertDialog2Btn {
            fun onPositiveClick()
            fun onNegativeClick()
        }

        /** Shows a modal spinner; the caller dismisses it. */
        fun showLoading(ctx: Context?): Dialog {
            // A null context throws here. The dialog cannot be closed by back or by outside taps,
            // so it stays until the returned Dialog is dismissed.
            val dialog = Dialog(ctx!!)
            dialog.setContentView(ProgressBar(ctx))
            dialog.setCancelable(false)
            dialog.show()
            return dialog
        }

        fun showAlert(ctx: Context?, title: String, message: String?, isCancelable: Boolean = false, listener: ListenerAlertDialog) {
            // The listener runs only from the OK button; with isCancelable true, back closes the
            // alert without calling it.
            MaterialAlertDialogBuilder(ctx!!).setTitle(title).setMessage(message).setCancelable(isCancelable)
                .setPositiveButton(android.R.string.ok) { _, _ -> listener.onPositiveClick() }.show()
        }

        fun showAlertTwoButton(ctx: Context, title: String, message: String, isCancelable: Boolean = false, listener: ListenerAlertDialog2Btn) {
            MaterialAlertDialogBuilder(ctx).setTitle(title).setMessage(message).setCancelable(isCancelable)
                .setPositiveButton(android.R.string.ok) { _, _ -> listener.onPositiveClick() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onNegativeClick() }
                .show()
        }

        fun print(msg: String) {
            // This logs at debug level through Timber, so nothing appears unless a Tree is
            // planted.
            Timber.d(msg)
        }

        fun show(view: View) {
            view.visibility = View.VISIBLE
        }

        fun hide(view: View) {
            view.visibility = View.GONE
        }

        /** Loads a local image file, skipping Glide's memory and disk caches. */
        fun setThisGlideImageNoCache(ctx: Context, path: String, imageView: ImageView) {
            // Because both caches are skipped, a file rewritten at the same path is shown with its
            // new content.
            Glide.with(ctx).load(File(path)).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView)
        }
    }
}
