/*
 * Encodes a string as a QR code with ZXing, turns the bit matrix into a square bitmap of the
 * requested pixel size, and shows it centered on a padded white box. The bitmap is rebuilt only
 * when the content, the pixel size or the margin changes. If encoding throws, the box stays empty.
 */
package ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import ro.melmevio.display.R

/**
 * Composable for displaying qr code image.
 *
 * @param content Text to encode.
 * @param size Target size of image.
 * @param margin Margin passed as encoding hint.
 */
@Composable
fun QrCodeImage(
  content: String,
  size: Dp,
  modifier: Modifier = Modifier,
  margin: Int = 1,
) {

  // Converts the Dp size to pixels for the current density and keeps the result at least 1, so the
  // matrix, the pixel array and the bitmap dimensions are never zero.
  val sizePx =
    with(LocalDensity.current) { size.roundToPx() }
      .coerceAtLeast(1)

  val qrCodeBitmap =
    remember(content, sizePx, margin) {
      // Any exception from encoding or from building the bitmap becomes null, and the Image below
      // is then skipped.
      try {
        val hints =
          mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to margin,
          )
        val matrix =
          QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            hints,
          )
        // Row-major pixel buffer where pixel (x, y) is at index y * sizePx + x; for a 200 px
        // image, pixel (3, 2) is at index 403.
        val bits = IntArray(sizePx * sizePx)

        for (y in 0 until sizePx) {
          val offset = y * sizePx
          for (x in 0 until sizePx) {
            bits[offset + x] =
              if (matrix.get(x, y)
              ) {
                Color.Black
              } else {
                Color.White
              }.toArgb()
          }
        }

        // RGB_565 stores no alpha, which is enough for pure black and white pixels and uses half
        // the memory of ARGB_8888.
        Bitmap
          .createBitmap(
            sizePx,
            sizePx,
            Bitmap.Config.RGB_565,
          ).apply {
            // Copies the whole buffer in one call; stride equals sizePx because rows are packed
            // with no padding.
            setPixels(
              bits,
              0,
              sizePx,
              0,
              0,
              sizePx,
              sizePx,
            )
          }
      } catch (e: Exception) {
        null
      }
    }

  Box(
    modifier =
      modifier
        .background(Color.White)
        .padding(8.dp),
    contentAlignment = Alignment.Center,
  ) {
    if (qrCodeBitmap != null) {
      // FilterQuality.None keeps the module edges sharp when the bitmap is scaled to fit size.
      Image(
        bitmap = qrCodeBitmap.asImageBitmap(),
        contentDescription =
          stringResource(
            R.string.set_as_result,
            content,
          ),
        modifier = Modifier.size(size),
        filterQuality = FilterQuality.None,
      )
    }
  }

}
