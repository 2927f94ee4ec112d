/*
 * Pairs a templateId with its values in a Gson LinkedTreeMap; the test reads numbers back from it
 * as Double.
 */
package javafx.gui.utility;

import com.google.gson.internal.LinkedTreeMap;

public class TemplateData {
	private int templateId;
	private LinkedTreeMap<String, Object> data;

	public TemplateData(int templateId, LinkedTreeMap<String, Object> data) {
		this.templateId = templateId;
		this.data = data;
	}

	public int getTemplateId() {
		return templateId;
	}

	public LinkedTreeMap<String, Object> getData() {
		return data;
	}
}
