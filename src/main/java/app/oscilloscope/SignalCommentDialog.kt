/*
 * Asks for a comment on the current signal and, on Save, renders the signal view into a PNG in a
 * signals folder under the app's external files directory. The caption drawn on the image is the
 * date and time followed by the comment. show opens the fragment, onAttach keeps the context that
 * onCreateDialog and onClick use, and onDismiss restores fullscreen on the activity.
 */
package app.oscilloscope

import lorvimex.androsns.MainActivity
import lorvimex.androsns.R
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.DialogFragment
import android.widget.EditText
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.withLock
import kotlin.math.roundToInt

class SignalCommentDialog : DialogFragment(), DialogInterface.OnClickListener {

    private lateinit var commentField: EditText
    private lateinit var context: Context

    companion object {
        /**
         * Millisecond precision gives saves within the same second distinct file names.
         */
        val fileNameFormat = SimpleDateFormat("yyMMdd-HHmmss-SSS", Locale.ENGLISH)
        val displayFormat = SimpleDateFormat("dd.MM.yyyy @ HH:mm:ss", Locale.ENGLISH)

        @JvmStatic fun show(context: MainActivity) {
            val dialog: DialogFragment = SignalCommentDialog()
            dialog.show(context.supportFragmentManager, null)
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Kept for onCreateDialog, which runs after attach, and for onClick.
        this.context = context!!
    }

    /**
     * The positive button saves; any other button only cancels.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                dialog?.dismiss()
                val today = Calendar.getInstance()
                val dateTime = today.getTime()
                var caption = ""
                caption += displayFormat.format(dateTime) + "\n"
                caption += commentField.getText().toString()
                // Trimming drops the trailing newline when the comment is empty.
                caption = caption.trim()
                val path = context.getExternalFilesDir(null)
                val signalsDirName = context.resources.getString(R.string.dirName_Signals)
                val targetDir = File(path, signalsDirName)  //<-- create the folder
                if (!targetDir.exists()) {
                    targetDir.mkdir()
                }
                val fileName = fileNameFormat.format(dateTime) + ".png"
                val file = File(targetDir, fileName)
                // use closes the stream even if drawing or compressing throws.
                FileOutputStream(file).use { fos ->
                    val signalView = MainActivity.signalProcessor.view
                    val bm: Bitmap
                    // The bitmap is sized and drawn under the view's drawLock, so the frame is not
                    // changed while it is copied.
                    signalView.drawLock.withLock {
                        bm = Bitmap.createBitmap(
                            signalView.canvasWidth.roundToInt(),
                            signalView.canvasHeight.roundToInt(), Bitmap.Config.ARGB_8888
                        )
                        signalView.drawFrame(Canvas(bm), false, caption)
                    }
                    // PNG is lossless, so the quality value has no effect.
                    bm.compress(Bitmap.CompressFormat.PNG, 95, fos)
                    fos.flush()
                }
                // Adds the file by path to the media store so galleries can list it.
                val contentValues = ContentValues()
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                contentValues.put(MediaStore.MediaColumns.DATA, file.path)
                context.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )
            }
            else -> { dialog?.cancel() }
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        (context as MainActivity).reapplyFullscreen()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        commentField = EditText(context)
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        val dialog_SignalImageComment = context.resources.getString(R.string.dlgTitle_SignalImageComment)
        val dlgMsg_SignalImageComment = context.resources.getString(R.string.dlgMsg_SignalImageComment)
        builder.setTitle(dialog_SignalImageComment)
        builder.setMessage(dlgMsg_SignalImageComment)
        builder.setView(commentField)
        // Both buttons route to onClick on this fragment.
        builder.setPositiveButton(R.string.bttnTitle_Save, this)
        builder.setNegativeButton(R.string.bttnTitle_Cancel, this)
        return builder.create()
    }
}
