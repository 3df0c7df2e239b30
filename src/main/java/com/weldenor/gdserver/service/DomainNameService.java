package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.service.impl.DomainNameValue;

/**
 * This interface should be used for DNS record operations.
 *
 */
public interface DomainNameService {
	
	/**
	 * addressType says which kind of DNS record value holds.
	 */
	void add(String hostname, String value, DomainName.AddressType addressType);
	void remove(String hostname);
	
	/**
	 * 
	 * @param hostname
	 * @return DNS value and TTL, null if hostname cannot be resolved
	 */
	DomainNameValue get(String hostname);
	
	/**
	 * 
	 * @param hostname
	 * @return value of the resolved DNS record or null if the record was not found
	 */
	String resolve(String hostname);

}
