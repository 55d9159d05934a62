// Stand-in for the engine's type (the engine itself can't be had here): only the statistic
// handler that the engine hands to each handleObject call.
package com.indy.engine.common.tools;

public interface OutputStreamTransformer {

	public interface StatisticHandler {
		void handle(String name, Long value);
	}
}
