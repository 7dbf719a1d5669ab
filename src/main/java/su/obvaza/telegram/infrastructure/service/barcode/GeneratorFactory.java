/*
 * Builds a new barcode generator for each requested BarcodeType, sized from configuration. QR and
 * DataMatrix get the shared width and the 2D height, and Code 128 gets the width and the shorter
 * linear height. UNKNOWN, or any value without a case, gets a generator that returns no image.
 */
package su.obvaza.telegram.infrastructure.service.barcode;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import su.obvaza.telegram.infrastructure.service.barcode.generator.BarcodeGenerator;
import su.obvaza.telegram.infrastructure.service.barcode.generator.Code128Generator;
import su.obvaza.telegram.infrastructure.service.barcode.generator.DataMatrixGenerator;
import su.obvaza.telegram.infrastructure.service.barcode.generator.QRCodeGenerator;
import su.obvaza.telegram.infrastructure.service.barcode.generator.UnknownBarcodeGenerator;

// Фабрика-класс для возврата генератора штрихкода по его типу
@Component
public class GeneratorFactory
{
    /**
     * When a property is absent the defaults apply: 400 wide, 400 high for QR and DataMatrix, and
     * 150 high for Code 128.
     */
    @Value("${image.barcode.width:400}")      private Integer codeWidth;
    @Value("${image.2D_barcode.height:400}")  private Integer code2DHeight;
    @Value("${image.linear_barcode.height:150}")  private Integer linearCodeHeight;

    public BarcodeGenerator getGenerator(BarcodeType type)
    {
        // A null type throws NullPointerException before any case is tried.
        switch (type)
        {
            case QRCODE -> { return new QRCodeGenerator(codeWidth, code2DHeight); }
            case DATAMATRIX -> { return new DataMatrixGenerator(codeWidth, code2DHeight); }
            case CODE128 -> { return new Code128Generator(codeWidth, linearCodeHeight); }
            case UNKNOWN -> { return new UnknownBarcodeGenerator(); }
            default -> { return new UnknownBarcodeGenerator(); }
        }
    }
}
