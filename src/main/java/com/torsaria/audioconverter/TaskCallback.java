/*
 * Declares two no-argument hooks, onStart and onFinish, for implementers.
 */
package com.torsaria.audioconverter;

public interface TaskCallback {
	void onStart();
	void onFinish();
}
