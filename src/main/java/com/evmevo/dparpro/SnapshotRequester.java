package com.evmevo.dparpro;

import android.graphics.Bitmap;

/**
 * Interface for objects which can be offered to the snapshot access object.
 * 
 */
public interface SnapshotRequester {

	/**
	 * Method receives the snapshot bitmap. 
	 * @param toBitmap The snapshot bitmap.
	 */
	public void obtainSnapshot(Bitmap toBitmap);
	
}
