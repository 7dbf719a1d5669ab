/*
 * Thrown when DataObject is asked for a property it lacks.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

public class MissPropertyException extends RuntimeException {
  public MissPropertyException(String property) {
    super("Объект не имеет поля " + property);
  }
}
