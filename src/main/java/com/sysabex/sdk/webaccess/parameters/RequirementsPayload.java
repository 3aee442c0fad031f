/*
 * Builds a Requirement for each object in the reply's "requirements" array, in array order, when
 * the payload is constructed.
 */
package com.sysabex.sdk.webaccess.parameters;

import com.sysabex.sdk.model.Requirement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A requirements reply: {"requirements":[{..},..]}. A missing list gives an empty one.
 */
public class RequirementsPayload {
	private final List<Requirement> _requirements = new ArrayList<Requirement>();

	public RequirementsPayload(JSONObject json) {
		JSONArray array = json.optJSONArray("requirements");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Entries that are not objects are skipped, so [{..},5,null] gives one
				// requirement.
				JSONObject item = array.optJSONObject(i);
				if (item != null)
					_requirements.add(new Requirement(item));
			}
		}
	}

	public List<Requirement> getRequirements() {
		return _requirements;
	}
}
