/*
 * Shows a dialog offering camera, gallery and optional delete actions, and hands the chosen image
 * file to both a Listener and an Rx stream. show() reads options from the fragment arguments,
 * creates the target file, wires only the enabled buttons and prepares the AlertDialog.Builder
 * that onCreateDialog later uses, so show() has to run before the dialog is created. Camera and
 * gallery results both go through compressAndPost, which either resizes into resultFile or passes
 * the picked file on unchanged. Delete only dismisses and notifies.
 */
package com.midavel.android.controllers

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View

import com.midavel.android.AppActivity
import com.midavel.android.R
import com.midavel.android.Utils
import com.midavel.android.posting_form.GalleryFragment
import com.midavel.tools.Consts
import com.midavel.tools.activity.ResultActivityHelper

import java.io.File

import rx.Observable
import rx.subjects.PublishSubject

class ImagePicker : DialogFragment() {
    var listener: Listener? = null
    private lateinit var builder: AlertDialog.Builder
    private lateinit var navLevel: String
    private lateinit var resultFile: File
    private lateinit var resolver: ContentResolver
    /**
     * A value of -1 means no resizing: compressAndPost resizes only when both width and height are
     * positive.
     */
    private var imageWidth = -1
    private var imageHeight = -1
    private var imageQuality = 100

    /**
     * A PublishSubject emits only to subscribers present at the time, so callers must subscribe
     * before a pick happens.
     */
    private val onImagePicked = PublishSubject.create<File>()
    private val onDeleteClicked = PublishSubject.create<Any>()

    /**
     * A recreated instance has no builder from show(), so it removes itself instead of showing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        // builder is assigned only in show(), so this relies on show() having run on this instance
        // first.
        return builder.create()!!
    }

    fun show(activity: AppActivity) {
        // An attached picker returns here, so a second call neither shows it twice nor overwrites
        // its state.
        if (isAdded) return

        // With no arguments every option takes its default: camera and gallery shown, delete
        // hidden, no resizing, quality 100, and a fresh cache file as the target.
        val args = arguments ?: Bundle()

        navLevel     = args.getString(EXTRA_NAV_LEVEL, activity.currentNavLevel)
        resolver     = activity.contentResolver
        imageWidth   = args.getInt(EXTRA_IMAGE_WIDTH, -1)
        imageHeight  = args.getInt(EXTRA_IMAGE_HEIGHT, -1)
        imageQuality = args.getInt(EXTRA_IMAGE_QUALITY, 100)
        // The default path looks like <cacheDir>/Pictures/IMAGE_<millis>.jpg, so each show()
        // without a path gets its own file.
        resultFile   = File(args.getString(EXTRA_IMAGE_PATH, getDefaultFilePath(activity)))

        // The file exists before the camera is launched, because the capture intent is given this
        // file to write into.
        Utils.createFile(resultFile)

        val dialogContent = activity.layoutInflater.inflate(R.layout.image_picker_dialog, null)

        if (args.getBoolean(EXTRA_WITH_CAMERA, true)) {
            dialogContent.findViewById<View>(R.id.camera).apply {
                setOnClickListener {
                    // The dialog is dismissed first so it does not stay on top of the camera
                    // screen.
                    dismiss()
                    openCamera(activity)
                }
                visibility = View.VISIBLE
            }
        }

        if (args.getBoolean(EXTRA_WITH_GALLERY, true)) {
            dialogContent.findViewById<View>(R.id.gallery).apply {
                setOnClickListener {
                    dismiss()
                    openGallery(activity)
                }
                visibility = View.VISIBLE
            }
        }

        if (args.getBoolean(EXTRA_WITH_DELETE, false)) {
            dialogContent.findViewById<View>(R.id.delete).apply {
                setOnClickListener {
                    dismiss()
                    listener?.onDeleteClicked()
                    // The subject carries no data, so Unit is emitted only as a signal.
                    onDeleteClicked.onNext(Unit)
                }
                visibility = View.VISIBLE
            }
        }

        builder = AlertDialog.Builder(activity)
            .setView(dialogContent)

        show(activity.supportFragmentManager, javaClass.name)
    }

    fun hide() {
        dismiss()
    }

    private fun getDefaultFilePath(context: Context): String {
        return context.cacheDir.toString() +
            "/" + Environment.DIRECTORY_PICTURES +
            "/IMAGE_" + System.currentTimeMillis() + ".jpg"
    }

    /**
     * The capture result is subscribed to before the camera is launched so the result cannot be
     * missed; take(1) means only the first capture after this call is processed, using the file
     * the camera wrote into resultFile.
     */
    private fun openCamera(activity: AppActivity) {
        // when image captured post it
        ResultActivityHelper.getInstance()
            .onMediaCaptureResult()
            .take(1)
            .subscribe { compressAndPost(resultFile) }

        Utils.tryOpenCamera(activity, ResultActivityHelper.RC_MEDIA_CAPTURE, resultFile, "android.media.action.IMAGE_CAPTURE")
    }

    private fun openGallery(activity: AppActivity) {
        Utils.tryOpenGallery(activity, navLevel, Consts.MEDIA_TYPE_PICTURE, 1, object : GalleryFragment.OnResultSelectListener {
            override fun onResultSelected(files: Iterable<File>) {
                // Only the first selected file is used, matching the selection limit of 1 passed
                // above.
                files.firstOrNull()?.let { compressAndPost(it) }

                // remove gallery page
                activity.getNavigator(navLevel)
                    .removeCurrentAndSubsequentPages()
            }
        })
    }

    private fun compressAndPost(imageFile: File) {
        // For example, with width 800 and height 600 the picked image is resized and saved into
        // resultFile; with width -1, resultFile is replaced by the picked file itself.
        if (imageWidth > 0 && imageHeight > 0) {
            Utils.saveBitmap(
                Utils.getResizedBitmap(resolver, Uri.fromFile(imageFile), imageWidth, imageHeight),
                if (imageFile.extension.toLowerCase() == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                imageQuality,
                resultFile
            )
        } else {
            resultFile = imageFile
        }

        // The listener is notified before stream subscribers, and both receive the same file.
        listener?.onImagePicked(resultFile)
        onImagePicked.onNext(resultFile)
    }

    /**
     * Exposed as an Observable so callers can subscribe but cannot emit.
     */
    fun onImagePicked(): Observable<File> = onImagePicked
    fun onDeleteClicked(): Observable<*> = onDeleteClicked

    interface Listener {
        fun onImagePicked(imageFile: File)
        fun onDeleteClicked()
    }

    companion object {
        const val EXTRA_WITH_CAMERA  = "withCamera"
        const val EXTRA_WITH_GALLERY = "withGallery"
        const val EXTRA_NAV_LEVEL    = "navLevel"
        const val EXTRA_IMAGE_PATH   = "imagePath"
        const val EXTRA_IMAGE_WIDTH  = "width"
        const val EXTRA_IMAGE_HEIGHT = "height"
        const val EXTRA_IMAGE_QUALITY= "quality"
        const val EXTRA_WITH_DELETE = "withDelete"
    }
}
