/*
 * Records that the instance with this templateId moved to the location with this id.
 */
package javafx.gui.utility;

public class TransitionData {
	private int templateId;
	private String locationId;

	public TransitionData(int templateId, String locationId) {
		this.templateId = templateId;
		this.locationId = locationId;
	}

	public int getTemplateId() {
		return templateId;
	}

	public String getLocationId() {
		return locationId;
	}
}
