/*
 * Turns any exception thrown by a controller into a 500 response whose body wraps only the
 * exception's message. Validation failures raised as IllegalArgumentException therefore also
 * arrive as 500.
 */
package su.obvaza.telegram.infrastructure.rest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class RestControllerExceptionHandler {

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Error> execptionHandler(final Exception ex) {
        return new ResponseEntity<>(new Error(ex.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
