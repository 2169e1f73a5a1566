// Stand-in for the invar runtime, with only the members that silo.client calls.
package invar.lib;

/** What a receiver is told about where a message came from; the client side gets null. */
public interface RecvContext {
}
