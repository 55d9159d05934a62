/*
 * Serves text by key from the messages resource bundle, loaded once at class initialization; an
 * unknown key makes ResourceBundle.getString throw MissingResourceException.
 */
package com.drarara.xdi.component.azure.table.storage.runtime;

import java.util.ResourceBundle;

public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("com.drarara.xdi.component.azure.table.storage.runtime.messages");

	private Messages() {
	}

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
