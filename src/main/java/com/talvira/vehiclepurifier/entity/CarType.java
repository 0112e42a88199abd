package com.talvira.vehiclepurifier.entity;

/**
 * The car model a device is fitted in.
 */
public class CarType {
}
