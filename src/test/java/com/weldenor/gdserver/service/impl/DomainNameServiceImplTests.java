/*
 * Unit tests for DomainNameServiceImpl that use PowerMock with EasyMock. Each test records the
 * calls it expects on the shared cache, the DAO factory and the map, then replays them, exercises
 * the service and verifies that every recorded call happened. Tests that call initialize expect it
 * to fetch the dns map from SharedCache, and add, get, remove and resolve then work against that
 * map. The null-argument tests expect a NullPointerException without calling initialize.
 */
package com.weldenor.gdserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SessionDao;
import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.rest.model.DomainName.AddressType;
import com.weldenor.util.SharedCache;

import java.util.concurrent.ConcurrentMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
@PrepareForTest({DomainNameServiceImpl.class, DomainNameValue.class})
public class DomainNameServiceImplTests {

	private DomainNameServiceImpl service;
	private SharedCache sharedCache;
	private DaoFactory daoFactory;
	private ConcurrentMap<Object, Object> domainNames;

	// Each test gets a fresh service with mocked SharedCache and DaoFactory injected through the
	// setters. The dns map is only created by tests that need it.
	@Before
	public void setUp() {
		service = new DomainNameServiceImpl();
		sharedCache = PowerMock.createMock(SharedCache.class);
		service.setSharedCache(sharedCache);
		daoFactory = PowerMock.createMock(DaoFactory.class);
		service.setDaoFactory(daoFactory);
	}

	@Test
	public void testAddSuccessfully() throws Exception {
		String name = "testName";
		String mac = "testMac";
		AddressType type = AddressType.PUBLIC;
		// A raw mock of ConcurrentMap stands in for the map that the shared cache returns under
		// the name dns.
		domainNames = PowerMock.createMock(ConcurrentMap.class);
		expect(sharedCache.getMap("dns")).andReturn(domainNames);
		DomainNameValue value = PowerMock.createMock(DomainNameValue.class);
		// add must construct DomainNameValue from mac and type, in that order. The mock returned
		// here is the object that put must then receive.
		PowerMock.expectNew(DomainNameValue.class, mac, type).andReturn(value);
		expect(domainNames.put(name, value)).andReturn(null);
		replayAll();

		service.initialize();
		service.add(name, mac, type);

		verifyAll();
	}

	@Test(expected = NullPointerException.class)
	public void testAddNoType() throws Exception {
		String name = "testName";
		String mac = "testMac";
		AddressType type = null;
		// Nothing is recorded on any mock, so the expected NullPointerException has to arise
		// without any call on the cache or the map.
		replayAll();

		service.add(name, mac, type);

		verifyAll();
	}

	@Test(expected = NullPointerException.class)
	public void testAddNoMac() throws Exception {
		String name = "testName";
		String mac = null;
		AddressType type = AddressType.PUBLIC;
		replayAll();

		service.add(name, mac, type);

		verifyAll();
	}

	@Test(expected = NullPointerException.class)
	public void testAddNoName() throws Exception {
		String name = null;
		String mac = "testMac";
		AddressType type = AddressType.PUBLIC;
		replayAll();

		service.add(name, mac, type);

		verifyAll();
	}

	@Test
	public void testGet() {
		String name = "testName";
		domainNames = PowerMock.createMock(ConcurrentMap.class);
		expect(sharedCache.getMap("dns")).andReturn(domainNames);
		DomainNameValue value = PowerMock.createMock(DomainNameValue.class);
		// get must return the stored value itself, which is checked by identity against the mock.
		expect(domainNames.get(name)).andReturn(value);
		replayAll();

		service.initialize();
		DomainNameValue actual = service.get(name);

		assertEquals(value, actual);
		verifyAll();
	}

	@Test(expected = NullPointerException.class)
	public void testGetNoName() {
		String name = null;
		replayAll();

		service.get(name);

		verifyAll();
	}

