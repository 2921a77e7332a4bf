/*
 * Single-method callback that accepts or rejects a XenoFile.
 */
package pl.dranonia.io;

public interface XenoFileFilter
{

  public boolean accept(XenoFile pathname);

}
