/*
 * Breaks text into lines that each fit a pixel width when drawn with the given paint. The input is
 * trimmed and split at newlines, and each piece is measured; a piece that is too wide is cut after
 * the last delimiter (space, comma, period, colon or semicolon) whose prefix still fits. The rest
 * loops through the same check. A piece with no usable delimiter is kept whole even if it is too
 * wide.
 */
package app.oscilloscope

import android.graphics.Rect
import android.text.TextPaint

object TextWrapper {
    @JvmStatic fun wrapText(inText: String, threshold: Float, textPaint: TextPaint) : List<String> {
        var textForPhones : String
        val inForPhones = inText.trim().split('\n')
        val outForPhones = ArrayList<String>()
        l1@ for (line in inForPhones) {
            textForPhones = line
            while (true) {  // wrap long lines at word delimiters
                textForPhones = textForPhones.trim()
                val bounds = Rect()
                textPaint.getTextBounds(textForPhones, 0, textForPhones.length, bounds)
                var width = bounds.width()
                if (width <= threshold) {
                    outForPhones.add(textForPhones)
                    continue@l1
                }
                var curForPhones = ""
                var phonesWStart = 0
                // Starts at 1, so a delimiter at index 0 is never a cut point.
                for (i in 1 until textForPhones.length) {
                    if (textForPhones[i] != ' ' &&
                        textForPhones[i] != ',' &&
                        textForPhones[i] != '.' &&
                        textForPhones[i] != ':'  &&
                        textForPhones[i] != ';')
                        continue
                    val nextForPhones = textForPhones.substring(0, i + 1).trim()
                    val nextPhonesBounds = Rect()
                    textPaint.getTextBounds(nextForPhones, 0, nextForPhones.length, nextPhonesBounds)
                    val nextPhonesW = nextPhonesBounds.width()
                    // The first delimiter is always taken, so each pass makes progress even when
                    // the first word alone is too wide.
                    if (phonesWStart == 0 || nextPhonesW <= threshold) {
                        curForPhones = nextForPhones
                        phonesWStart = i
                    }
                    // Stops at the first prefix that overflows; curForPhones keeps the last one
                    // that fit.
                    if (nextPhonesW > threshold) break
                }
                if (phonesWStart == 0) {  // didn't even reach first word delimiter
                    phonesWStart = textForPhones.length - 1
                    curForPhones = textForPhones
                }
                outForPhones.add(curForPhones)
                if (phonesWStart >= textForPhones.length - 1) break
                // The rest starts after the delimiter: "ab cd" cut at the space gives "ab", then
                // "cd".
                textForPhones = textForPhones.substring(phonesWStart + 1)
            }
        }
        return outForPhones
    }
}
