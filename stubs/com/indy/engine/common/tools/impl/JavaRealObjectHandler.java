// Stand-in for the engine's handler interface (the engine itself can't be had here): the engine
// calls init once, handleObject for each row, then close at the end of a run.
package com.indy.engine.common.tools.impl;

import com.indy.engine.common.tools.OutputStreamTransformer;

public interface JavaRealObjectHandler<T, M> {

	void init(M metadata, JavaObjectHandler.InitHandler initHandler) throws Exception;

	void handleObject(T object, M metadata, OutputStreamTransformer.StatisticHandler statisticHandler) throws Exception;

	void close() throws Exception;
}