	@Test
	public void testRemoveSuccessfully() {
		String name = "testName";
		domainNames = PowerMock.createMock(ConcurrentMap.class);
		expect(sharedCache.getMap("dns")).andReturn(domainNames);
		// remove must delete by name. The null return means no earlier entry existed, and the test
		// does not use it.
		expect(domainNames.remove(name)).andReturn(null);
		replayAll();

		service.initialize();
		service.remove(name);

		verifyAll();
	}

	@Test(expected = NullPointerException.class)
	public void testRemoveNoName() {
		String name = null;
		replayAll();

		service.remove(name);

		verifyAll();
	}

	@Test
	public void testResolveSuccessfullyWithDotAtEnd() {
		// The trailing dot is stripped, so the map lookup must use testName rather than testName.
		String dotName = "testName.";
		String name = "testName";
		domainNames = PowerMock.createMock(ConcurrentMap.class);
		expect(sharedCache.getMap("dns")).andReturn(domainNames);
		DomainNameValue value = PowerMock.createMock(DomainNameValue.class);
		expect(domainNames.get(name)).andReturn(value);
		SessionDao sessionDao = PowerMock.createMock(SessionDao.class);
		expect(daoFactory.getSessionDao()).andReturn(sessionDao);
		String mac = "testMac";
		expect(value.getMac()).andReturn(mac);
		SessionEntity session = PowerMock.createMock(SessionEntity.class);
		expect(sessionDao.get(mac)).andReturn(session);
		// The LOCAL branch reads getType twice, hence times(2), and returns the session's local
		// IP.
		expect(value.getType()).andReturn(AddressType.LOCAL).times(2);
		expect(session.getLocalIp()).andReturn("testIpAddress");
		replayAll();

		service.initialize();
		String actual = service.resolve(dotName);

		assertEquals("testIpAddress", actual);
		verifyAll();
	}

	@Test
	public void testResolveSuccessfullyWithNoDotAtEnd() {
		String name = "testName";
		domainNames = PowerMock.createMock(ConcurrentMap.class);
		expect(sharedCache.getMap("dns")).andReturn(domainNames);
		DomainNameValue value = PowerMock.createMock(DomainNameValue.class);
		expect(domainNames.get(name)).andReturn(value);
		SessionDao sessionDao = PowerMock.createMock(SessionDao.class);
		expect(daoFactory.getSessionDao()).andReturn(sessionDao);
		String mac = "testMac";
		expect(value.getMac()).andReturn(mac);
		SessionEntity session = PowerMock.createMock(SessionEntity.class);
		expect(sessionDao.get(mac)).andReturn(session);
		expect(value.getType()).andReturn(AddressType.LOCAL).times(2);
		expect(session.getLocalIp()).andReturn("testIpAddress");
		replayAll();

		service.initialize();
		String actual = service.resolve(name);

		assertEquals("testIpAddress", actual);
		verifyAll();
	}

	@Test
	public void testResolveSuccessfullyLocalAddressType() {
		String dotName = "testName.";
		String name = "testName";
		domainNames = PowerMock.createMock(ConcurrentMap.class);
		expect(sharedCache.getMap("dns")).andReturn(domainNames);
		DomainNameValue value = PowerMock.createMock(DomainNameValue.class);
		expect(domainNames.get(name)).andReturn(value);
		SessionDao sessionDao = PowerMock.createMock(SessionDao.class);
		expect(daoFactory.getSessionDao()).andReturn(sessionDao);
		String mac = "testMac";
		expect(value.getMac()).andReturn(mac);
		SessionEntity session = PowerMock.createMock(SessionEntity.class);
		expect(sessionDao.get(mac)).andReturn(session);
		expect(value.getType()).andReturn(AddressType.LOCAL).times(2);
		expect(session.getLocalIp()).andReturn("testIpAddress");
		replayAll();

		service.initialize();
		String actual = service.resolve(dotName);

		assertEquals("testIpAddress", actual);
		verifyAll();
	}

