/*
 * Identifies a message endpoint by process id, process handle, module id and sub-module id, and
 * acts as a value key. Equality compares all four fields, and the hash is computed once from them
 * at construction.
 */
package com.h3c.imf;

import java.io.Serializable;
import java.util.Arrays;

class MessageTargetImpl implements MessageTarget, Serializable {
	
	/**
	 * The two-argument form leaves moduleId and subModuleId at 0, so it equals a four-argument
	 * target built with zeros for both.
	 */
	MessageTargetImpl(int procId, int procHandle) {
		this.procHandle = procHandle;
		this.procId = procId;
		computeHashCode();
	}
	
	MessageTargetImpl(int procId, int procHandle, short moduleId, int subModuleId) {
		this.procHandle = procHandle;
		this.procId = procId;
		this.moduleId = moduleId;
		this.subModuleId = subModuleId;
		computeHashCode();
	}
	
	/**
	 * The shallow copy carries the cached hash too, so the clone hashes and compares equal to the
	 * original.
	 */
	public final MessageTargetImpl clone() {
		try {
			return (MessageTargetImpl) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.getMessage());
		}
	}
	
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true; // identical instance
		} else if (null != object && object.getClass() == this.getClass()) {
			MessageTargetImpl myObj = (MessageTargetImpl) object;
			return ((this.procHandle == myObj.procHandle) && (this.procId == myObj.procId) 
					&& (this.subModuleId == myObj.subModuleId) && (this.moduleId == myObj.moduleId));
		}
		return false;
	}
	
	
	public short getModuleId() {
		return moduleId;
	}
	

	public int getProcHandle() {
		return procHandle;
	}

	public int getProcId() {
		return procId;
	}
	
	public int getSubModuleId() {
		return subModuleId;
	}
	
	/**
	 * Returns the value cached at construction; the fields are assigned only in the constructors,
	 * so it stays consistent with equals.
	 */
	public int hashCode() {
		return hash;
	}

	public String toString() {
		return "MessageTargetImpl: procHandle [" + procHandle + "],  procId [" + procId + "],  subModuleId [" + subModuleId + "],  moduleId [" + moduleId + "]";
	}

	
	private void computeHashCode() {
		// moduleId is widened to int so all four fields feed one array hash, in the order procId,
		// procHandle, moduleId, subModuleId.
		hash = Arrays.hashCode(new int[] { procId, procHandle, moduleId, subModuleId });
	}
	
	private int hash;
	private static final long serialVersionUID = 7469847992263156383L;

	// identifier
	private int procHandle;
	private int procId;
	private int subModuleId;
	private short moduleId;

	
}
