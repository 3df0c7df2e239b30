/*
 * Reports a handler's forwarding outcome back to the object that owns it.
 */
package belrabex.upnp;

interface UPnPAppCallback {
	void forwardingStatus(UPnPAppHandler handler, boolean works);
}