	@Test
	public void testResolveSuccessfullyPublicAddressType() {
		String dotName = "testName.";
		String name = "testName";
		domainNames = PowerMock.createMock(ConcurrentMap.class);
		expect(sharedCache.getMap("dns")).andReturn(domainNames);
		DomainNameValue value = PowerMock.createMock(DomainNameValue.class);
		expect(domainNames.get(name)).andReturn(value);
		SessionDao sessionDao = PowerMock.createMock(SessionDao.class);
		expect(daoFactory.getSessionDao()).andReturn(sessionDao);
		String mac = "testMac";
		expect(value.getMac()).andReturn(mac);
		SessionEntity session = PowerMock.createMock(SessionEntity.class);
		expect(sessionDao.get(mac)).andReturn(session);
		// A PUBLIC type selects getPublicIp instead, still after two getType reads.
		expect(value.getType()).andReturn(AddressType.PUBLIC).times(2);
		expect(session.getPublicIp()).andReturn("testIpAddress");
		replayAll();

		service.initialize();
		String actual = service.resolve(dotName);

		assertEquals("testIpAddress", actual);
		verifyAll();
	}

	@Test
	public void testResolveSuccessfullyNullAddressType() {
		String dotName = "testName.";
		String name = "testName";
		domainNames = PowerMock.createMock(ConcurrentMap.class);
		expect(sharedCache.getMap("dns")).andReturn(domainNames);
		DomainNameValue value = PowerMock.createMock(DomainNameValue.class);
		expect(domainNames.get(name)).andReturn(value);
		SessionDao sessionDao = PowerMock.createMock(SessionDao.class);
		expect(daoFactory.getSessionDao()).andReturn(sessionDao);
		String mac = "testMac";
		expect(value.getMac()).andReturn(mac);
		SessionEntity session = PowerMock.createMock(SessionEntity.class);
		expect(sessionDao.get(mac)).andReturn(session);
		// A null type is read only once and gives null without asking the session for any IP.
		expect(value.getType()).andReturn(null);
		replayAll();

		service.initialize();
		String actual = service.resolve(dotName);

		assertEquals(null, actual);
		verifyAll();
	}

	@Test
	public void testResolveNoSessionFound() {
		String dotName = "testName.";
		String name = "testName";
		domainNames = PowerMock.createMock(ConcurrentMap.class);
		expect(sharedCache.getMap("dns")).andReturn(domainNames);
		DomainNameValue value = PowerMock.createMock(DomainNameValue.class);
		expect(domainNames.get(name)).andReturn(value);
		SessionDao sessionDao = PowerMock.createMock(SessionDao.class);
		expect(daoFactory.getSessionDao()).andReturn(sessionDao);
		String mac = "testMac";
		// When no session is found, getMac is read a second time, hence times(2), and no type is
		// read.
		expect(value.getMac()).andReturn(mac).times(2);
		expect(sessionDao.get(mac)).andReturn(null);
		replayAll();

		service.initialize();
		String actual = service.resolve(dotName);

		assertEquals(null, actual);
		verifyAll();
	}

	@Test
	public void testResolveNoValueFound() {
		String dotName = "testName.";
		String name = "testName";
		domainNames = PowerMock.createMock(ConcurrentMap.class);
		expect(sharedCache.getMap("dns")).andReturn(domainNames);
		// A missing map entry gives null before any DAO access. daoFactory has nothing recorded,
		// so any call on it would fail the test.
		expect(domainNames.get(name)).andReturn(null);
		replayAll();

		service.initialize();
		String actual = service.resolve(dotName);

		assertEquals(null, actual);
		verifyAll();
	}

	@Test(expected = NullPointerException.class)
	public void testResolveNoName() {
		String name = null;
		replayAll();

		// A null name must throw before the map or the DAO is touched.
		service.resolve(name);

		verifyAll();
	}
}
