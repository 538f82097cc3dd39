package net.posprinter.model;

/**
 * How an image is reduced to black and white dots; Threshold makes every pixel darker than mid
 * grey a dot.
 */
public enum AlgorithmType {
    Threshold
}
