/*
 * How a registration field is asked: required, skippable, or not asked.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

public enum FillFieldToggle {
  REQUIRED,
  OPTIONAL,
  DISABLE
}
