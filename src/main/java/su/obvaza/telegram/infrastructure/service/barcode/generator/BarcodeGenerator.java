package su.obvaza.telegram.infrastructure.service.barcode.generator;

import java.awt.image.BufferedImage;

// Класс генерации штрихкода, в зависимости от типа
public interface BarcodeGenerator {
    /**
     * May return null; the unknown-type generator always does.
     */
    BufferedImage generate(String data);
}
