package com.weldenor.gdserver.util;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Overrides only the two-argument lookup: reads the key straight from the merged properties, with
 * no default value.
 */
public class BelraBexPropertyPlaceholderConfigurer extends
		PropertyPlaceholderConfigurer {

	/**
	 * Resolve the given placeholder using the given properties. This
	 * implementation simply checks for a corresponding property key.
	 * 
	 * @param placeholder
	 *            the placeholder to resolve
	 * @param props
	 *            the merged properties of this configurer
	 * @return the resolved value, or null if none
	 */
	protected String resolvePlaceholder(String placeholder, Properties props) {
		return props.getProperty(placeholder);
	}

}
