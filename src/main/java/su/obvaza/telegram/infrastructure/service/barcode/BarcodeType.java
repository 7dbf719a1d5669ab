package su.obvaza.telegram.infrastructure.service.barcode;

// Набор поддерживаемых типов штрихкодов
public enum BarcodeType {
    DATAMATRIX,
    QRCODE,
    CODE128,

    /**
     * Maps to a generator that returns no image.
     */
    UNKNOWN;
}
