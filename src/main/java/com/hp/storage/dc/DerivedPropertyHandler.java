package com.hp.storage.dc;

/**
 * Works out properties that no CIM object holds from what a collection stored.
 * <br>WbemPersistenceConsumer runs the handlers that a collection file names on the
 * <br>stored starting object when the navigation stops.
 */
public interface DerivedPropertyHandler {

	/**
	 * Sets the derived properties of the given data structure and of what hangs off it.
	 * 
	 * @param dataStructure - the stored starting object, e.g. a CIM_ComputerSystem bean
	 * @param tracer - instance of WbemTrace for diagnostics
	 */
	public void mapDerivedProperties(Object dataStructure, WbemTrace tracer);
}
