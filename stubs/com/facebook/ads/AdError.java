package com.facebook.ads;

/**
 * Stand-in for Audience Network's AdError: why a load gave no ad.
 */
public class AdError {

    private final String message;

    AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
