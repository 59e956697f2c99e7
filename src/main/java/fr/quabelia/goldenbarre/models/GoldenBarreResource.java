package fr.quabelia.goldenbarre.models;

import java.io.Serializable;

/**
 * Base of every model: the server's id of the resource
 */
public class GoldenBarreResource implements Serializable {

	private static final long serialVersionUID = 2518407361938274521L;
	protected int id;

	public GoldenBarreResource() {
	}

	public GoldenBarreResource(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
