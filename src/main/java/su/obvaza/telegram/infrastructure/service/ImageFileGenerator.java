/*
 * Renders the given data once per configured barcode format, through the generator the factory
 * supplies for that format. Each image is framed and written as a PNG temp file, and the list of
 * files is returned. An empty format set fails before any work is done. Generators that return
 * null are skipped, so the list may hold fewer files than there are formats.
 */
package su.obvaza.telegram.infrastructure.service;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import su.obvaza.telegram.infrastructure.exception.EmptyBarcodeFormatsException;
import su.obvaza.telegram.infrastructure.service.barcode.BarcodeType;
import su.obvaza.telegram.infrastructure.service.barcode.GeneratorFactory;

/**
 * Генератор файлов с изображениями кодов
 */
@Component
public class ImageFileGenerator {

    /** Коды для отрисовки */
    @Value("${barcode.formats:}")
    private Set<BarcodeType> barcodeFormats;

    @Autowired
    private BufferedImageBorder bufferedImageBorder;

    @Autowired
    private GeneratorFactory generatorFactory;

    /**
     * Генерация файлов с изображениями
     *
     * @param data  данные из запроса
     * @return список файлов с изображениями
     */
    public List<File> generateCodesFiles(String data) {
        // Checked first, so no generator runs and no file is created when no formats are
        // configured.
        if (barcodeFormats.isEmpty()) {
            throw new EmptyBarcodeFormatsException();
        }
        try {
            List<File> files = new ArrayList<>();

            for (BarcodeType type : barcodeFormats) {
                BufferedImage image = generatorFactory.getGenerator(type).generate(data);
                if (image != null) {
                    // The name uses the format as prefix and a random UUID as suffix; the files
                    // are not deleted here, so the caller owns them.
                    var tempFile = File.createTempFile(type.toString(), UUID.randomUUID().toString());
                    ImageIO.write(bufferedImageBorder.frameImage(image), "png", tempFile);
                    files.add(tempFile);
                }
            }
            return files;
        } catch (IOException e) {
            // Wrapped unchecked; files written before the failure stay on disk and are not
            // returned.
            throw new RuntimeException(e);
        }
    }
}
