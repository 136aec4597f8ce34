/*
 * Declares one callback that receives an integer progress value.
 */
package com.taltaza.library;

public interface ProgressStatusInterface
{
	public void setProgress( int v );

}
