/*
 * Two connection states; DeviceBlue starts every new device at DS_Ununited.
 */
package com.talvira.vehiclepurifier.entity;

public enum DeviceState
{
    /**
     * 连接
     */
    DS_United,
    /**
     * 未连接
     */
    DS_Ununited;
}
