/*
 * Callback interface with one method that receives a message string.
 */
package com.ralviren.gcm;

/**
 * Слушатель gcm-сообщений.
 *
 */
public interface GcmListener {
    void MessageRecive(String message);
}
