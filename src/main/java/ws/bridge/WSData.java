package ws.bridge;

import java.util.Iterator;
import java.util.Vector;

/**
 * The data structure used to transfer messages between WebSockets server and client.
 * This is a tree data structure rooted with implicit parent and arrays with similar data inside.
 * Each data object represents a node and can be considered as unit data or an entire data collection.
 * Unit data contains name-value pairs and data node containers like arrays etc.
 * <p>
 * Use {@link #release()} to free the data objects, including the nested ones.
 * <p>
 */
public class WSData {
	/** Name value pairs.
	 */
	private Vector<Pair> pairsVector = new Vector<>( 5);
	/** Array's container.
	 */
	private Vector<Array> arraysVector = null;
	
	/** Cached data representation.
	 */
	private String reprStr = null;
	
	/** Release all resources associated with the instance.
	 */
	public synchronized void release() {
		pairsVector.removeAllElements();
		if (arraysVector != null) {
			for (int i = 0; i < arraysVector.size(); i++) {
				Array array = arraysVector.elementAt( i);
				if (array.vector != null) {
					for (int j = 0; j < array.vector.size(); j++) {
						array.vector.elementAt( j).release();
					}
					array.vector.removeAllElements();
					array.vector = null;
				}
			}
			arraysVector.removeAllElements();
			arraysVector = null;
		}
	}
	
	/** Get the value for specific name of the name value pairs.
	 * @param aName - name of searched pair's value.
	 * @return value.
	 */
	public synchronized String getValue( String aName) {
		Pair pair = findPair( aName);
		if (pair != null)
			return pair.valueStr;
		return null;
	}
	/** Set new value for specific name of the name value pairs.
	 * If value is <b>null</b> then an existing pair for aName is removed.
	 * @param aName - name
	 * @param aValue - value
	 */
	public synchronized void setValue( String aName, String aValue) {
		Pair pair = findPair( aName);
		if (pair != null) {
			if (aValue == null)
				pairsVector.remove( pair);
			else
				pair.valueStr = aValue;
		} else if (aValue != null) {
			pair = new Pair( aName);
			pair.valueStr = aValue;
			pairsVector.addElement( pair);
		}
		invalidateRepr();
	}
	
	/** Get unit data name value pairs iterator.
	 * @return pairs.
	 */
	public Iterator<Pair> pairs() {
		return pairsVector.iterator();
	}
	
	/** Find specific name pair value.
	 * @param aName
	 * @return pair
	 */
	private Pair findPair( String aName) {
		for (int i = 0; i < pairsVector.size(); i++) {
			Pair pair = pairsVector.elementAt( i);
			if (pair.nameStr.equals( aName))
				return pair;
		}
		return null;
	}
	
	/** Create an array.
	 * If an array with specific name exists then the data container is returned.
	 * @param aName - array name (cannot be <b>null</b>)
	 * @return array
	 */
	public synchronized Array createArray( String aName) {
		Array array = getArray( aName);
		if (array == null) {
			array = new Array( aName);
			if (arraysVector == null)
				arraysVector = new Vector<>( 1);
			arraysVector.addElement( array);
			invalidateRepr();
		}
		return array;
	}
	/** Remove and release the array specified by name.
	 * @param aName - array name
	 */
	public synchronized void releaseArray( String aName) {
		if (arraysVector == null)
			return;
		for (int i = 0; i < arraysVector.size(); i++) {
			Array array = arraysVector.elementAt( i);
			if (array.name().equals( aName)) {
				arraysVector.remove( i);
				array.release();
				break;
			}
		}
		invalidateRepr();
	}
	/** Get an array.
	 * @param aName - array name (cannot be <b>null</b>)
	 * @return appropriate array for name (<b>null</b> - when array is not created)
	 * @see #createArray(String)
	 */
	public synchronized Array getArray( String aName) {
		if (arraysVector == null)
			return null;
		for (int i = 0; i < arraysVector.size(); i++) {
			Array array = arraysVector.elementAt( i);
			if (array.name().equals( aName))
				return array;
		}
		return null;
	}
	
