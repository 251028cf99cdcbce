/*
 * Maps a rate value to another float through getValue.
 */
package com.pelnetia.connect.tbk;

public interface RateFilter {
    float getValue(float rate);
}
