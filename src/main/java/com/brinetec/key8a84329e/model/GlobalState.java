/*
 * Holds app-wide objects shared across screens and components: configuration, remote info, state
 * machine, update service, the current stream item, contact and data-source items, the image cache
 * and a PayPal init flag. Almost every accessor is a plain getter or setter. The two
 * DataSourceItem getters are different: each returns its item and clears it, so a value set on one
 * screen is read once by the next.
 */
package com.brinetec.key8a84329e.model;

import android.app.Application;

import com.brinetec.key8a84329e.model.Configuration.PhonebookState.PhonebookContact;
import com.brinetec.key8a84329e.model.DataSourceMng.DataSourceItem;

public class GlobalState extends Application {
	private Configuration config;
	private RemoteInfo remoteInfo;
	private StateMachine stateMachine;
	
	private UpdateService updateService;
	private RSSStream.Item streamItem;
	private PhonebookContact contact;
	private DataSourceItem dataSourceItem;
	private DataSourceItem pushNewsDataSourceItem;
	/**
	 * Stays false until setPaypalInitialized(true) is called.
	 */
	private boolean paypalInitDone = false;
	private MemImageCache imgCache;
		
	public GlobalState() {
		super();
	}
	
	public Configuration getConfiguration() {
		return this.config;
	}
	
	public void setConfiguration(Configuration config) {
		this.config = config;
	}

	public RemoteInfo getRemoteInfo() {
		return this.remoteInfo;
	}
	
	public void setRemoteInfo(RemoteInfo remoteInfo) {
		this.remoteInfo = remoteInfo;
	}
	
	public StateMachine getStateMachine() {
		return this.stateMachine;
	}
	
	public void setStateMachine(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}
	
	public UpdateService getUpdateService() {
		return this.updateService;
	}
	
	public void setUpdateService(UpdateService updateService) {
		this.updateService = updateService;
	}
	
	public RSSStream.Item getStreamItem() {
		return this.streamItem;
	}
	
	public void setStreamItem(RSSStream.Item streamItem) {
		this.streamItem = streamItem;
	}
	
	public PhonebookContact getPhonebookContact() {
		return this.contact;
	}
	
	public void setPhonebookContact(PhonebookContact contact) {
		this.contact = contact;
	}
	
	/**
	 * Reading consumes the item: a second call returns null until setDataSourceItem runs again.
	 * FormManager sets it before showing the after-sending screen.
	 */
	public DataSourceItem getDataSourceItem() {
		DataSourceItem tmpDSI = this.dataSourceItem;
		this.dataSourceItem = null;
		return tmpDSI;
	}
	
	public void setDataSourceItem(DataSourceItem dataSourceItem) {
		this.dataSourceItem = dataSourceItem;
	}
	
	/**
	 * Consumed the same way as getDataSourceItem: a second call returns null until the setter runs
	 * again.
	 */
	public DataSourceItem getPushNewsDataSourceItem() {
		DataSourceItem tmpDSI = this.pushNewsDataSourceItem;
		this.pushNewsDataSourceItem = null;
		return tmpDSI;
	}
	
	public void setPushNewsDataSourceItem(DataSourceItem pushNewsDataSourceItem) {
		this.pushNewsDataSourceItem = pushNewsDataSourceItem;
	}
	
	public boolean getPaypalInitialized() {
		return this.paypalInitDone;
	}
	
	public void setPaypalInitialized(boolean paypalInitDone) {
		this.paypalInitDone = paypalInitDone;
	}
	
	public MemImageCache getImageCache() {
		return this.imgCache;
	}
	
	public void setImageCache(MemImageCache imgCache) {
		this.imgCache = imgCache;
	}
	

}
