/*
 * Wraps a failure raised by a module, recording the module's display name at construction and
 * building a localized user message from it. getUserLocalizedMessage picks the fatal or ordinary
 * wording by whether the instance also implements Marker. Only non-fatal messages get the
 * continue-disabled text appended.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.LocalizedStrings;
import com.pelvaro.hdx.client.util.LocalizableException;
import com.pelvaro.hdx.client.util.Marker;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ModuleException extends LocalizableException
{
  private String sourceModuleName;
  
  /**
   * Takes the cause's message as its own; cause and module must both be non-null, since each is
   * dereferenced here.
   */
  protected ModuleException(Throwable cause, ICAModule module)
  {
    super(cause.getMessage(), cause, null);
    this.sourceModuleName = module.getDisplayName();
  }
  
  public String getSourceModuleName()
  {
    return this.sourceModuleName; }
  
  @Override
  protected String getStackTraceTitleLine() { return getClass().getName() + ": " + this.sourceModuleName; }
  
  @Override
  public String getUserLocalizedMessage() {
    ResourceBundle bundle = LocalizedStrings.getBundle();
    
    String format = bundle.getString("EXC_FROM_MODULE");
    

    Object[] args = new Object[2];
    
    boolean fatal = this instanceof Marker;
    
    args[0] = (fatal ? bundle.getString("EXC_FATAL_EXCEPTION") : bundle.getString("EXC_EXCEPTION"));
    
    args[1] = getSourceModuleName();
    
    // The {0} is appended after formatting, so it stays as a literal placeholder in the returned
    // text.
    String message = MessageFormat.format(format, args) + "\n\n{0}";
    

    if (!fatal) {
      message = message + bundle.getString("EXC_CONTINUE_DISABLED");
    }
    return LocalizableException.escapeSingleQuotes(message);
  }
}
