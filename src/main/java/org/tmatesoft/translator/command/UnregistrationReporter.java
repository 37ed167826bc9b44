/*
 * Prints the unregister command's console output: a version banner at the start, a registration
 * summary with REPOSITORY UNREGISTERED on success, and a red failure line on error.
 * UnregisterCommand drives it through the ErrorListener callbacks, and onFinish() prints nothing.
 */
package org.tmatesoft.translator.command;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.crypto.RegistrationData;
import org.tmatesoft.translator.process.ConsoleReporter;

/**
 * Сообщает пользователю статус {@link UnregisterCommand}.
 * 
 * @see UnregisterCommand
 */
public class UnregistrationReporter implements ErrorListener {
  
  private final ConsoleReporter console;
  
  public UnregistrationReporter(ConsoleReporter console) {
    this.console = console;
  }

  @Override
  public void onStart() {
    console.printVersion();
  }

  @Override
  public void onUnregistered(@NotNull RegistrationData data, int maxRevision, int limit) {
    console.printNewLine();
    console.println2("Registration information:");
        
    console.printNewLine();
    
    // Each detail line is printed only when its value is non-null. If both are null, only blank
    // lines separate the heading from REPOSITORY UNREGISTERED.
    String registeredBy = data.getRegisteredBy();
    if (registeredBy != null) {
      console.println2("    Registered by: %s", registeredBy);
    }
    
    String purchaseId = data.getPurchaseId();
    if (purchaseId != null) {
      // The extra spaces after the label make the value line up with the "Registered by:" line
      // above: both prefixes are 15 characters wide.
      console.println2("    Purchase ID:   %s", purchaseId);
    }
    
    console.printNewLine();
    console.println2("REPOSITORY UNREGISTERED");
  }

  @Override
  public void onFinish() {
  }

  /**
   * UnregisterCommand calls this before undoing, so the red failure line appears before any undo
   * log output.
   */
  @Override
  public void onError() {
    console.printNewLine();
    console.printRedLine("FAILED TO UNREGISTER REPOSITORY");
    console.printNewLine();
  }
}
