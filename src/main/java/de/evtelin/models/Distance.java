package de.evtelin.models;

/**
 * Travel time and distance between two places, as texts from the directions service.
 */
public class Distance {

	public String durationText;
	public String distanceText;

	public Distance(String durationText, String distanceText) {
		this.durationText = durationText;
		this.distanceText = distanceText;
	}
}
