/*
 * Immutable carrier for a file's raw bytes, file name and media type.
 */
package su.obvaza.telegram.domain;

public record SourceFile(byte[] content, String fileName, String mediaType) {
}
