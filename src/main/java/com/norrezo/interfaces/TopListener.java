package com.norrezo.interfaces;

/**
 * No-argument callback; implementers must rebuild the top layout themselves.
 */
public interface TopListener {
    public void refreshTopLayout();
}
