/*
 * Holds two values; only the three-argument constructor sets the share flag. toString returns
 * first's text, so first must be non-null.
 */
package com.torsaria.audioconverter;

public final class Pair<T, E> {
	
	public T first = null;
	public E second = null;
	public boolean share = false;
	
	public Pair(T pFirst, E pSecond) {
		first = pFirst;
		second = pSecond;
	}
	
	public Pair(T pFirst, E pSecond, byte relation) {
		first = pFirst;
		second = pSecond;
		share = true;
	}
	
	@Override
	public final String toString() {
		return first.toString();
	}

}
