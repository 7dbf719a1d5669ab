/*
 * Pads an image with a white margin of configurable width on every side, producing a one-bit
 * black-and-white copy.
 */
package su.obvaza.telegram.infrastructure.service;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Обёртка над изображением с добавлением рамки
 */
@Component
public class BufferedImageBorder {

    /**
     * Margin width in pixels on each side, 20 by default.
     */
    @Value("${image.barcode.frame.size: 20}")
    private int frameSize;

    /**
     * Обрамляет картинку
     *
     * @param image  Обрамляемое изображение
     * @return Обрамлённое изображение
     */
    public BufferedImage frameImage(BufferedImage image) {
        // Each dimension grows by twice the margin, so 200x100 with a frame of 20 becomes 240x140.
        final var framedImage = new BufferedImage(image.getWidth() + frameSize * 2, image.getHeight() + frameSize * 2, BufferedImage.TYPE_BYTE_BINARY);
        var g = framedImage.createGraphics();
        g.setColor(Color.WHITE);
        g.setBackground(Color.WHITE);
        // Painted white first, so the margin is white rather than the binary image's initial
        // black.
        g.fillRect(0, 0, framedImage.getWidth(), framedImage.getHeight());
        g.drawImage(image, frameSize, frameSize, null);
        g.dispose();
        return framedImage;
    }
}
