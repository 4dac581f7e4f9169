package melody.ragas.ilayaraja.songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the device is on a network, asked without a Context.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if(networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch(SocketException se) {
            se.printStackTrace();
        }
        return false;
    }
}
