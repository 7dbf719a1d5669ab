/*
 * Client entity whose identity is its fixed id, carrying a replaceable phone number and card.
 */
package su.obvaza.telegram.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import su.obvaza.telegram.domain.valueobject.PhoneNumber;

@AllArgsConstructor
public class Client {
  private final Long id;
  @Getter
  @Setter
  private PhoneNumber phoneNumber;
  @Getter
  @Setter
  private Card card;

  public Long getId() {
    return id;
  }

  @Override
  public int hashCode() {
    // A null id makes this throw, while equals treats a null id as unequal to everything, itself
    // included.
    return id.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Subclass instances of Client can compare equal too.
    if (!Client.class.isAssignableFrom(obj.getClass())) {
      return false;
    }
    if (id == null || ((Client) obj).getId() == null) {
      return false;
    }
    return id.equals(((Client) obj).getId());
  }
}
