// Stand-in for the Bukkit API's Server: only the address that the plugin reads.
package org.bukkit;

public class Server {
    private final String ip;
    private final int port;

    public Server(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() { return ip; }
    public int getPort() { return port; }
}
