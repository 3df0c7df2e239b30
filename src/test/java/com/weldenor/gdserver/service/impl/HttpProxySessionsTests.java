/*
 * Tests HttpProxySessions with the static methods of UUID and Utils mocked by PowerMock. The
 * private sessions set is read through Whitebox, so the tests can seed it and inspect it directly.
 * They cover generate adding exactly one id, and authorize accepting and removing a known id,
 * rejecting an unknown id without changing the set, and rejecting a blank id.
 */
package com.weldenor.gdserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.weldenor.gdserver.util.Utils;

import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.reflect.Whitebox;

@RunWith(PowerMockRunner.class)
@PrepareForTest({HttpProxySessions.class, Utils.class, UUID.class})
public class HttpProxySessionsTests {
	
	private HttpProxySessions httpProxySessions;
	
	@Before
	public void setUp() {
		httpProxySessions = new HttpProxySessions();
		PowerMock.mockStatic(Utils.class);
		PowerMock.mockStatic(UUID.class);
	}
	
	@Test
	public void testGenerate() {
		// Whitebox returns the live set, so later assertions see the changes that generate makes.
		Set<String> sessions = Whitebox.getInternalState(httpProxySessions, "sessions");
		assertEquals(true, sessions.isEmpty());
		UUID uuid = PowerMock.createMock(UUID.class);
		expect(UUID.randomUUID()).andReturn(uuid);
		// The id returned by generate comes from toString on the mocked UUID. The assertions
		// require it to equal this string and to be the only element in the set.
		String sessionId = "00000000-0000-0000-0000-000000000000";
		replayAll();
		
		String actual = httpProxySessions.generate();
		
		assertEquals(sessionId, actual);
		assertEquals(1, sessions.size());
		assertEquals(sessionId, sessions.iterator().next());
		verifyAll();
	}
	
	@Test
	public void testAuthorizeWithValidSessionId() {
		String sessionId = "testSessionId";
		Set<String> sessions = Whitebox.getInternalState(httpProxySessions, "sessions");
		// The set is seeded with three ids. Authorizing the known one must leave two, without it.
		sessions.add(sessionId);
		sessions.add("session1");
		sessions.add("session2");
		expect(Utils.isBlank(sessionId)).andReturn(false);
		replayAll();
		
		boolean actual = httpProxySessions.authorize(sessionId);
		
		assertEquals(true, actual);
		assertEquals(2, sessions.size());
		assertEquals(false, sessions.contains(sessionId));
		verifyAll();
	}
	
	@Test
	public void testAuthorizeWithInvalidSessionId() {
		String sessionId = "testSessionId";
		Set<String> sessions = Whitebox.getInternalState(httpProxySessions, "sessions");
		sessions.add("session1");
		sessions.add("session2");
		// An id that is not in the set returns false, and the two seeded ids stay in place.
		expect(Utils.isBlank(sessionId)).andReturn(false);
		replayAll();
		
		boolean actual = httpProxySessions.authorize(sessionId);
		
		assertEquals(false, actual);
		assertEquals(2, sessions.size());
		verifyAll();
	}
	
	@Test
	public void testAuthorizeWithEmptySessionId() {
		String sessionId = "";
		// The blank check is mocked to return true, so authorize returns false before it reads the
		// set.
		expect(Utils.isBlank(sessionId)).andReturn(true);
		replayAll();
		
		boolean actual = httpProxySessions.authorize(sessionId);
		
		assertEquals(false, actual);
		verifyAll();
	}
}
