/*
 * Renders a string as a Code 128 barcode image. DataEncoder builds the bit matrix at the given
 * width and linear height, and ZXing's MatrixToImageWriter converts it to a black-on-white
 * BufferedImage. GeneratorFactory supplies 400 by 150 unless configured otherwise.
 */
package su.obvaza.telegram.infrastructure.service.barcode.generator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;

import su.obvaza.telegram.infrastructure.service.DataEncoder;

// Класс генератора штрихкода типа 128
public class Code128Generator implements BarcodeGenerator {
    private final Integer codeWidth;
    private final Integer linearCodeHeight;

    public Code128Generator(Integer codeWidth, Integer linearCodeHeight) {
        this.codeWidth = codeWidth;
        this.linearCodeHeight = linearCodeHeight;
    }

    @Override
    public BufferedImage generate(String data) {
        BitMatrix matrix = DataEncoder.encode(data, BarcodeFormat.CODE_128, codeWidth, linearCodeHeight);
        return MatrixToImageWriter.toBufferedImage(matrix);
    }
}
