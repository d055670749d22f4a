package com.h3c.imf.common;

/**
 * Used to control the behavior of a service.
 */
public class ServicePolicy implements Cloneable{	

	/**
	 * @param onErrorAction
	 */
	public ServicePolicy(ReturnAction onErrorAction){
		// Events on, non-daemon, repeating, with the default idle time.
		this(true,false , false, onErrorAction , DEFAULT_RUNNING_INTERVAL);
	}
	
	/**
	 * @param onErrorAction
	 * @param idleTime
	 */
	public ServicePolicy( ReturnAction onErrorAction,long idleTime){
		// Same as above, with a caller-chosen idle time.
		this(true,false , false, onErrorAction , idleTime);
	}
	/**
	 * @param enableEvent
	 * @param runAsDaemon
	 * @param runOnce
	 * @param onErrorAction
	 * @param idleTime
	 */
	public ServicePolicy(boolean enableEvent , boolean runAsDaemon ,
			boolean runOnce , ReturnAction onErrorAction , long idleTime) {		
		this.enableEvent = enableEvent;
		this.runAsDaemon = runAsDaemon;
		this.runOnce = runOnce;
		this.onErrorAction = onErrorAction;
		this.idleTime = idleTime;
	}

	/**
	 * Get the idle time between two runnings.
	 * @return idle time
	 */
	public long getIdleTime() {
		return idleTime;
	}
	/**
	 * @see #getIdleTime().
	 * @param idleTime
	 */
	public void setIdleTime(long idleTime) {
		ownerCheck();
		this.idleTime = idleTime;
	}
	/**
	 * @return the onErrorAction
	 */
	public ReturnAction getOnErrorAction() {
		return onErrorAction;
	}

	/**
	 * @param onErrorAction the onErrorAction to set
	 */
	public void setOnErrorAction(ReturnAction onErrorAction) {
		ownerCheck();
		this.onErrorAction = onErrorAction;
	}

	/**
	 * @return the enableEvent
	 */
	public boolean isEnableEvent() {
		return enableEvent;
	}

	/**
	 * @param enableEvent the enableEvent to set
	 */
	public void setEnableEvent(boolean enableEvent) {
		ownerCheck();
		this.enableEvent = enableEvent;
	}

	/**
	 * @return the runAsDaemon
	 */
	public boolean isRunAsDaemon() {
		return runAsDaemon;
	}

	/**
	 * @param runAsDaemon the runAsDaemon to set
	 */
	public void setRunAsDaemon(boolean runAsDaemon) {
		ownerCheck();
		this.runAsDaemon = runAsDaemon;
	}

	/**
	 * @return the runOnce
	 */
	public boolean isRunOnce() {
		return runOnce;
	}

	/**
	 * @param runOnce the runOnce to set
	 */
	public void setRunOnce(boolean runOnce) {
		ownerCheck();
		this.runOnce = runOnce;
	}
	/**
	 * @return the ExecutionService owning this policy, or null.
	 */
	public ExecutionService getOwner(){
		return owner;
	}

	/**
	 * Create and return a shallow copy of this policy without an owner.
	 *
	 * @return     a clone of this instance.
	 */
	@Override
	public final ServicePolicy clone(){
		try {
			// Field-by-field copy, so onErrorAction is shared by reference with the original.
			ServicePolicy localCopy = (ServicePolicy)super.clone();
			//owner always clear for copied instance.
			localCopy.owner = null;
			return localCopy;
		} catch (CloneNotSupportedException e) {
			//Not expected to reach here.
			throw new InternalError("Unexpected CloneNotSupportedException");
		}
	}

	/**
	 * @see java.lang.Object#toString();
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("ServicePolicy: ")
						.append("onErrorAction [").append(onErrorAction)
						.append("],  enableEvent [").append(enableEvent)
						.append("],  runAsDaemon [").append(runAsDaemon)
						.append("],  runOnce [").append(runOnce)
						.append("],  idleTime [").append(idleTime)
						.append("]");
		return sb.toString();
	}
	/*
	 * internal method, for ExecutionService call it.
	 */
	void setOwner(ExecutionService owner){
		// An owner can be set only once. Passing null leaves the slot open for a later owner.
		if(null != this.owner)
			throw new IllegalStateException("Owner already set,you can't change it!");	
		this.owner = owner;
	}
	/**
	 * Setters call this so a policy cannot change while its owning service runs. With no owner, or
	 * a stopped owner, changes go through.
	 */
	private void ownerCheck(){
		if(null!=owner && owner.isRunning()){
			throw new IllegalStateException("Can't apply policy to a Running ExecutionService "+owner.getName());
		}
	}
	private ExecutionService owner;
	private ReturnAction onErrorAction;
	private boolean enableEvent;
	private boolean runAsDaemon;
	private boolean runOnce;
	private long idleTime;
	/**
	 * Idle time used by the single-argument constructor and both presets.
	 */
	public static final int DEFAULT_RUNNING_INTERVAL = -1;
	/**
	 * Shared presets. setOwner accepts one owner, so clone() gives a copy that can be owned and
	 * changed separately.
	 */
	public static final ServicePolicy SILENT_POLICY 
											  = new ServicePolicy(false, true , false, ReturnAction.CONTINUE,DEFAULT_RUNNING_INTERVAL);
	public static final ServicePolicy DEFAULT_POLICY 
											  = new ServicePolicy(true, false , false, ReturnAction.CONTINUE,DEFAULT_RUNNING_INTERVAL);

}
