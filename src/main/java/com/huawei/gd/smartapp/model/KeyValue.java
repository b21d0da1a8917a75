/*
 * Holds a key and value pair set through the constructor or left null.
 */
package com.huawei.gd.smartapp.model;

public class KeyValue
{

    private String key;
    private String value;

    public KeyValue(){}

    public KeyValue(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
