/*
 * Fallback generator that returns null for any input, so callers get no image and must handle
 * null.
 */
package su.obvaza.telegram.infrastructure.service.barcode.generator;

import java.awt.image.BufferedImage;

// Класс-заглушка для неизвестных типов штрихкодов
public class UnknownBarcodeGenerator implements BarcodeGenerator {
    @Override
    public BufferedImage generate(String data) {
        return null;
    }
}
