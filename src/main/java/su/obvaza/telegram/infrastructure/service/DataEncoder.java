/*
 * Turns a string into a ZXing BitMatrix of the requested format and pixel size, and reports any
 * failure as one unchecked exception.
 */
package su.obvaza.telegram.infrastructure.service;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

import lombok.experimental.UtilityClass;

/**
 * Encodes the data as a barcode matrix of the given format and size.
 */
@UtilityClass
public class DataEncoder {

    public static BitMatrix encode(String data, BarcodeFormat format, Integer width, Integer height) {
        try {
            // The UTF-8 hint makes ZXing encode non-ASCII characters as UTF-8 where the format
            // supports it.
            return new MultiFormatWriter().encode(data, format, width, height,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException | IllegalArgumentException e) {
            // Both the checked WriterException and ZXing's IllegalArgumentException for data or
            // sizes it refuses become an IllegalStateException that names the format.
            throw new IllegalStateException("Не удалось сформировать штрихкод " + format, e);
        }
    }
}