	/** Get a list of arrays
	 * @return arrays iterator or <b>null</b> (no arrays)
	 */
	public synchronized Iterator<Array> arrays() {
		return arraysVector == null ? null : arraysVector.iterator();
	}

	@Override
	public String toString() {
		if (reprStr == null || arraysVector != null) {
			reprStr = createRepr( 0);
		}
		return reprStr;
	}

	/** Create representation of the parcel
	 * @return repr
	 */
	private synchronized String createRepr( int aNumSpaces) {
		StringBuilder srb = new StringBuilder();
		for (int i = 0; i < aNumSpaces; i++)  srb.append( ' ');
		srb.append( '{');
		try {
			// add simple values
			for (int i = 0; i < pairsVector.size(); i++) {
				if (i > 0)
					srb.append( ", ");
				Pair pair = pairsVector.elementAt( i);
				srb.append( '\"');
				srb.append( pair.nameStr);
				srb.append( "\":\"");
				srb.append( pair.valueStr);
				srb.append( '\"');
			}
			// add arrays values
			if (arraysVector != null) {
				for (int i = 0; i < arraysVector.size(); i++) {
					Array array = arraysVector.elementAt( i);
					// add coma separator
					if (i > 0 || pairsVector.size() > 0)
						srb.append( ", ");
					// write array
					srb.append( '\"');
					srb.append( array.nameStr);
					srb.append( "\":[");
					if (array.vector != null) {
						for (int j = 0; j < array.vector.size(); j++) {
							WSData dataAtJ = array.vector.elementAt( j);
							if (j > 0)  srb.append( ',');
							srb.append( '\n');
							srb.append( dataAtJ.createRepr( aNumSpaces));
						}
						srb.append( '\n');
					}
					srb.append( ']');
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		srb.append( '}');
		return srb.toString();
	}
	
	private synchronized void invalidateRepr() {
		reprStr = null;
	}
	
	/** Name value pair.
	 */
	public class Pair {
		/** Name pair.
		 */
		private String nameStr;
		/** Value pair.
		 */
		private String valueStr;

		private Pair( String aName) {
			super();
			nameStr = aName;
		}

		/** Get name of the pair.
		 * @return name.
		 */
		public String name() {
			return nameStr;
		}
		/** Get value of the pair.
		 * @return value.
		 */
		public String value() {
			return valueStr;
		}

	}
	
	/** An array of data nodes.
	 */
	public class Array {
		/** Name of the array.
		 */
		private String nameStr;

		/** Array vector.
		 */
		private Vector<WSData> vector;
	
		private Array( String aName) {
			super();
			nameStr = aName;
		}
		private void release() {
			if (vector != null) {
				vector.removeAllElements();
				vector = null;
			}
		}

		/** Get name of the array.
		 * @return array name.
		 */
		public String name() {
			return nameStr;
		}
		
		/** Add a child data node at the end of the array.
		 * @param aData - child data node to be added.
		 */
		public void add( WSData aData ) {
			if ( vector == null )
				vector = new Vector<>(2);
			vector.addElement( aData );
			invalidateRepr();
		}
		
		/** Remove a child data node from the array.
		 * @param aData - the aData node value.
		 */
		public void remove( WSData aData ) {
			if ( vector == null )  return;
			vector.removeElement( aData );
			invalidateRepr();
		}

		/** Get the number of children of the array.
		 * @return array size
		 */
		public int size() {
			return vector == null ? 0 : vector.size();
		}
		
		/** Get a WSData at index into the array.
		 * @param aIndex - index in the array.
		 * @return appropriate WSData that can be also leaf.
		 */
		public WSData dataAt( int aIndex ) {
			return vector == null ? null : vector.elementAt( aIndex );
		}
		
	}
	
}
