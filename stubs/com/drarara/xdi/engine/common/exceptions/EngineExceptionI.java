// Stand-in for the engine's exception (the engine itself can't be had here).
package com.drarara.xdi.engine.common.exceptions;

public class EngineExceptionI extends Exception {

	public EngineExceptionI(String message) {
		super(message);
	}
}
