package com.huawei.agconnect.crash;

import com.huawei.agconnect.common.api.Logger;
import com.huawei.agconnect.crash.internal.c.a_2;

import org.json.JSONException;

/**
 * Plain holder for native crash info. Fields are public and mutable; the no-argument constructor
 * leaves them null and zero.
 */
public class AGConnectNativeInfo {
  public String stack;
  public String summary;
  public long eventtime;

  /**
   * Instantiates a new Agconnect native info.
   */
  public AGConnectNativeInfo() {

  }

  /**
   * Get stack.
   *
   * @return stack: AGConnectNativeInfo stack.
   */
  public String getStack() {
    return stack;
  }

  /**
   * Get summary of AGConnectNativeInfo.
   *
   * @return summary.
   */
  public String getSummary() {
    return summary;
  }

  /**
   * Return event time of the AGConnectNativeInfo.
   *
   * @return eventtime of AGConnectNativeInfo.
   */
  public long getEventtime() {
    return eventtime;
  }

  /**
   * Create By Json.
   *
   * @param json : String.
   * @return AGConnectNativeInfo.
   */
  public static AGConnectNativeInfo creatByJson(String json) {
    try {
      return a_2.a(json,AGConnectNativeInfo.class);
    } catch (JSONException | IllegalAccessException | InstantiationException e) {
      Logger.e("AGConnectNativeInfo","creatByJson failed");
      return null;
    }
  }

}
