/*
 * Encodes a string with ZXing into a 512 by 512 QR matrix with a one-module margin and UTF-8 text,
 * copies each module into an ARGB bitmap as black or white, and shows it at size dp. The bitmap is
 * remembered per content, so encoding reruns only when the string changes.
 */
package top.draravik.app.ui.components

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** 把任意字符串渲染为二维码图片。 */
@Composable
fun QrCode(content: String, size: Int = 220) {
    val bitmap = remember(content) {
        val matrix = QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            512,
            512,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8"),
        )
        val w = matrix.width
        val h = matrix.height
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
            for (x in 0 until w) {
                for (y in 0 until h) {
                    bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
        }
    }
    Image(bitmap.asImageBitmap(), contentDescription = "支付二维码", modifier = Modifier.size(size.dp))
}
