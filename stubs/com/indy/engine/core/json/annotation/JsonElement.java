// Stand-in for the engine's annotation (the engine itself can't be had here): names a field of a
// metadata class in the metadata JSON.
package com.indy.engine.core.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonElement {
	String name();
}
