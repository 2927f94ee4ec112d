/*
 * A single-method callback taking any object, so a lambda can serve as one.
 */
package javafx.gui.utility;

public interface Handler {
	void handle(Object object);
}
