/*
 * Contract for a chat screen: show it, take input and clicks.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

public interface IScreen {
  Long getMessageId();
  void load();
  void addUserInputDataListener(UserInputListener listener);
  void callback(DataObject dataObject);
}
