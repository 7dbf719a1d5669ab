package su.obvaza.telegram.infrastructure.exception;

/**
 * Внешний сервер ответил ошибкой; сообщение - текст ответа сервера
 */
public class ServerErrorException extends RuntimeException {

    public ServerErrorException(String message) {
        super(message);
    }
}
