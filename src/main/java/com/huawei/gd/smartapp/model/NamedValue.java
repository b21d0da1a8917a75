/*
 * Holds a name, a key and a typed value, all set once through the constructor.
 */
package com.huawei.gd.smartapp.model;

public class NamedValue<T>
{
    private String name;
    private String key;
    private T value;

    public NamedValue(String name, String key, T value)
    {
        this.name = name;
        this.key = key;
        this.value = value;
    }
}
