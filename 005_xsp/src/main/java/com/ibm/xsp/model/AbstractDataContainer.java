/*
 * Base for data containers kept with the view state. The bean id and unique id are written as two
 * objects through Externalizable. After them, the stream goes to the subclass's serialize or
 * deserialize. readExternal must read in the same order that writeExternal wrote: both ids first,
 * then the subclass data.
 */
package com.ibm.xsp.model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Data container written with the view state: its ids, then what the subclass writes.
 */
public abstract class AbstractDataContainer implements DataContainer, Externalizable {

	private static final long serialVersionUID = 1L;

	private String beanId;
	private String uniqueId;

	/**
	 * Externalizable needs a public no-argument constructor to rebuild the object; readExternal
	 * then fills the ids.
	 */
	public AbstractDataContainer() {
	}
	public AbstractDataContainer(String beanId, String uniqueId) {
		this.beanId = beanId;
		this.uniqueId = uniqueId;
	}

	public String getBeanId() {
		return beanId;
	}
	public String getUniqueId() {
		return uniqueId;
	}

	public abstract void serialize(ObjectOutput out) throws IOException;
	public abstract void deserialize(ObjectInput in) throws IOException;

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(beanId);
		out.writeObject(uniqueId);
		serialize(out);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		beanId = (String)in.readObject();
		uniqueId = (String)in.readObject();
		deserialize(in);
	}
}
