package su.obvaza.telegram.infrastructure.exception;

/**
 * Исключение, выбрасываемое, если не заданы форматы отображения карт
 */
public class EmptyBarcodeFormatsException extends RuntimeException {

    /**
     * Fixed message; no arguments describe which setting was empty.
     */
    public EmptyBarcodeFormatsException() {
        super("Не заданы форматы отображения карт");
    }
}
