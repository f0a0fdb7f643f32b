package com.ibm.xsp.mum;

/**
 * An event of a widget: published (out), handled (in) or both, with the name of its payload
 * definition.
 */
public class WidgetPublishedEvent {
	private String name;
	/**
	 * The flags are independent: both are true for an event that is published and handled.
	 */
	private boolean inEvent;
	private boolean outEvent;
	/**
	 * Name of the WidgetPayloadDef describing the event's data.
	 */
	private String payloadDefName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isInEvent() {
		return inEvent;
	}

	public void setInEvent(boolean inEvent) {
		this.inEvent = inEvent;
	}

	public boolean isOutEvent() {
		return outEvent;
	}

	public void setOutEvent(boolean outEvent) {
		this.outEvent = outEvent;
	}

	public String getPayloadDefName() {
		return payloadDefName;
	}

	public void setPayloadDefName(String payloadDefName) {
		this.payloadDefName = payloadDefName;
	}
}
