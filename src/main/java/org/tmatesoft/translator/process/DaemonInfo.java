package org.tmatesoft.translator.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a running daemon records in its pid file: process id, loopback port and address, and the
 * user that runs it. Written and read as "key=value" lines.
 */
public class DaemonInfo {

    private static final String PID_KEY = "pid";
    private static final String PORT_KEY = "port";
    private static final String ADDRESS_KEY = "address";
    private static final String USER_KEY = "user";

    private int pid;
    private int port;
    @Nullable
    private byte[] address;
    @Nullable
    private String user;

    public DaemonInfo(int pid, int port, @Nullable byte[] address, @Nullable String user) {
        this.pid = pid;
        this.port = port;
        this.address = address;
        this.user = user;
    }

    public int getPid() {
        return pid;
    }

    public int getPort() {
        return port;
    }

    @Nullable
    public byte[] getAddress() {
        return address;
    }

    @Nullable
    public String getUser() {
        return user;
    }

    /**
     * True when the info names a process and an address to connect to.
     */
    public boolean isValid() {
        return pid > 0 && port > 0 && address != null;
    }

    public void write(@NotNull Writer writer) throws IOException {
        writer.write(PID_KEY + "=" + pid + "\n");
        writer.write(PORT_KEY + "=" + port + "\n");
        if (address != null) {
            writer.write(ADDRESS_KEY + "=" + InetAddress.getByAddress(address).getHostAddress() + "\n");
        }
        if (user != null) {
            writer.write(USER_KEY + "=" + user + "\n");
        }
        writer.flush();
    }

    /**
     * Fills the fields from "key=value" lines; unknown keys are skipped and malformed numbers
     * leave the field invalid.
     */
    public void read(@NotNull BufferedReader reader) throws IOException {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            int separator = line.indexOf('=');
            if (separator < 0) {
                continue;
            }
            String key = line.substring(0, separator).trim();
            String value = line.substring(separator + 1).trim();
            if (PID_KEY.equals(key)) {
                pid = parseNumber(value);
            } else if (PORT_KEY.equals(key)) {
                port = parseNumber(value);
            } else if (ADDRESS_KEY.equals(key)) {
                // The value is a numeric address literal, so no name lookup takes place.
                address = InetAddress.getByName(value).getAddress();
            } else if (USER_KEY.equals(key)) {
                user = value;
            }
        }
    }

    private static int parseNumber(@NotNull String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DaemonInfo)) {
            return false;
        }
        DaemonInfo other = (DaemonInfo) o;
        return pid == other.pid && port == other.port && Arrays.equals(address, other.address)
                && (user == null ? other.user == null : user.equals(other.user));
    }

    @Override
    public int hashCode() {
        return 31 * (31 * pid + port) + Arrays.hashCode(address);
    }

    @Override
    public String toString() {
        return "DaemonInfo[pid=" + pid + ", port=" + port + ", address=" + Arrays.toString(address) + ", user=" + user + "]";
    }
}
