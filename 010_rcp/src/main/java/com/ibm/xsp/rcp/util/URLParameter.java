/*
 * Holds one query parameter. The text is split into key and value at the first '=', and toString
 * renders it with a leading "&".
 */
package com.ibm.xsp.rcp.util;

public class URLParameter
{
  String key;
  String value;
  
  URLParameter(String k, String v) {
    key = k;
    value = v;
  }
  
  /**
   * For example, "a=b=c" gives key "a" and value "b=c", and "a=" gives value "". Text without '='
   * leaves value null.
   */
  public URLParameter(String parameter){
    int index = parameter.indexOf('=');
    if (index == -1){
      key = parameter;
    } else {
      key = parameter.substring(0, index);
      if (index+1<parameter.length())
        value = parameter.substring(index+1);
      else
        value = "";
    }
  }

  public String toString(){
    return "&"+key+"="+value;
  }

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }
  
}
