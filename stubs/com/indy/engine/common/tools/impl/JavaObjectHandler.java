// Stand-in for the engine's type (the engine itself can't be had here): only the init handler that
// the engine hands to init.
package com.indy.engine.common.tools.impl;

public interface JavaObjectHandler {

	public interface InitHandler {
	}
}
