package com.weldenor.util;

import java.util.Arrays;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

/**
 * Maps shared by every node of the cluster, held by an embedded Hazelcast member. Members find
 * each other only over TCP/IP at the addresses in SharedCache.members, never by multicast.
 */
public class SharedCache {

	private String members;
	private String bindInterface;
	private int port;
	private HazelcastInstance instance;

	@Value("${SharedCache.members:127.0.0.1}")
	public void setMembers(String members) {
		this.members = members;
	}

	@Value("${SharedCache.interface:127.0.0.1}")
	public void setInterface(String bindInterface) {
		this.bindInterface = bindInterface;
	}

	@Value("${SharedCache.port:5701}")
	public void setPort(int port) {
		this.port = port;
	}

	@PostConstruct
	public void initialize() {
		Config config = new Config();
		config.setProperty("hazelcast.logging.type", "log4j");
		config.setProperty("hazelcast.phone.home.enabled", "false");
		config.setProperty("hazelcast.socket.bind.any", "false");
		NetworkConfig network = config.getNetworkConfig();
		network.setPort(port).setPortAutoIncrement(true);
		network.getInterfaces().setEnabled(true).addInterface(bindInterface);
		JoinConfig join = network.getJoin();
		join.getMulticastConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(true).setMembers(Arrays.asList(members.split("\\s*,\\s*")));
		instance = Hazelcast.newHazelcastInstance(config);
	}

	@PreDestroy
	public void destroy() {
		instance.shutdown();
	}

	public <K, V> ConcurrentMap<K, V> getMap(String name) {
		return instance.getMap(name);
	}
}
