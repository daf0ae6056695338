package com.dravanex.scale.model;

/**
 * The user a measurement belongs to. A kitchen scale weighs for nobody in particular, so the
 * decoders only carry it along.
 */
public class BleUser {
}
