/*
 * A plain holder for a peer's ip, name and last update time, whose equality and hash depend on the
 * ip alone.
 */
package ru.noties.wifive;

/**
 * Another phone on the same Wi-Fi. Identity is its ip alone, so a bye, which carries only the
 * sender's address and name, finds the peer that its heartbeats added.
 */
public class ActivePeer {

    private String ip;
    private String name;
    private long lastUpdate;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public boolean equals(Object o) {
        // A peer with the same ip but another name or time is equal, so set lookups ignore those
        // fields; with a null ip a peer equals nothing, not even itself.
        return o instanceof ActivePeer && ip != null && ip.equals(((ActivePeer) o).ip);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ips give equal hashes, and a null ip gives 0.
        return ip != null ? ip.hashCode() : 0;
    }

}
