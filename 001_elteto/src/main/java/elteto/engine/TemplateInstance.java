/*
 * One running instance: its templateId, its place in the system line counting from 1, and its
 * current location, replaced on each move.
 */
package elteto.engine;

import elteto.template.Location;

public class TemplateInstance {
	private int templateId;
	private Location location;

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
