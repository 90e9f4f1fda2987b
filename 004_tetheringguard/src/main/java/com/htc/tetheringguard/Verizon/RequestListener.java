/*
 * Receives notice when a request is sent and when its reply returns.
 */
package com.htc.tetheringguard.Verizon;

public interface RequestListener
{
  public void onRequestSent(String method, String path, String message);
  public void onResponse(int status, String method, String path, String message, Object dom);
}
