/*
 * Callback pair: yes gets the decoded response, err any failure.
 */
package silo.client;

import invar.lib.InvarCodec;

public interface OnResponse<R extends InvarCodec.ProtocResponse> extends OnError
{
    public void yes(R resp);
}
