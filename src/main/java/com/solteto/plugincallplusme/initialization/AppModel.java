/*
 * Holds the parsed result of an app-initialization response: an error flag plus a nested Data with
 * a token, a status and a list of queued apps. JSONToJava.getAppModel fills it through the
 * setters. Data and AppQueue are inner, non-static classes, so each instance must be created
 * through an enclosing instance, as in aAppData.new Data().
 */
package com.solteto.plugincallplusme.initialization;

import java.util.List;

public class AppModel {
	
	private boolean mError;
	private Data mData;
	
	public boolean isError() {
		return mError;
	}
	public void setError(boolean mError) {
		this.mError = mError;
	}
	public Data getData() {
		return mData;
	}
	public void setData(Data mData) {
		this.mData = mData;
	}
	
	
	public class Data
	{
		private String mAppToken;
		private String mAppStatus;
		/**
		 * Stays null when the response has no "app_in_queue" array; an empty array gives an empty
		 * list.
		 */
		private List<AppQueue> mAppQueue;
		
		
		public String getAppToken() {
			return mAppToken;
		}
		public void setAppToken(String mAppToken) {
			this.mAppToken = mAppToken;
		}
		public String getAppStatus() {
			return mAppStatus;
		}
		public void setAppStatus(String mAppStatus) {
			this.mAppStatus = mAppStatus;
		}
		
		public List<AppQueue> getAppQueue() {
			return mAppQueue;
		}
		public void setAppQueue(List<AppQueue> mAppQueue) {
			this.mAppQueue = mAppQueue;
		}
		
		
		public class AppQueue
		{
			private String mPackageName;
			private String mPriority;
			private String mAppStatus;
			
			public String getPackageName() {
				return mPackageName;
			}
			public void setPackageName(String mPackageName) {
				this.mPackageName = mPackageName;
			}
			public String getPriority() {
				return mPriority;
			}
			public void setPriority(String mPriority) {
				this.mPriority = mPriority;
			}
			public String getAppStatus() {
				return mAppStatus;
			}
			public void setAppStatus(String mAppStatus) {
				this.mAppStatus = mAppStatus;
			}
			
			
		}
	}
	
}
