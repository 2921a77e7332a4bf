// Stand-in for Cling 2.x org.fourthline.cling.android.AndroidNetworkAddressFactory (Cling is not served):
// relocated jUPnP's factory, IPv4, also on the loopback interface, and no network is no error.
package org.fourthline.cling.android;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.fourthline.cling.transport.impl.NetworkAddressFactoryImpl;

public class AndroidNetworkAddressFactory extends NetworkAddressFactoryImpl {

    public AndroidNetworkAddressFactory(int streamListenPort) {
        super(streamListenPort, DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT);
    }

    @Override
    protected boolean requiresNetworkInterface() {
        return false;
    }

    @Override
    protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
        return (iface.isLoopback() && iface.isUp()) || super.isUsableNetworkInterface(iface);
    }

    @Override
    protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
        return (address instanceof Inet4Address && address.isLoopbackAddress()) || super.isUsableAddress(iface, address);
    }
}
