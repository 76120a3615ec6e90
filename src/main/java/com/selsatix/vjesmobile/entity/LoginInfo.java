/*
 * Serializable bean that carries connection details as strings: an address, a peer id, activity,
 * operator, master and own IDs, and a connect count. It is built in one call through the
 * constructor, and each field can then be read or replaced through its getter and setter.
 */
package com.selsatix.vjesmobile.entity;

import java.io.Serializable;

public class LoginInfo implements Serializable{
	private String address;
	private String Peer_id;
	private String activityID;
	private String operatorID;
	private String masterID;
	private String myID;
	/**
	 * The count is kept as text, so callers must parse it before doing arithmetic with it.
	 */
	private String connectCount;
    
	/**
	 * Each field is assigned only for a non-null argument, but fields start as null, so passing
	 * null gives the same result as assigning it. Setters, unlike the constructor, store null
	 * directly.
	 */
	public LoginInfo(String address, String Peer_id,String activityid, String operatorid,String masterid, String myid,String conn_count) {
		if(address!=null){
			this.address = address;
		}
		if(Peer_id!=null){
			this.Peer_id = Peer_id;
		}
		if(activityid!=null){
			this.activityID = activityid;
		}
		if(operatorid!=null){
			this.operatorID = operatorid;
		}
		if(masterid!=null){
			this.masterID = masterid;
		}
		if(myid!=null){
			this.myID = myid;
		}
		if(conn_count!=null){
			this.connectCount = conn_count;
		}
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPeer_id() {
		return Peer_id;
	}

	public void setPeer_id(String peer_id) {
		Peer_id = peer_id;
	}

	public String getActivityID() {
		return activityID;
	}

	public void setActivityID(String activityID) {
		this.activityID = activityID;
	}
	
	public String getMasterID() {
		return masterID;
	}

	public void setMasterID(String masterID) {
		this.masterID = masterID;
	}

	public String getMyID() {
		return myID;
	}

	public void setMyID(String myID) {
		this.myID = myID;
	}

	public String getOperatorID() {
		return operatorID;
	}

	public void setOperatorID(String operatorID) {
		this.operatorID = operatorID;
	}

	public String getConnectCount() {
		return connectCount;
	}

	public void setConnectCount(String connectCount) {
		this.connectCount = connectCount;
	}
	
}
