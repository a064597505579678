/*
 * Checked exception carrying a message, used to mark unsuccessful HTTP responses.
 */
package br.inf.gr.sinadagps;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
