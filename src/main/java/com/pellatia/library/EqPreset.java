/*
 * Named equalizer preset holding one gain byte for each of nine bands.
 */
package com.pellatia.library;

final class EqPreset {

    String name;
    byte[] gains;

    EqPreset() {
        this.gains = new byte[9];
    }
}
