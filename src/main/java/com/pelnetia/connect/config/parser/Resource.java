/*
 * Describes one file entry from the config's resources array: its id, type, file name and
 * lastUpdate string.
 */
package com.pelnetia.connect.config.parser;

public class Resource {

	public enum ResourceType {
		
		FeaturePointsMarker,
		WebM,
		QMD,
		Sound,
		Image,
		Undefined,
	}

	private String resourceId;
	private ResourceType type;
	private String fileName;
	private String lastUpdate;

	public Resource(String resourceId, ResourceType type, String fileName, String lastUpdate) {

		this.resourceId = resourceId;
		this.type = type;
		this.fileName = fileName;
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Matches config type strings exactly and case-sensitively: qdb gives FeaturePointsMarker,
	 * webm WebM, qmd QMD, sound Sound and image Image. Anything else, such as "WebM", gives
	 * Undefined, which ConfigParser rejects.
	 */
	public static ResourceType getResourceType(String type) {

		if (type.equals("qdb")) {
			return ResourceType.FeaturePointsMarker;
		} else if (type.equals("webm")) {
			return ResourceType.WebM;
		} else if (type.equals("qmd")) {
			return ResourceType.QMD;
		} else if (type.equals("sound")) {
			return ResourceType.Sound;
		} else if (type.equals("image")) {
			return ResourceType.Image;
		} else {
			return ResourceType.Undefined;
		}
	}

	public String getResourceId() {
		return resourceId;
	}

	public ResourceType getType() {
		return type;
	}

	public String getFileName() {
		return fileName;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}
	
}
