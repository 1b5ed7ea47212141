package com.rennerex.tsc;

import android.widget.TextView;

import java.io.Serializable;

/**
 * A device button's model: its name is saved with the zones, its TextView is not.
 */
public class Device implements Serializable {

	private static final long serialVersionUID = 5188120562473928415L;

	private String name;
	public transient TextView text;

	public Device(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		if(text!=null){
			text.setText(name);
		}
	}
}
