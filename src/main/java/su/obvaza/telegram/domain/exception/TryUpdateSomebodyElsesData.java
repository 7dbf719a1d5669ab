/*
 * Unchecked exception raised on an attempt to update another client's data.
 */
package su.obvaza.telegram.domain.exception;

public class TryUpdateSomebodyElsesData extends RuntimeException {
    public TryUpdateSomebodyElsesData() {
        super("Попытка обновить данные другого клиента");
    }
}
