/*
 * Keeps a name-to-device table and turns a name into an IP address. add, get and remove reject
 * null arguments and then work directly on the map that initialize takes from the shared cache
 * under "dns". initialize is a @PostConstruct hook, so it runs after both setters are injected and
 * before any other method can use the map. resolve strips one trailing dot and looks up the stored
 * MAC and address type. It then fetches that device's session through the DAO factory and returns
 * the session's public or local IP, or null if any step finds nothing.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.service.DomainNameService;
import com.weldenor.gdserver.util.ExceptionsTrigger;
import com.weldenor.util.SharedCache;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

@Service
public class DomainNameServiceImpl implements DomainNameService {

    private static Logger log = Logger.getLogger(DomainNameServiceImpl.class);

    private SharedCache sharedCache;
    private DaoFactory daoFactory;

    /**
     * Maps a domain name to the device MAC and to which of its addresses to hand out; it stays
     * null until initialize runs.
     */
    private Map<String, DomainNameValue> domainNames;

    @Required
    @Autowired
    public void setSharedCache(SharedCache sharedCache) {
        this.sharedCache = sharedCache;
    }

    @Required
    @Autowired
    public void setDaoFactory(DaoFactory daoFactory) {
        this.daoFactory = daoFactory;
    }

    @PostConstruct
    public void initialize() {
        // The field holds the returned map itself, so add and remove act on it directly and keep
        // no separate copy.
        domainNames = sharedCache.getMap("dns");
    }

    @Override
    public void add(String name, String mac, DomainName.AddressType type) {
        log.trace("start add(name=" + name + ", mac=" + mac + ", type=" + type + ")");

        ExceptionsTrigger.throwIfNull(name, new NullPointerException("name"));
        ExceptionsTrigger.throwIfNull(mac, new NullPointerException("mac"));
        ExceptionsTrigger.throwIfNull(type, new NullPointerException("type"));

        // Map.put replaces any earlier entry for the same name. Names are stored exactly as given,
        // while resolve drops a trailing dot before looking one up, so resolve("gw.") looks up
        // "gw".
        domainNames.put(name, new DomainNameValue(mac, type));
    }

    @Override
    public DomainNameValue get(String name) {
        log.trace("start add(name=" + name + ")");

        ExceptionsTrigger.throwIfNull(name, new NullPointerException("name"));

        return domainNames.get(name);
    }

    @Override
    public void remove(String name) {
        log.trace("start remove(name=" + name + ")");

        ExceptionsTrigger.throwIfNull(name, new NullPointerException("name"));
        domainNames.remove(name);
    }

    @Override
    public String resolve(String name) {
        log.trace("start resolve(name=" + name + ")");

        ExceptionsTrigger.throwIfNull(name, new NullPointerException("name"));
        String normalizedName = normalizeName(name);
        log.trace("lookup normalized: '" + normalizedName + "'");

        // A missing entry ends resolution with null before any session lookup is made.
        DomainNameValue value = get(normalizedName);
        if (value == null) {
            log.debug("Not found domain name value for name='" + normalizedName + "'.");
            return null;
        }

        SessionEntity session = daoFactory.getSessionDao().get(value.getMac());
        if (session == null) {
            log.debug("Not session for device with mac=" + value.getMac() + ".");
            return null;
        }

        // This check guards the switch below, which would throw NullPointerException on a null
        // enum value.
        if (value.getType() == null) {
            log.error("Found null address type.");
            return null;
        }

        switch (value.getType()) {
            case PUBLIC:
                return session.getPublicIp();
            case LOCAL:
                return session.getLocalIp();
            default:
                log.error("Unsupported address type: " + value.getType() + ".");
                return null;
        }
    }

    /** Strips a single trailing dot from a fully qualified name. */
    private String normalizeName(String name) {
        // Only one dot is removed, so "a.b.." becomes "a.b.".
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }
}
