package com.Dorvadex.Shared;

/**
 * Interface for managing the lifecycle of components
 */
public interface Lifecycle {
	/**
	 * 	Start object.
	 */
	void start();
	/**
	 * 	Stop object.
	 */
	void stop();
}
