/*
 * View helpers: dp and px conversion, showing, hiding and toggling the soft keyboard through
 * InputMethodManager, and rendering a view onto a white bitmap that can be JPEG-encoded;
 * captureViewJpegBytes chains the last two.
 */
package app.bytes

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.ByteArrayOutputStream

fun dpToPx(context: Context, deValue: Int): Int {
    return (context.resources.displayMetrics.density * deValue + 0.5f).toInt()
}

fun pxToDp(context: Context, pxValue: Int): Int {
    // Rounds to nearest: 100 px at density 3 is 33.3, plus 0.5, truncated to 33.
    return ((pxValue / context.resources.displayMetrics.density) + 0.5f).toInt()
}

@Suppress("DEPRECATION")
fun hideKeyboard(activity: Activity?) {
    activity ?: return
    // Only the focused view's window is used; with no focus nothing happens.
    val view = activity.currentFocus
    hideSoftInput(view)
}

fun hideSoftInput(view: View?) {
    view ?: return
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0) //强制隐藏键盘
}

fun showSoftInput(view: View?) {
    view ?: return
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
}

fun toggleSoftInput(view: View) {
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(0, 0)
}

fun captureViewBitmap(v: View): Bitmap {
    val width = v.width
    val height = v.height
    // The view must already be measured with nonzero size, since createBitmap throws for zero
    // width or height.
    val toBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(toBitmap)
    canvas.drawColor(Color.WHITE)
    /** 如果不设置canvas画布为白色，则生成透明  */
    v.layout(0, 0, width, height)
    v.draw(canvas)
    return toBitmap
}

fun bitmapToJpegBytes(bitmap: Bitmap): ByteArray {
    val baos = ByteArrayOutputStream()
    // Quality 100 is the highest JPEG setting; the output is still lossy and carries no alpha.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
    return baos.toByteArray()
}

fun captureViewJpegBytes(v: View): ByteArray {
    return bitmapToJpegBytes(captureViewBitmap(v))
}
