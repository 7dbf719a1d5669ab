/*
 * Renders a string as a Data Matrix image. DataEncoder builds the bit matrix at the given width
 * and 2D height, and ZXing's MatrixToImageWriter converts it to a black-on-white BufferedImage.
 * GeneratorFactory supplies 400 by 400 unless configured otherwise.
 */
package su.obvaza.telegram.infrastructure.service.barcode.generator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;

import su.obvaza.telegram.infrastructure.service.DataEncoder;

// Класс генератора штрихкода типа матрица
public class DataMatrixGenerator implements BarcodeGenerator {
    private final Integer codeWidth;
    private final Integer code2DHeight;

    public DataMatrixGenerator(Integer codeWidth, Integer code2DHeight) {
        this.codeWidth = codeWidth;
        this.code2DHeight = code2DHeight;
    }

    @Override
    public BufferedImage generate(String data) {
        BitMatrix matrix = DataEncoder.encode(data, BarcodeFormat.DATA_MATRIX, codeWidth, code2DHeight);
        return MatrixToImageWriter.toBufferedImage(matrix);
    }
}
