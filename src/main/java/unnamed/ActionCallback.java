/*
 * Single-method callback that receives an ActionItem together with a ViewPanel.
 */
package unnamed;

public abstract interface ActionCallback
{
  public abstract void invoke(ActionItem item, ViewPanel panel);
}
