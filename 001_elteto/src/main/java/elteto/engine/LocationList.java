/*
 * Instances in templateId order; isInitialState holds when every one is in an initial location,
 * and also for an empty list.
 */
package elteto.engine;

import java.util.ArrayList;

public class LocationList extends ArrayList<TemplateInstance> {
	private static final long serialVersionUID = 1L;

	public boolean isInitialState() {
		for (TemplateInstance instance : this) {
			if (!instance.getLocation().isInitialLoc()) {
				return false;
			}
		}
		return true;
	}
}
