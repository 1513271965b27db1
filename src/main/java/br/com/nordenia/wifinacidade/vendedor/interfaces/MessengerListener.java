/*
 * Callback that takes a message text and an int type for display.
 */
package br.com.nordenia.wifinacidade.vendedor.interfaces;

public interface MessengerListener {
    void showMessage(CharSequence message, int type);
}
