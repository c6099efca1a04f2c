/*
 * Callback that receives a numeric event code and the object that raised it.
 */
package app.resources;

public interface EventListener {
	void onEvent(int code, Object sender);
}
