/*
 * Runs one HTTP exchange as a background task and reports it to the request manager's listener.
 * prepare hands the parameters to execute, and doInBackground passes them to runRequest.
 * runRequest builds the request, publishes progress so that reportProgress can announce
 * onRequestSent, then executes it. onPostExecute treats its result as that response and passes it
 * to handleResponse, which reports onResponse. The cancelled flag, and the client field cleared
 * when an exchange ends, are checked between steps.
 */
package com.htc.tetheringguard.Verizon;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpTask extends BackgroundTask
{
  String baseUrl;
  String path;
  String method;
  String body = null;
  String contentType = null;
  String[] headers = null;
  HttpRequestBase request;
  HttpResponse response = null;
  /**
   * Set only by cancel; runRequest tests it before creating the client, before executing and after
   * a failure, and reportProgress skips the sent callback while it is set.
   */
  boolean cancelled = false;
  HttpClient client = null;

  /**
   * Parameters are positional: method, baseUrl, path, headers, body, contentType. Any left out
   * keep the field's current value, so path must be set by this call or an earlier one. Returns
   * null when cancelled, on the sleep path, or when execute throws.
   */
  protected HttpResponse runRequest(Object ... params)
  {
    int index = 0;
    if (index<params.length)
      method = (String) params[index++];

    if (index<params.length)
      baseUrl = (String) params[index++];

    if (index<params.length)
      path = (String) params[index++];

    if (index<params.length)
      headers = (String[]) params[index++];

    if (index<params.length)
      body = (String) params[index++];

    if (index<params.length)
      contentType = (String) params[index++];

    // busy-waits up to 30 seconds unless cancelled
    if (path.equals("/user/sleep"))
    {
      // sleep_until holds the last tick, and a tick is counted each time a full second has passed,
      // so the loop ends at tick 30 or at the first tick after cancel; the null result makes
      // handleResponse report status 0.
      int retry = 0;
      long sleep_until = System.currentTimeMillis();
      while (true)
      {
        long time_ms = System.currentTimeMillis();
        if (time_ms-sleep_until >= 1000)
        {
          retry += 1;
          Log.d("my","*sleep "+retry);
          if (cancelled || retry>=30)
            break;
          sleep_until = time_ms;
        }
      }
      return null;
    }
    if (!cancelled)
    {
      client = new DefaultHttpClient();
      try
      {
        if (cancelled||client==null)
        {
          Log.d("my","*client early cancel 1");
          return null;
        }
        request = buildRequest(method,path,headers,body,contentType);
        publishProgress(new Integer[]{0});
        if (cancelled||client==null)
        {
          Log.d("my","*client early cancel 2");
          return null;
        }
        response = client.execute(request);
      }
      catch (Exception e)
      {
        // After a cancel the failure is taken as the cancel itself and logged without the
        // exception; otherwise the exception is logged and response keeps its earlier value, null
        // for a fresh task.
        if (cancelled||client==null)
        {
          Log.d("my","*client cancelled!!!");
          return null;
        }
        Log.d("my","*HttpTask Exception!!!",e);
      }
      // Clears client and the manager's currentRequest once the exchange has ended, whether or not
      // execute succeeded.
      client = null;
      if (VzwRequestManager.instance!=null)
        VzwRequestManager.instance.currentRequest = null;
      return response;
    }
    return null;
  }

  /**
   * method must be GET, POST, PUT or DELETE; anything else returns null with no headers. The
   * body is attached only to POST and PUT.
   */
  HttpRequestBase buildRequest(String method, String path, String[] headers, String body, String contentType)
  {
    HttpRequestBase request = null;
    String url = baseUrl+path;
    StringEntity entity;
    // An empty body gives no entity, yet the Content-type and Content-language headers below are
    // still added because they test only for null.
    if (body==null||body.length()==0)
      entity = null;
    else
    {
      try
      {
        entity = new StringEntity(body);
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
        entity = null;
      }
    }

    if (method.equals("GET"))
      request = new HttpGet(url);
    else if (method.equals("POST"))
    {
      request = new HttpPost(url);
      if (entity!=null)
        ((HttpPost)request).setEntity(entity);
    }
    else if (method.equals("PUT"))
    {
      request = new HttpPut(url);
      if (entity!=null)
        ((HttpPut)request).setEntity(entity);
    }
    else if (method.equals("DELETE"))
      request = new HttpDelete(url);
    else
      return request;

    // headers are given as name/value pairs
    if (headers != null)
    {
      // For example {"X-A","1","X-B","2"} adds X-A: 1 and X-B: 2.
      for (int i=0; i<headers.length; i+=2)
      {
        String name = headers[i];
        String value = headers[i+1];
        request.addHeader(name,value);
      }
    }

    request.addHeader("Accept","text/html,text/xml,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
    request.addHeader("Accept-Charset","ISO-8859-1,utf-8;q=0.7,*;q=0.7");
    if (body!=null)
    {
      // The default changes only this call's contentType parameter, not the field.
      if (contentType==null)
        contentType = "application/xhtml+xml";
      request.addHeader("Content-type",contentType);
      request.addHeader("Content-language","en-US");
    }

    return request;
  }

  @Override
  protected void onPostExecute(Object result)
  {
    handleResponse((HttpResponse)result);
  }

  protected void handleResponse(HttpResponse response)
  {
    // A null response gives status 0 and the fallback message. The DOM comes from the manager's
    // lastResponseBody, not from the response, and is null when that text does not parse to one
    // root element.
    String message = VzwRequestManager.dumpMessage(response);
    if (message==null)
      message = "*response error!";
    int status;
    if (response==null)
      status = 0;
    else
      status = response.getStatusLine().getStatusCode();
    Object dom = XmlObjectParser.parse(VzwRequestManager.lastResponseBody);
    client = null;
    if (VzwRequestManager.instance!=null)
    {
      VzwRequestManager.instance.currentRequest = null;
      if (VzwRequestManager.instance.callback!=null)
        VzwRequestManager.instance.callback.onResponse(status,method,path,message,dom);
    }
  }

  @Override
  protected void onProgressUpdate(Object[] progress)
  {
    reportProgress((Integer[]) progress);
  }

  /**
   * Sends onRequestSent with a dump of the built request, but only when a listener is registered
   * and the task has not been cancelled.
   */
  protected void reportProgress(Integer ... values)
  {
    if (VzwRequestManager.instance!=null && VzwRequestManager.instance.callback!=null)
    {
      if (cancelled)
        Log.d("my","onProgressUpdate: early cancel");
      else
      {
        if (VzwRequestManager.instance.callback!=null)
        {
          String message = VzwRequestManager.dumpMessage(request);
          VzwRequestManager.instance.callback.onRequestSent(method,path,message);
        }
      }
    }
  }

  /** Runs the request, with the parameters in runRequest's order. */
  final void prepare(Object ... params)
  {
    execute(params);
  }

  /** Stops the request at its next check. */
  final void cancel(boolean mayInterruptIfRunning)
  {
    cancelled = true;
  }

  @Override
  protected Object doInBackground(Object[] params)
  {
    return runRequest(params);
  }
}
