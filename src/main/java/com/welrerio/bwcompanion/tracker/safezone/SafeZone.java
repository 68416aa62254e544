/*
 * Plain record for one safe zone: owner and zone ids, type, address, name, centre coordinates and
 * radius. It is Serializable, so a zone can travel as an Intent extra, as the list activity reads
 * it back with getSerializableExtra. No value is checked on set. It does not override equals, so
 * list lookups such as contains and remove match zones by identity.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import java.io.Serializable;

public class SafeZone implements Serializable {
	private String ownerId;
	private String id;
	private String type;
	private String address;
	private String name;

	private double latitude;
	private double longitude;
	private float radius;

	/**
	 * Leaves every text field null and the coordinates and radius at zero.
	 */
	public SafeZone() {
	}

	/**
	 * The capitalised Radius parameter is stored in the radius field.
	 */
	public SafeZone(String ownerId, String id, String type, String address, String name, double latitude, double longitude, float Radius) {
		this.ownerId = ownerId;
		this.id = id;
		this.type = type;
		this.address = address;
		this.name = name;

		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = Radius;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
