/*
 * Callback that receives a call's failure as a ClientException.
 */
package silo.client;

public interface OnError {
    public void err(ClientException e);
}
