package com.ralviren.gcm;

/**
 * Интерфейс для слушателей события: 'Интерфейс изменен'
 */
public interface GcmUiUpdateListener {
    /**
     * Called after the interface has changed, with no details passed along.
     */
    void onUpdate();
}
